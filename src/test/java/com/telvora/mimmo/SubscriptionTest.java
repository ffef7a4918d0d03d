/*
 * Two users ask to subscribe to the phone at nearly the same time; the first is accepted and the
 * second refused, which checks that the second request waits until the first is answered.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import org.junit.Test;

/** Subscription requests from other users */
public class SubscriptionTest
{
    @Test
    public void subscriptionRequestsAreAnswered() throws Exception
    {
        String me = Buddy.account("me");
        Buddy erin = new Buddy("erin");
        Buddy frank = new Buddy("frank");
        Phone phone = new Phone().behindExpiry().login(me);
        erin.send(erin.parser.subscribe(me + "@localhost"));
        phone.waitForText("Do you authorize " + erin.jid() + " to insert you in his contact list?");
        frank.send(frank.parser.subscribe(me + "@localhost"));
        // Gives frank's request time to arrive while erin's is still on screen.
        Thread.sleep(500);
        phone.press("Yes");
        erin.waitFor("type='subscribed'");
        // Accepting erin also makes the phone subscribe back to her.
        erin.waitFor("type='subscribe'");
        phone.waitForText("Do you authorize " + frank.jid());
        phone.press("No");
        phone.waitFor("Contacts");
    }
}
