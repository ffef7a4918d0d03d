/*
 * Drives the MIDlet through the phone helper to create accounts and log in on the local server.
 * The tests check the error texts shown and what is kept afterwards.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** New account and login against the local server */
public class AccountTest
{
    /** New account on the local server, as far as Register */
    private static void register(Phone phone, String name, String confirm) throws Exception
    {
        // Fills the new-account screens and stops at Register, so callers check the outcome
        // themselves.
        phone.press("New account");
        phone.type("Jabber server", "localhost");
        phone.press("Submit");
        phone.waitForText("Choose a username and password");
        phone.type("Username *", name);
        phone.type("Password *", Buddy.PASSWORD);
        phone.type("Confirm *", confirm);
        phone.press("Register");
    }

    @Test
    public void newAccountRegistersOnTheServer() throws Exception
    {
        Phone phone = new Phone().behindExpiry();
        // Buddy.account registers the name first, so the phone's request hits an existing user.
        register(phone, Buddy.account("taken"), Buddy.PASSWORD);
        assertEquals("The requested username already exists.", Phone.text(phone.waitFor("Error")));
        phone.dismiss();

        phone.waitFor("uMessenger Plus");
        String name = Buddy.newName("new");
        // A confirmation that differs from the password yields a registration error.
        register(phone, name, "other");
        assertEquals("Check username and password!", Phone.text(phone.waitFor("Registration error")));
        phone.dismiss();
        Object form = phone.get("registerForm"); // a retry with the values given
        // getFields feeds setFields and confirm resubmits the form, all reached by reflection on
        // the form object.
        form.getClass().getMethod("setFields", Hashtable.class).invoke(form, form.getClass().getMethod("getFields").invoke(form));
        form.getClass().getMethod("confirm").invoke(form);
        phone.waitForText("Choose a username");
        // The form comes back with username and password kept but the confirmation emptied.
        phone.waitForText("Username *=" + name + "\nPassword *=" + Buddy.PASSWORD + "\nConfirm *=\n");
        phone.type("Confirm *", Buddy.PASSWORD);
        phone.press("Register");
        phone.waitFor("Registration OK");
        phone.dismiss();
        new Buddy(name, "test", false).close(); // the account logs in
        phone.press("Exit"); // the registration closed the stream
        // Exit leaves no MIDlet context behind.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void loginChecksTheCredentialsAndKeepsThem() throws Exception
    {
        String name = Buddy.account("login");
        Phone phone = new Phone().behindExpiry();
        phone.press("Login");
        phone.waitFor("Login");
        phone.type("Username *", name);
        phone.press("Login");
        // Without a password the phone reports this text.
        assertEquals("Insert username and password!", Phone.text(phone.waitFor("Error")));
        phone.dismiss();
        phone.type("Password *", "wrong");
        phone.type("Server", "localhost");
        phone.press("Login");
        // A wrong password shows the server's error condition name.
        assertEquals("not-authorized", Phone.text(phone.waitFor("Error")));
        phone.dismiss();
        phone.waitForText("Login aborted!");
        phone.press("Cancel");

        phone.waitFor("uMessenger Plus");
        // After the aborted login, no stream remains.
        assertNull(phone.get("theStream"));
        phone.press("Login");
        // The login form is refilled with the values of the failed attempt.
        assertEquals("Username *=" + name + "\nPassword *=wrong\nServer=localhost\n", Phone.text(phone.waitFor("Login")));
        phone.type("Password *", Buddy.PASSWORD);
        ((ChoiceGroup)((Form)phone.current()).get(3)).setSelectedIndex(1, true); // save password? no
        phone.press("Login");
        phone.waitFor("Contacts");
        assertEquals(Boolean.TRUE, phone.get("online"));
        byte[] account = RecordStore.openRecordStore("mimaccount", false).getRecord(1);
        // The first record of the account store must not contain the password once saving it was
        // declined.
        assertEquals(-1, new String(account, "UTF-8").indexOf(Buddy.PASSWORD));
    }
}
