/*
 * Builds outgoing Jabber stanzas and pulls values out of incoming ones. Builders create a Presence
 * or Iq and hang child blocks under it by constructing them with that parent, and iq requests get
 * their id from a per-instance counter. Readers walk child blocks and turn missing parts into
 * null, empty values or a fallback text. Attachments carry a URL and optionally the file's bytes
 * as base64 text, which attachData writes and getAttachedData reads back.
 */
package com.telvora.jabber;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Message;
import com.telvora.jabber.datablocks.Presence;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds the blocks the client sends and reads the ones it receives
 */
public class JabberParser
{
    /**
     * The standard base64 alphabet. A character's index is its 6-bit value, in both the encoder
     * and the decoder.
     */
    private static final String BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Counter behind iq ids. It belongs to each instance, so two parsers can hand out the same id.
     */
    private int lastId = 0;

    // presences

    public JabberDataBlock away()
    {
        Presence p = new Presence();
        new JabberDataBlock("show", p, null).setText("away");
        return p;
    }

    public JabberDataBlock logout()
    {
        return presence("unavailable", null);
    }

    public JabberDataBlock subscribe(String jid)
    {
        return presence("subscribe", jid);
    }

    public JabberDataBlock subscribed(String jid)
    {
        return presence("subscribed", jid);
    }

    public JabberDataBlock unsubscribe(String jid)
    {
        return presence("unsubscribe", jid);
    }

    public JabberDataBlock unsubscribed(String jid)
    {
        return presence("unsubscribed", jid);
    }

    /**
     * type is always set. to is added only when given, which is why logout can omit it.
     */
    private Presence presence(String type, String to)
    {
        Presence p = new Presence();
        p.setAttribute("type", type);
        if (to != null)
            p.setAttribute("to", to);
        return p;
    }

    // iq

    private Iq iq(String type, String to)
    {
        Iq iq = new Iq(null, null);
        iq.setAttribute("type", type);
        // The counter is incremented first, so a parser's first id is mimmo1, then mimmo2, and so
        // on.
        iq.setAttribute("id", "mimmo" + (++lastId));
        if (to != null)
            iq.setAttribute("to", to);
        return iq;
    }

    private JabberDataBlock query(Iq iq, String xmlns)
    {
        JabberDataBlock query = new JabberDataBlock("query", iq, null);
        query.setAttribute("xmlns", xmlns);
        return query;
    }

    public JabberDataBlock result(String to)
    {
        return iq("result", to);
    }

    // roster

    public JabberDataBlock rosterRequest()
    {
        Iq iq = iq("get", null);
        query(iq, "jabber:iq:roster");
        return iq;
    }

    /** Sets the contact with its names (nick~name) in the roster */
    public JabberDataBlock rosterSet(JID jid)
    {
        Iq iq = iq("set", null);
        // query returns the new query child, so the item lands at iq/query/item.
        JabberDataBlock item = new JabberDataBlock("item", query(iq, "jabber:iq:roster"), null);
        item.setAttribute("jid", jid.getUserHost());
        item.setAttribute("name", jid.getNames());
        return iq;
    }

    public JabberDataBlock rosterRemove(String jid)
    {
        Iq iq = iq("set", null);
        JabberDataBlock item = new JabberDataBlock("item", query(iq, "jabber:iq:roster"), null);
        item.setAttribute("jid", new JID(jid).getUserHost());
        item.setAttribute("subscription", "remove");
        return iq;
    }

    /** The roster items of a roster result or push, as JIDs with names and subscription */
    public Vector getRoster(Iq iq)
    {
        Vector roster = new Vector();
        // Expects a query child. An empty query has no child list and so gives an empty roster.
        Vector items = iq.getChildBlock("query").getChildBlocks();
        for (int i = 0; items != null && i < items.size(); i++)
        {
            JabberDataBlock item = (JabberDataBlock)items.elementAt(i);
            roster.addElement(new JID(item.getAttribute("jid"), item.getAttribute("name"),
                                      item.getAttribute("subscription")));
        }
        return roster;
    }

    // registration

    public JabberDataBlock registerRequest(String to)
    {
        Iq iq = iq("get", to);
        query(iq, "jabber:iq:register");
        return iq;
    }

    public JabberDataBlock register(Hashtable fields, String to)
    {
        Iq iq = iq("set", to);
        JabberDataBlock query = query(iq, "jabber:iq:register");
        // Each table entry becomes one child element named by the key, with the value as text.
        // Hashtable order is unspecified, so the order of fields in the XML is too.
        for (Enumeration e = fields.keys(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            new JabberDataBlock(name, query, null).setText((String)fields.get(name));
        }
        return iq;
    }

    /** The fields of a register query: instructions, key, registered and the fields asked for */
    public Hashtable registerResponse(JabberDataBlock query)
    {
        Hashtable fields = new Hashtable();
        Vector children = query.getChildBlocks();
        for (int i = 0; children != null && i < children.size(); i++)
        {
            JabberDataBlock field = (JabberDataBlock)children.elementAt(i);
            String value = field.getText();
            // Empty elements such as registered map to an empty string, so callers test for them
            // with get != null, while absent fields give null. A repeated tag keeps its last
            // value.
            fields.put(field.getTagName(), (value == null) ? "" : value);
        }
        return fields;
    }

    /** Readable text of the error in a block */
    public String error(JabberDataBlock block)
    {
        // Tries in order: a text child with text, the error's own text, the tag name of its first
        // child, then the code attribute. For example, code 404 with nothing inside gives Error
        // 404.
        JabberDataBlock error = block.getChildBlock("error");
        if (error == null)
            return "Unknown error";
        JabberDataBlock text = error.getChildBlock("text");
        // The text child is checked before the first child, so a condition such as conflict
        // followed by a text child still yields the text.
        if (text != null && text.getText() != null)
            return text.getText();
        if (error.getText() != null)
            return error.getText();
        if (error.getChildBlocks() != null)
            return ((JabberDataBlock)error.getChildBlocks().elementAt(0)).getTagName();
        return "Error " + error.getAttribute("code");
    }

    // out of band data

    public String getOOBURL(JabberDataBlock query)
    {
        JabberDataBlock url = query.getChildBlock("url");
        return (url == null) ? null : url.getText();
    }

    public JabberDataBlock attachURL(String url)
    {
        JabberDataBlock x = new JabberDataBlock("x", null, null);
        x.setAttribute("xmlns", "jabber:x:oob");
        new JabberDataBlock("url", x, null).setText(url);
        return x;
    }

    /** Attaches the URL and the bytes of a file, base64 encoded */
    public JabberDataBlock attachData(String url, byte[] data)
    {
        JabberDataBlock x = attachURL(url);
        StringBuffer text = new StringBuffer();
        // Each 3 bytes become 4 characters. (n >> (18 - 6j)) & 63 picks the j-th 6-bit group of
        // the 24-bit n.
        for (int i = 0; i < data.length; i += 3)
        {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length)
                n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length)
                n |= data[i + 2] & 0xff;
            // Character j is written only when byte i + j - 1 exists, so a final group of 1 byte
            // gets two = and a final group of 2 bytes gets one. For example, the single byte 250
            // gives + (62), g (32) and ==.
            for (int j = 0; j < 4; j++)
                text.append((i + j - 1 < data.length) ? BASE64.charAt((n >> (18 - 6 * j)) & 63) : '=');
        }
        new JabberDataBlock("data", x, null).setText(text.toString());
        return x;
    }

    private JabberDataBlock getAttachment(Message message)
    {
        Vector children = message.getChildBlocks();
        for (int i = 0; children != null && i < children.size(); i++)
        {
            JabberDataBlock x = (JabberDataBlock)children.elementAt(i);
            if ("jabber:x:oob".equals(x.getAttribute("xmlns")))
                return x;
        }
        return null;
    }

    public String getAttachedURL(Message message)
    {
        JabberDataBlock x = getAttachment(message);
        return (x == null) ? null : getOOBURL(x);
    }

    /** The bytes attached to a message, null if there are none */
    public byte[] getAttachedData(Message message) throws IOException
    {
        JabberDataBlock x = getAttachment(message);
        JabberDataBlock data = (x == null) ? null : x.getChildBlock("data");
        // No oob child, no data child, or a data child without text all give null, while empty
        // text gives an empty array.
        if (data == null || data.getText() == null)
            return null;
        String text = data.getText();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int n = 0, bits = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // Padding and whitespace, line breaks included, are skipped, so wrapped text still
            // decodes.
            if (c == '=' || c <= ' ')
                continue;
            int value = BASE64.indexOf(c);
            if (value == -1)
                throw new IOException("Bad attached data");
            // n collects 6 bits per character, and a byte is written whenever 8 are pending. For
            // +g, n reaches 4000 with 12 bits, so (4000 >> 4) & 0xff = 250 is written and the 4
            // spare bits are dropped.
            n = (n << 6) | value;
            bits += 6;
            if (bits >= 8)
            {
                bits -= 8;
                // Only the lowest 8 + bits bits of n are read, so bits shifted out of the int on
                // long input do not matter.
                bytes.write((n >> bits) & 0xff);
            }
        }
        return bytes.toByteArray();
    }
}
