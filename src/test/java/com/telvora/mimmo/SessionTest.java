/*
 * Logs the phone in, has bob subscribe and accepts the request, then checks what bob sees as the
 * MIDlet is paused, resumed, logged out, logged in again and exited. A pause must send an away
 * show and keep the same mimmoStore. Logout must send an unavailable presence, empty the chat list
 * and drop the stream. Exit must also send unavailable and leave the MIDlet destroyed.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import com.telvora.jabber.datablocks.Message;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pause, logout and exit, as a subscribed contact sees them */
public class SessionTest
{
    @Test
    public void pauseLogoutAndExitTellTheContacts() throws Exception
    {
        String me = Buddy.account("me");
        Buddy bob = new Buddy("bob");
        Phone phone = new Phone().behindExpiry().login(me);
        bob.send(bob.parser.subscribe(me + "@localhost"));
        phone.waitFor("Subscription request");
        phone.press("Yes");
        // Accepting makes the phone send its presence to bob from its JavaPhone resource.
        bob.waitFor("from='" + me + "@localhost/JavaPhone'");

        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        bob.waitFor("<show>away</show>");
        Object store = phone.get("mimmoStore");
        MIDletBridge.getMIDletAccess(phone.midlet).startApp(); // resumed: the session goes on
        // The store must be the very object from before the pause, not a rebuilt one.
        assertSame(store, phone.get("mimmoStore"));

        bob.send(new Message(me + "@localhost", "bye"));
        phone.press("Chat");
        phone.waitForText(bob.name + "> bye");
        phone.press("Logout");
        bob.waitFor("type='unavailable'");
        phone.waitFor("uMessenger Plus");
        assertEquals(0, ((List)phone.get("chatList")).size());
        assertNull(phone.get("theStream"));

        phone.press("Login");
        phone.waitFor("Login");
        // The login form is sent unchanged, so it must still hold the name and password from the
        // first login.
        phone.press("Login");
        phone.waitFor("Contacts");
        bob.waitFor("from='" + me + "@localhost/JavaPhone'");
        phone.press("Exit");
        bob.waitFor("type='unavailable'");
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }
}
