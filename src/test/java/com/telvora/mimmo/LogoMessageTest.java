/*
 * Drives the MIDlet through Phone against a Buddy account to check logos in both directions. The
 * phone attaches its logo either as data or as a URL. Bob sends logos that a LogoServer serves
 * over HTTP. Each message the phone sends is read back through bob's parser, and each message it
 * receives is checked by the width of the image on the chat list. A jabber:iq:oob push then makes
 * the phone download a logo into its mimmoStore, which the test reaches by reflection, and a
 * 2000-pixel logo checks that its message still shows.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Message;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Logos sent with messages, both ways, and an out-of-band logo */
public class LogoMessageTest
{
    /**
     * Opens bob's chat from the contacts, picks the option how in the logo browser, types text
     * into the message box and sends it, then returns the stanza that bob receives, matched by its
     * text.
     */
    private static Message sendWithLogo(Phone phone, Buddy bob, String how, String text) throws Exception
    {
        phone.select(bob.name + ">");
        phone.waitFor("Message to " + bob.name);
        phone.press("Logo browser");
        phone.select(how);
        ((TextBox)phone.waitFor("Message to " + bob.name)).setString(text);
        phone.press("Send");
        return (Message)bob.waitFor(text);
    }

    @Test
    public void logosTravelWithMessagesAndOutOfBand() throws Exception
    {
        LogoServer logos = new LogoServer();
        String me = Buddy.account("me");
        Buddy bob = new Buddy("bob");
        Phone phone = new Phone().behindExpiry().login(me);
        phone.press("Chat");
        bob.send(new Message(me + "@localhost", "hello"));
        phone.waitForText("hello");

        // Sent as a file, the message carries both the logo's path and its bytes, and the bytes
        // must equal the PNG in the MIDlet's resources.
        Message withFile = sendWithLogo(phone, bob, "Send as file", "with file");
        assertEquals("/icons/logo0.png", bob.parser.getAttachedURL(withFile));
        byte[] logo0 = Files.readAllBytes(Paths.get("src/main/resources/icons/logo0.png"));
        assertTrue(Arrays.equals(logo0, bob.parser.getAttachedData(withFile)));
        // Sent as a URL, only the path travels, with no data.
        Message withURL = sendWithLogo(phone, bob, "Send as URL", "with url");
        assertEquals("/icons/logo0.png", bob.parser.getAttachedURL(withURL));
        assertNull(bob.parser.getAttachedData(withURL));
        // The chat lists the newest message first, and each message is followed by an empty
        // element, the one that carries its logo.
        phone.waitForText(me + "> with url\n\n" + me + "> with file\n");

        Message message = new Message(me + "@localhost", "file from bob");
        // Bob attaches the 20-pixel PNG's bytes together with a server URL, so the phone should
        // show an image 20 wide at element 1, just below the newest message.
        message.addChild(bob.parser.attachData(logos.url(20), LogoServer.png(20)));
        bob.send(message);
        phone.waitForText(bob.name + "> file from bob\n\n");
        assertEquals(20, ((List)phone.current()).getImage(1).getWidth());
        message = new Message(me + "@localhost", "url from bob");
        // With only a URL, the phone must fetch the 24-pixel logo from LogoServer itself, and the
        // wait covers that server's slow two-part body.
        message.addChild(bob.parser.attachURL(logos.url(24)));
        bob.send(message);
        phone.waitForText(bob.name + "> url from bob\n\n");
        assertEquals(24, ((List)phone.current()).getImage(1).getWidth());

        // Builds a jabber:iq:oob set by hand, addressed to the phone's full JID with its JavaPhone
        // resource and carrying the URL of the 28-pixel logo.
        Iq oob = new Iq(null, null);
        oob.setAttribute("type", "set");
        oob.setAttribute("id", "oob1");
        oob.setAttribute("to", me + "@localhost/JavaPhone");
        JabberDataBlock query = new JabberDataBlock("query", oob, null);
        query.setAttribute("xmlns", "jabber:iq:oob");
        new JabberDataBlock("url", query, null).setText(logos.url(28));
        bob.send(oob);
        bob.waitFor("from='" + me + "@localhost/JavaPhone'");
        Object store = phone.get("mimmoStore");
        long end = System.currentTimeMillis() + Phone.WAIT; // it answers, then downloads
        // indexOfLogo is looked up by reflection and gives -1 until the URL is stored, so the
        // store is polled every 20 ms for up to Phone.WAIT.
        while (store.getClass().getMethod("indexOfLogo", String.class).invoke(store, logos.url(28)).equals(-1)
               && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertNotEquals(-1, store.getClass().getMethod("indexOfLogo", String.class).invoke(store, logos.url(28)));
        message = new Message(me + "@localhost", "big from bob"); // a logo too big to load
        message.addChild(bob.parser.attachURL(logos.url(2000)));
        bob.send(message);
        // With no image for the 2000-pixel logo, the big message is followed directly by the
        // previous one, without the empty logo element.
        phone.waitForText(bob.name + "> big from bob\n" + bob.name + "> url from bob\n");
        // Stops the HTTP server at once, with no delay for open exchanges.
        logos.server.stop(0);
    }
}
