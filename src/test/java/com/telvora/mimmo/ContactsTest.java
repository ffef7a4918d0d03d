/*
 * Adds Jabber and gateway contacts from the phone. A second session of the same account then
 * checks that the server roster holds them, and follows an edit and a delete.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import org.junit.Test;

/** Contacts of each type added, edited and deleted */
public class ContactsTest
{
    @Test
    public void contactsAreAddedEditedAndDeleted() throws Exception
    {
        String me = Buddy.account("me");
        String bob = Buddy.account("bob");
        Phone phone = new Phone().behindExpiry().login(me);
        phone.addContact("Jabber", bob, "bobby");
        phone.addContact("Jabber", "a" + bob, "abobby"); // an address that holds the other
        // Both entries appear, so the second address is not mistaken for the first.
        phone.waitForText("\nx bobby\nx abobby\n");
        phone.addContact("ICQ", "12345", "icqfriend");
        phone.addContact("Yahoo!", "yfriend", "yahoofriend");
        phone.addContact("MSN", "mfriend", "msnfriend");
        phone.addContact("AIM", "afriend", "aimfriend");
        phone.waitForText("x aimfriend");
        // A second login of the same account with resource other, used to read the roster and to
        // receive roster pushes.
        Buddy other = new Buddy(me, "other", false);
        other.send(other.parser.rosterRequest());
        String roster = other.waitFor("jabber:iq:roster").toString();
        // Gateway contacts are stored as the id at a per-type subdomain of localhost.
        String[] jids = { bob + "@localhost", "12345@icq.localhost", "yfriend@yahoo.localhost",
                          "mfriend@msn.localhost", "afriend@aim.localhost" };
        for (int i = 0; i < jids.length; i++)
            assertTrue(roster, roster.indexOf("jid='" + jids[i] + "'") != -1);
        // The item name joins nick and name with ~.
        assertTrue(roster, roster.indexOf("name='bobby~bobby Smith'") != -1);

        phone.highlight("x bobby");
        phone.press("Edit selected contact");
        phone.type("Nick", "robert");
        phone.press("Add");
        phone.waitForText("x robert\n");
        // Editing the nick sends a roster set with the new nick and the same name.
        assertEquals("robert~bobby Smith", other.waitFor("robert~").getChildBlock("query").getChildBlock("item").getAttribute("name"));
        phone.highlight("x robert");
        assertEquals(bob + "@localhost", phone.current().getClass().getMethod("getSelectedJIDString").invoke(phone.current()));

        phone.highlight("x icqfriend");
        phone.press("Delete selected contact");
        // The other session shows as a contact too, and icqfriend is gone.
        phone.waitForExactly("* " + me + " (other)\nx robert\nx abobby\nx yahoofriend\nx msnfriend\nx aimfriend\n");
        other.waitFor("subscription='remove'");

        phone.press("Add contact");
        phone.highlight("MSN");
        phone.press("Add");
        phone.waitFor("MSN contact");
        phone.press("Cancel");
        phone.waitFor("Choose contact type");
        phone.press("Cancel");
        phone.waitFor("Contacts");
    }
}
