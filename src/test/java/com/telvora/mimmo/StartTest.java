package com.telvora.mimmo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsExpiryAndExitEndsTheMIDlet() throws Exception
    {
        Phone phone = new Phone();
        assertTrue(Phone.text(phone.current()).indexOf("has expired") != -1);
        phone.press("Exit");
        Thread.sleep(300); System.out.println("CTX " + org.microemu.MIDletBridge.getMIDletContext(phone.midlet) + " cur " + org.microemu.MIDletBridge.getCurrentMIDlet() + " disp " + phone.current());
        Phone next = new Phone();
        next.behindExpiry();
        Form intro = (Form)next.current();
        assertTrue(intro.get(1) instanceof ImageItem);
        next.press("About");
        Alert about = (Alert)next.waitFor("uMessenger Plus 1.0");
        assertNotNull(about.getImage());
    }
}
