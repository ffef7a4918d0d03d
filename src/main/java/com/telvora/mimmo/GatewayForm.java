package com.telvora.mimmo;

import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Gateway registration form */
public class GatewayForm extends Form
{
    /** Gateway registration username */
    private TextField regUserTF;

    /** Gateway registration password */
    private TextField regPwdTF;

    /** Gateway registration nickname */
    private TextField regNickTF;

    /** Supported transports */
    private ChoiceGroup transportCG;

    /** Instructions to register to the gateway */
    private String instructions;

    /** Registration key */
    private String key = null;

    /** Is registered with linked gateway */
    private boolean registered = false;

    /** Fields of the form */
    private Hashtable fields = new Hashtable();

    /** Name of selected transport */
    private String transportName;

    /** Jabber server */
    private String server;
    
    /** Linked transport */
    private String transportJID;                        

    /** Gateway registration */
    public GatewayForm(String title, String gateJID) {
        super(title);

        server = new String(gateJID);
        if (server == null) server = "jabber.org";

        transportCG = new ChoiceGroup("You want to see your contacts on", ChoiceGroup.EXCLUSIVE);
        transportCG.append("ICQ", null);
        transportCG.append("Yahoo!", null);
        transportCG.append("MSN", null);
        transportCG.append("AIM", null);
        append(transportCG);
    }

    /** Check form mandatory fields */
    public boolean check()
    {
        // The text fields exist only after confirm(), so check() must not run before it.
        final String username = regUserTF.getString();
        final String password = regPwdTF.getString();

        if (username != null && password != null && 
            username.length() > 0 && password.length() > 0) {
            return true;
        }
        else return false;
    }
    
    /** Replace the transport choice with the registration fields of the selected transport */
    public void confirm()
    {
        final int index = transportCG.getSelectedIndex();
        
        String userLabel = "User *";
        int constraints = TextField.ANY;
        // Index 0 is ICQ, which takes a numeric number, and index 3 is AIM, which uses a screen
        // name. The indices follow the append order in the constructor.
        if (index == 0) {
            userLabel = "ICQ# *";
            constraints = TextField.NUMERIC;
        }
        else if (index == 3) {
            userLabel = "Screen *";
        }
        
        // Remove choice group
        while (size() > 0) delete(0);
        
        if (instructions != null) append(instructions);

        // Add registration fields
        regUserTF = new TextField(userLabel, (String)fields.get("username"), 256, constraints);                
        regPwdTF = new TextField("Password *", (String)fields.get("password"), 64, TextField.PASSWORD);
        regNickTF = new TextField("Nickname *", (String)fields.get("nick"), 64, TextField.ANY);
        append(regUserTF);
        append(regPwdTF);

        // A nickname is asked only for ICQ (0) and MSN (2), which matches what getFields sends.
        if (index == 0 || index == 2) {          
            append(regNickTF);
        }
    }

    /** Return form fields */
    public Hashtable getFields() {
        // A new table is built, holding only the current text and the key. Other entries from
        // setFields are not sent back.
        Hashtable fields = new Hashtable();
        fields.put("username", regUserTF.getString());
        fields.put("password", regPwdTF.getString());
        if (key != null) fields.put("key", key);
        // transportName is set only by getTransport(), so that must run before this.
        if (transportName.equals("ICQ") || transportName.equals("MSN")) {
            fields.put("nick", regNickTF.getString());
        }

        return fields;
    }
    
    /** Get instructions */
    public String getInstructions() {
        return instructions;
    }
    
    /** Get key */
    public String getKey() {
        return key;
    }
    
    /** Get gateway server */
    public String getServer() {
        return server;
    }

    /** Get gateway JID of selected transport */
    public String getTransport() 
    {
        // Get domain of jabber server 
        String domain = server.substring(server.indexOf('.')+1); 
        // The domain comes from the server like the contact root. For example,
        // "jabber.example.org" gives "example.org", so MSN becomes "msn.example.org".
        if (domain.indexOf('.') == -1) domain = server;        
        
        switch (transportCG.getSelectedIndex()) {
            case 0: transportName = "ICQ";
                    transportJID = "icq."+domain;
                    break;
            case 1: transportName = "Yahoo!";
                    transportJID = "yahoo."+domain;
                    break;
            case 2: transportName = "MSN";
                    transportJID = "msn."+domain;
                    break;
            case 3: transportName = "AIM";                        
                    transportJID = "aim."+domain;
                    break;
        }
        
        // With no selection, the JID and name from the previous call are kept.
        return transportJID;
    }

    /** Is registered with linked gateway? */
    public boolean isRegistered() {
        return registered;
    }
    
    /** Set fields of the form */
    public void setFields(Hashtable fields) 
    {
        this.fields = fields;
        // The key is replaced even when absent, which becomes null. Instructions are kept unless
        // new ones arrive.
        key = (String)fields.get("key");
        if (fields.get("instructions") != null) instructions = (String)fields.get("instructions");
        // Any value under "registered" counts as registered.
        registered = (fields.get("registered") != null);
    }
    
    /** Set instructions */
    public void setInstructions(String instructions) {
        this.instructions = new String(instructions);
    }
    
    /** Set key */
    public void setKey(String key) {
        this.key = new String(key);
    }
}
