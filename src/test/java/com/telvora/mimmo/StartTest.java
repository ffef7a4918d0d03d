/*
 * Three tests each start a fresh MIDlet in the emulator. They cover the expiry screen and its
 * Exit, the intro form with its logo and the About alert, and settings that persist across a
 * restart. The last test saves values, then edits them and cancels, exits, and starts a second
 * Phone. That second Phone must read back the saved values, not the cancelled ones.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, intro, About and Settings */
public class StartTest
{
    @Test
    public void startShowsExpiryAndExitEndsTheMIDlet() throws Exception
    {
        Phone phone = new Phone();
        assertEquals("This demo version has expired! Please download a new version from www.im-vendor.example\n",
                     Phone.text(phone.current()));
        phone.press("Exit");
        // Exit must destroy the MIDlet, leaving it no context in the bridge.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void introShowsTheLogoAndAbout() throws Exception
    {
        Phone phone = new Phone().behindExpiry();
        assertTrue(((Form)phone.current()).get(1) instanceof ImageItem);
        phone.press("About");
        Alert about = (Alert)phone.waitFor("uMessenger Plus 1.0");
        assertEquals(48, about.getImage().getWidth());
    }

    @Test
    public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception
    {
        Phone phone = new Phone().behindExpiry();
        phone.press("Settings");
        phone.type("Max msgs", "7");
        phone.type("Server Port:", "5223");
        ((ChoiceGroup)((Form)phone.waitFor("Settings")).get(1)).setSelectedIndex(1, true);
        phone.press("Save");
        phone.waitFor("uMessenger Plus");
        phone.press("Settings");
        phone.type("Max msgs", "3");
        // Cancel must drop the 3 typed here, so 7 is read back.
        phone.press("Cancel");
        phone.waitFor("uMessenger Plus");
        phone.press("Exit");

        // A new Phone starts another MIDlet in the same JVM and the same file record store.
        Phone next = new Phone().behindExpiry();
        next.press("Settings");
        assertEquals("Max msgs=7\nServer Port:=5223\n", Phone.text(next.waitFor("Settings")));
        assertEquals(1, ((ChoiceGroup)((Form)next.current()).get(1)).getSelectedIndex());
        // serverPort holds an Integer, so the saved port must be parsed into the MIDlet's field,
        // not only shown on the form.
        assertEquals(new Integer(5223), next.get("serverPort"));
    }
}
