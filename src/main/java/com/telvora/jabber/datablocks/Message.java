/*
 * Wraps a message stanza. One constructor takes parsed attributes, and the other builds an
 * outgoing message with a to attribute and a body child.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

import java.util.Hashtable;

/**
 * Wrapper classes for Message data block
 */
public class Message extends JabberDataBlock
{
    public Message(JabberDataBlock block, Hashtable attributes) {
        super(block, attributes);
    }

    public Message(String to, String body) {
        super(null, null);
        setAttribute("to", to);
        new JabberDataBlock("body", this, null).setText(body);
    }

    public String getBody() {
        JabberDataBlock body = getChildBlock("body");
        return (body == null) ? null : body.getText();
    }

    @Override
    public String getTagName() {
        // Fixed, so blocks built without a tag name are still written as message.
        return "message";
    }
}
