/*
 * Builds a form for entering or editing a contact and turns its fields back into a JID. The first
 * constructor starts with empty fields and derives the transport server from the gateway JID. The
 * second fills the fields from an existing JID and keeps that JID's host. For Jabber contacts the
 * server is read from a text field when getJID runs. For the other types the server is fixed in
 * the server field at construction. getJID drops any '@' part typed into the user field and joins
 * nick and name with '~' as the info string.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Contact form */
public class ContactForm extends Form
{
    /** Username */ 
    private TextField usernameTF;

    /**  Server */ 
    private TextField serverTF;
    
    /** Name */ 
    private TextField nameTF;

    /** Nick */ 
    private TextField nickTF;

    /** Contact type */ 
    private int contactType;

    /** Server */ 
    private String server;

    /** Contact Form */
    public ContactForm(int contactType, String gateJID) {
        super("Contact");

        this.contactType = contactType;

        // Get root of server JID
        String serverRoot = gateJID.substring(gateJID.indexOf('.')+1); 
        // Example: gateJID "jabber.example.org" gives "example.org", while "example.org" gives
        // "org", which has no dot, so the whole gateJID is kept; a gateJID with no dot at all
        // makes indexOf return -1, so substring(0) also keeps it whole.
        if (serverRoot.indexOf('.') == -1) serverRoot = gateJID;        

        // Only Jabber contacts get a server text field; the other types leave serverTF null and
        // set server from a type prefix, and for a type outside these five neither usernameTF nor
        // server is set.
        if (contactType == JID.JABBER) {
            setTitle("Jabber contact");
            usernameTF = new TextField("User *", "", 256, TextField.ANY);
            serverTF = new TextField("Server", "", 256, TextField.ANY);
            append(usernameTF);
            append(serverTF);
        }
        else if (contactType == JID.ICQ) {
            setTitle("ICQ contact");            
            usernameTF = new TextField("ICQ# *", "", 16, TextField.NUMERIC);     
            // With serverRoot "example.org" this gives "icq.example.org"; Yahoo!, MSN and AIM
            // follow the same pattern with their own prefixes.
            server = "icq."+serverRoot;
            append(usernameTF);
        }
        else if (contactType == JID.YAHOO) {
            setTitle("Yahoo! contact");            
            usernameTF = new TextField("User *", "", 256, TextField.ANY);
            server = "yahoo."+serverRoot;
            append(usernameTF);
        }
        else if (contactType == JID.MSN) {
            setTitle("MSN contact");            
            usernameTF = new TextField("User *", "", 256, TextField.ANY);
            server = "msn."+serverRoot;
            append(usernameTF);
        }
        else if (contactType == JID.AIM) {
            setTitle("AIM contact");            
            usernameTF = new TextField("Screen *", "", 256, TextField.ANY);
            server = "aim."+serverRoot;
            append(usernameTF);
        }
        nameTF = new TextField("Name", "", 64, TextField.ANY);
        nickTF = new TextField("Nick", "", 64, TextField.ANY);
        append(nameTF);
        append(nickTF);
    }

    /** Contact JID */
    public ContactForm(JID a_JID) {
        super("Contact");

        // Here the server is taken directly from the existing JID's host instead of being rebuilt
        // from a gateway, so editing keeps the contact on its current transport.
        this.contactType = a_JID.getType();

        if (contactType == JID.JABBER) {
            setTitle("Jabber contact");
            usernameTF = new TextField("User *", a_JID.getUser(), 256, TextField.ANY);
            serverTF = new TextField("Server", a_JID.getHost(), 256, TextField.ANY);
            append(usernameTF);
            append(serverTF);
        }
        else if (contactType == JID.ICQ) {
            setTitle("ICQ contact");            
            usernameTF = new TextField("ICQ# *", a_JID.getUser(), 16, TextField.NUMERIC);
            server = a_JID.getHost();
            append(usernameTF);
        }
        else if (contactType == JID.YAHOO) {
            setTitle("Yahoo! contact");            
            usernameTF = new TextField("User *", a_JID.getUser(), 256, TextField.ANY);
            server = a_JID.getHost();
            append(usernameTF);
        }
        else if (contactType == JID.MSN) {
            setTitle("MSN contact");            
            usernameTF = new TextField("User *", a_JID.getUser(), 256, TextField.ANY);
            server = a_JID.getHost();
            append(usernameTF);
        }
        else if (contactType == JID.AIM) {
            setTitle("AIM contact");            
            usernameTF = new TextField("User *", a_JID.getUser(), 256, TextField.ANY);
            server = a_JID.getHost();
            append(usernameTF);
        }
        nameTF = new TextField("Name", a_JID.getName(), 64, TextField.ANY);
        nickTF = new TextField("Nick", a_JID.getNick(), 64, TextField.ANY);
        append(nameTF);
        append(nickTF);
    }

    /** Return the new contact infos */
    public JID getJID() 
    {
        // For Jabber the server is re-read on each call; a null value or one shorter than four
        // characters, such as "ab", is replaced by "jabber.org".
        if (contactType == JID.JABBER) {
            server = serverTF.getString();
            if (server == null || server.length() < 4) server = "jabber.org";
        }

        // Remove specified location if given        
		String username = usernameTF.getString();
        final int locationIndex = username.indexOf('@');
        if (locationIndex != -1) username = username.substring(0, locationIndex);
        
        final String jid = username + '@' + server;
        // Nick comes first, then name, separated by '~'; for example, nick "Al" and name "Alice"
        // give "Al~Alice".
        final String infos = nickTF.getString() + '~' + nameTF.getString();
       
        return new JID(jid, infos);
    }
}
