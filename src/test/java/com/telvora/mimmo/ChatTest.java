/*
 * Runs a chat between the phone and a logged-in Buddy, and checks the message limit and an
 * undelivered message. It then checks the phone's state after the server drops its session.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import com.telvora.jabber.datablocks.Message;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Chat with another user, an undelivered message and a dropped connection */
public class ChatTest
{
    @Test
    public void messagesGoBothWaysNewestFirst() throws Exception
    {
        String me = Buddy.account("me");
        Buddy bob = new Buddy("bob");
        Phone phone = new Phone().behindExpiry();
        phone.press("Settings");
        // At most three messages are kept in the chat list.
        phone.type("Max msgs", "3");
        phone.press("Save");
        phone.login(me);
        phone.press("Chat");
        phone.press("Send Msg");
        // Send Msg needs a contact or a message to be selected first.
        assertEquals("Select a contact or a message to reply to!", Phone.text(phone.waitFor("Error")));
        phone.dismiss();

        bob.send(new Message(me + "@localhost", "hello 1"));
        phone.waitForText(bob.name + "> hello 1");
        phone.select(bob.name + ">");
        ((TextBox)phone.waitFor("Message to " + bob.name)).setString("hi bob");
        phone.press("Send");
        assertEquals("hi bob", ((Message)bob.waitFor("hi bob")).getBody());
        bob.send(new Message(me + "@localhost", "hello 2"));
        bob.send(new Message(me + "@localhost", "hello 3"));
        // Four messages were exchanged, but only the newest three remain, newest on top.
        phone.waitForExactly(bob.name + "> hello 3\n" + bob.name + "> hello 2\n" + me + "> hi bob\n");
        phone.press("Settings");
        phone.type("Max msgs", "2");
        phone.press("Save");
        bob.send(new Message(me + "@localhost", "hello 4"));
        // Lowering the limit to 2 takes effect on the next message, so hello 4 and hello 3 stay.
        phone.waitForExactly(bob.name + "> hello 4\n" + bob.name + "> hello 3\n");

        phone.press("Send Msg");
        phone.waitFor("Message to " + bob.name);
        phone.press("Cancel");
        phone.waitFor("Chat");
        phone.press("Clear");
        // Clear empties the chat list.
        phone.waitForExactly("");

        phone.press("Contacts");
        phone.addContact("Jabber", "nobody", "nobody");
        phone.select("x nobody");
        ((TextBox)phone.waitFor("Message to nobody")).setString("anyone?");
        phone.press("Send");
        // The server's error for an unknown address shows as an undelivered line carrying its
        // condition.
        phone.waitForText(me + "> Undelivered: service-unavailable");

        new Buddy(me, "JavaPhone", false); // the server drops the phone's session for this one
        long end = System.currentTimeMillis() + Phone.WAIT;
        // Polls every 20 ms until the phone reports offline or the wait ends.
        while (phone.get("online") != Boolean.FALSE && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(Boolean.FALSE, phone.get("online"));
        // The chat list's private logged flag must also drop to false.
        java.lang.reflect.Field logged = phone.get("chatList").getClass().getDeclaredField("logged");
        logged.setAccessible(true);
        assertEquals(Boolean.FALSE, logged.get(phone.get("chatList")));
        phone.press("Exit");
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
