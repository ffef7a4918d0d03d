/*
 * Walks the logo browser through the jar logo and a logo downloaded over HTTP and kept. It then
 * chooses the downloaded logo as intro logo across a restart, and deletes it.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The logo browser: logos in the jar and in RMS, download, delete and the intro logo */
public class LogoBrowserTest
{
    /**
     * Width of the image in item 1 of the current form, which is the intro screen's logo.
     */
    private static int introLogoWidth(Phone phone)
    {
        return ((ImageItem)((Form)phone.current()).get(1)).getImage().getWidth();
    }

    @Test
    public void downloadedLogoIsBrowsedSavedAsIntroAndDeleted() throws Exception
    {
        LogoServer logos = new LogoServer();
        Phone phone = new Phone().behindExpiry();
        phone.press("Settings");
        phone.press("Save");
        phone.waitFor("uMessenger Plus");
        phone.press("Logo browser");
        // At first only the jar logo is listed, and it offers no Delete.
        assertEquals("/icons/logo0.png\n\nNext\nPrev\nSend as URL\nSend as file\nSave as intro logo\n",
                     Phone.text(phone.waitFor("Logo browser")));
        phone.press("Download");
        phone.type("http://", logos.url(16).substring("http://".length()));
        phone.press("Download");
        phone.waitFor("Logo browser");
        phone.select("Next");
        // The downloaded logo is listed by its URL and, unlike the jar logo, can be deleted.
        phone.waitForText(logos.url(16) + "\n\nNext\nPrev\nSend as URL\nSend as file\nSave as intro logo\nDelete\n");
        assertEquals(16, ((List)phone.current()).getImage(1).getWidth());
        // Next from the last logo wraps back to the jar logo, and Prev goes back again.
        phone.select("Next");
        phone.waitForText("/icons/logo0.png");
        phone.select("Prev");
        phone.waitForText(logos.url(16));

        phone.select("Save as intro logo");
        phone.waitFor("uMessenger Plus");
        assertEquals(16, introLogoWidth(phone));
        phone.press("Exit");
        // A new phone shows the saved intro logo, so the choice survived a restart.
        phone = new Phone().behindExpiry();
        assertEquals(16, introLogoWidth(phone));

        phone.press("Logo browser");
        phone.waitFor("Logo browser");
        phone.select("Next");
        phone.waitForText(logos.url(16));
        phone.select("Delete");
        phone.waitForText("/icons/logo0.png");
        phone.select("Next");
        // After the delete, only the jar logo is left.
        phone.waitForText("/icons/logo0.png\n\nNext\nPrev\nSend as URL\nSend as file\nSave as intro logo\n");
        logos.server.stop(0);
    }
}
