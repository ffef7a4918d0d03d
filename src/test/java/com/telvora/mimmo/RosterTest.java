package com.telvora.mimmo;

import static org.junit.Assert.*;

import com.telvora.jabber.datablocks.Presence;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The contact list: roster, presence, online contacts and update */
public class RosterTest
{
    @Test
    public void rosterShowsOnlineThenSubscribedThenUnsubscribed() throws Exception
    {
        String me = Buddy.account("me");
        Buddy bob = new Buddy("bob");
        Buddy carol = new Buddy("carol");
        String dave = Buddy.account("dave");
        Phone phone = new Phone().behindExpiry().login(me);
        phone.addContact("Jabber", bob.name, "bobby");
        phone.addContact("Jabber", carol.name, "caro");
        phone.addContact("Jabber", dave, "davy");
        // Each buddy answers the phone's subscribe request, so its presence then reaches the
        // phone.
        bob.send(bob.parser.subscribed(bob.waitFor("type='subscribe'").getAttribute("from")));
        carol.send(carol.parser.subscribed(carol.waitFor("type='subscribe'").getAttribute("from")));
        phone.waitForText("* caro (test)");
        // Carol logs out and loses her mark but stays listed. Davy never subscribed and keeps x.
        carol.send(carol.parser.logout());
        // the server tells the user its own presence too, listed as a contact out of the roster
        phone.waitForExactly("* " + me + " (JavaPhone)\n* bobby (test)\ncaro\nx davy\n");
        phone.press("Logout");
        phone.waitFor("uMessenger Plus");
        phone.login(me); // carol, offline at login, stays offline
        phone.waitForText("* bobby (test)\n"); // online beside the user's own, which login waits for, in either order
        phone.waitForText("\ncaro\nx davy\n");

        // The list on screen is emptied, so Update contacts must build it again.
        phone.current().getClass().getMethod("deleteAll").invoke(phone.current());
        phone.press("Update contacts");
        phone.waitForText("x davy");
        bob.send(new Presence());

        phone.press("Settings");
        ((ChoiceGroup)((Form)phone.waitFor("Settings")).get(1)).setSelectedIndex(1, true);
        phone.press("Save");
        phone.waitForExactly("* bobby (test)\n");
    }
}
