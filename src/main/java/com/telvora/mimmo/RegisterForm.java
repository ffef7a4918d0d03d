package com.telvora.mimmo;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Get's the inputs for a registration.
 */
public class RegisterForm extends Form
{
    /** Server textfield. */
    private TextField regHostTF;

    /** Form fields. */
    private TextField regUserTF, regPwdTF, regPwd2TF, regEmailTF, regFirstTF, regLastTF, regNickTF;

    /** Jabber instructions message. */
    private String instructions;

    /** Jabber key. */
    private String key;

    /** True if registered. */
    private boolean registered = false;

    /** Fields. */
    private Hashtable fields = new Hashtable();

    /**
     * Simple constructor with title.
     * 
     * @param title of screen
     */
    public RegisterForm(String title)
    {
        super(title);
        regHostTF = new TextField("Jabber server", "jabber.org", 256, TextField.ANY);
        append(regHostTF);

        append("jabber.org");
    }

    /**
     * Checks user input.
     * 
     * @return true if accepted.
     */
    public boolean check()
    {
        // The user, password and confirm fields exist only after confirm(), so calling this
        // earlier throws NullPointerException.
        String regUser = regUserTF.getString();
        String regPwd = regPwdTF.getString();
        String regPwd2 = regPwd2TF.getString();

        // Accepts only a non-empty username and a non-empty password typed identically twice.
        if ((regUser != null) && (regPwd != null) && (regPwd2 != null) && (regUser.length() > 0) && (regPwd.length() > 0) && (regPwd2.length() > 0) && regPwd.equals(regPwd2))
        {
            return true;
        }

        return false;
    }

    /**
     * Displays the second screen after a fetch of the registration fields from jabber server.
     */
    public void confirm()
    {
        // Removes every item, the server field included. regHostTF still exists, so getServer
        // keeps working.
        while (size() > 0)
        {
            delete(0);
        }
        if (instructions != null)
        {
            append(instructions);
        }
        // Prefilled values come from setFields, and a missing key gives null, which TextField
        // shows as empty. A value longer than the field's maximum size (256 or 64) makes the
        // TextField constructor throw IllegalArgumentException.
        regUserTF = new TextField("Username *", (String) fields.get("username"), 256, TextField.ANY);
        regPwdTF = new TextField("Password *", (String) fields.get("password"), 64, TextField.PASSWORD);
        regPwd2TF = new TextField("Confirm *", "", 64, TextField.PASSWORD);
        regEmailTF = new TextField("Email", (String) fields.get("email"), 64, TextField.EMAILADDR);
        regFirstTF = new TextField("First", (String) fields.get("first"), 64, TextField.ANY);
        regLastTF = new TextField("Last", (String) fields.get("last"), 64, TextField.ANY);
        regNickTF = new TextField("Nick", (String) fields.get("nick"), 64, TextField.ANY);
        append(regUserTF);
        append(regPwdTF);
        append(regPwd2TF);
        append(regEmailTF);
        append(regFirstTF);
        append(regLastTF);
        append(regNickTF);
    }

    /**
     * Displays initial connection message.
     */
    public void connect()
    {
        // The message is appended below the current items.
        append("\n\nConnecting to " + regHostTF.getString());
    }

    /**
     * Builds and returns a hashtable of all the fields filled by the user.
     * 
     * @return hastable containing fields.
     */
    public Hashtable getFields()
    {
        // This is a new table, not the one passed to setFields. "key" is included only when set,
        // and instructions are never included.
        Hashtable fields = new Hashtable();
        fields.put("username", regUserTF.getString());
        fields.put("password", regPwdTF.getString());
        fields.put("email", regEmailTF.getString());
        fields.put("first", regFirstTF.getString());
        fields.put("last", regLastTF.getString());
        fields.put("nick", regNickTF.getString());
        if (key != null)
        {
            fields.put("key", key);
        }
        return fields;
    }

    /**
     * Returns instructions.
     * 
     * @return instructions string.
     */
    public String getInstructions()
    {
        return instructions;
    }

    /**
     * Returns key.
     * 
     * @return key string.
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the server input.
     * 
     * @return String server address.
     */
    public String getServer()
    {
        String server = regHostTF.getString();
        // Input of four characters or fewer, such as "" or "a.b", falls back to the default
        // server.
        if ((server == null) || (server.length() <= 4))
        {
            return "jabber.org"; // set a default jabber server
        }
        return server;
    }

    /**
     * Returns true if registered.
     * 
     * @return true if registered.
     */
    public boolean isRegistered()
    {
        return registered;
    }

    /**
     * Sets the fields, used for show retry with previous values after an error or rejection.
     * 
     * @param hashtable of fields.
     */
    public void setFields(Hashtable f)
    {
        fields = f;
        // key is replaced even when absent, becoming null. instructions keep their previous value
        // when absent.
        key = (String) f.get("key");
        if (f.get("instructions") != null)
        {
            instructions = (String) f.get("instructions");
        }
        // The presence of "registered" alone marks success, and its value is not read.
        if (f.get("registered") != null)
        {
            registered = true;
        }
        else
        {
            registered = false;
        }
    }

    /**
     * Sets instructions.
     * 
     * @param name string.
     */
    public void setInstructions(String inst)
    {
        // inst must be non-null, since new String throws NullPointerException on null.
        instructions = new String(inst);
    }

    /**
     * Sets key.
     * 
     * @param key string.
     */
    public void setKey(String k)
    {
        // k must be non-null, since new String throws NullPointerException on null.
        key = new String(k);
    }

}
