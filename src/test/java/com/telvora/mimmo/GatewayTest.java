/*
 * Registers an ICQ gateway from the phone. An empty form is refused, the filled form resubmitted
 * succeeds, and a second attempt reports the gateway as already registered.
 */
package com.telvora.mimmo;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** New gateway, against the transport stand-in */
public class GatewayTest
{
    @Test
    public void gatewayRegistersOnceWithTheTransport() throws Exception
    {
        Phone phone = new Phone().behindExpiry().login(Buddy.account("me"));
        phone.press("New gateway");
        phone.waitFor("Gateway");
        phone.press("New gateway");
        phone.waitForText("Enter your ICQ account");
        // Submitting with no fields filled in gives the registration error.
        phone.press("Register");
        assertEquals("Check username and password!", Phone.text(phone.waitFor("Registration error")));
        phone.dismiss();
        phone.type("ICQ# *", "12345");
        phone.type("Password *", "pw");
        phone.type("Nickname *", "nick");
        Object form = phone.get("gatewayForm"); // a retry with the values given
        // Reflection resubmits the form with its own values, which must come back filled in.
        form.getClass().getMethod("setFields", Hashtable.class).invoke(form, form.getClass().getMethod("getFields").invoke(form));
        form.getClass().getMethod("confirm").invoke(form);
        phone.waitForText("Enter your ICQ account\nICQ# *=12345\nPassword *=pw\nNickname *=nick\n");
        phone.press("Register");
        // Success names the transport host.
        assertEquals("You have registered on icq.localhost", Phone.text(phone.waitFor("Gateway OK")));
        phone.dismiss();

        phone.press("New gateway");
        phone.waitFor("Gateway");
        phone.press("New gateway");
        // A second New gateway finds the existing registration and stops there.
        assertEquals("Gateway already registered", Phone.text(phone.waitFor("Registration OK")));
        phone.dismiss();
        phone.press("Cancel");
        phone.waitFor("Contacts");
    }
}
