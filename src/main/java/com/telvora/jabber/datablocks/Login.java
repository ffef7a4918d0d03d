/*
 * Builds a complete legacy auth request: an iq of type set with a jabber:iq:auth query holding
 * username, password and resource as text children.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

/**
 * Legacy jabber:iq:auth login request
 */
public class Login extends Iq
{
    public Login(String username, String password, String resource) {
        super(null, null);
        setAttribute("type", "set");
        // A fixed id, so the reply can be matched by id='auth'.
        setAttribute("id", "auth");
        JabberDataBlock query = new JabberDataBlock("query", this, null);
        query.setAttribute("xmlns", "jabber:iq:auth");
        new JabberDataBlock("username", query, null).setText(username);
        new JabberDataBlock("password", query, null).setText(password);
        new JabberDataBlock("resource", query, null).setText(resource);
    }
}
