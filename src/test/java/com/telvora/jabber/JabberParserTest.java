/*
 * Unit tests of JabberParser built from hand-made blocks. Each case constructs the input tree,
 * runs one parser method and compares the result.
 */
package com.telvora.jabber;

import static org.junit.Assert.*;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Message;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The parser's rules: error texts, register fields, attachments and roster items */
public class JabberParserTest
{
    private final JabberParser parser = new JabberParser();

    /**
     * The Iq given as parent only satisfies the constructor. The test adds the block to the Iq it
     * actually checks.
     */
    private static JabberDataBlock error(String code, String text)
    {
        JabberDataBlock error = new JabberDataBlock("error", new Iq(null, null), null);
        error.setAttribute("code", code);
        error.setText(text);
        return error;
    }

    private static JabberDataBlock child(JabberDataBlock parent, String name, String text)
    {
        JabberDataBlock child = new JabberDataBlock(name, parent, null);
        child.setText(text);
        return child;
    }

    @Test
    public void errorTextComesFromEitherErrorForm()
    {
        // The four inputs cover each branch of error in turn: own text, first child's tag, a text
        // child after a condition, and the code alone.
        JabberDataBlock old = error("401", "Unauthorized");
        JabberDataBlock condition = error("409", null);
        child(condition, "conflict", null);
        JabberDataBlock text = error("409", null);
        child(text, "conflict", null);
        child(text, "text", "The requested username already exists.");
        JabberDataBlock[] errors = { old, condition, text, error("404", null) };
        String[] expected = { "Unauthorized", "conflict", "The requested username already exists.", "Error 404" };
        for (int i = 0; i < errors.length; i++)
        {
            Iq iq = new Iq(null, null);
            // error looks up the error child of the block it is given, so each case is wrapped in
            // a fresh Iq.
            iq.addChild(errors[i]);
            assertEquals(expected[i], parser.error(iq));
        }
    }

    @Test
    public void registerResponseHoldsInstructionsFieldsAndRegistered()
    {
        JabberDataBlock query = new JabberDataBlock("query", null, null);
        child(query, "instructions", "Enter your ICQ account");
        child(query, "username", "12345");
        child(query, "password", null);
        child(query, "registered", null);
        Hashtable fields = parser.registerResponse(query);
        assertEquals("Enter your ICQ account", fields.get("instructions"));
        assertEquals("12345", fields.get("username"));
        assertEquals("", fields.get("password"));
        assertEquals("", fields.get("registered"));
        assertNull(fields.get("key"));
    }

    @Test
    public void attachedDataReadsBackWhateverItsLength() throws Exception
    {
        // Lengths 0 to 4 cover an empty array, both padding cases and a second group. Values from
        // 250 up are negative as bytes, which exercises the & 0xff masking both ways.
        for (int length = 0; length < 5; length++)
        {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++)
                data[i] = (byte)(250 + i);
            Message message = new Message("bob@localhost", "logo");
            message.addChild(parser.attachData("/icons/logo0.png", data));
            assertEquals("/icons/logo0.png", parser.getAttachedURL(message));
            assertTrue(Arrays.equals(data, parser.getAttachedData(message)));
        }
        // A message with only a body has no oob child, so both readers return null.
        Message plain = new Message("bob@localhost", "no logo");
        assertNull(parser.getAttachedURL(plain));
        assertNull(parser.getAttachedData(plain));
    }

    @Test
    public void rosterItemsKeepNamesAndSubscription()
    {
        // The item built by rosterRemove serves as roster data. Its jid has the resource dropped,
        // and its subscription is remove.
        Iq iq = (Iq)parser.rosterRemove("bob@localhost/JavaPhone");
        JabberDataBlock item = iq.getChildBlock("query").getChildBlock("item");
        // A nick~name value splits into the nick and the full name.
        item.setAttribute("name", "bobby~Bob Smith");
        Vector roster = parser.getRoster(iq);
        JID bob = (JID)roster.elementAt(0);
        assertEquals("bob@localhost", bob.getJID());
        assertEquals("bobby", bob.getNick());
        assertEquals("Bob Smith", bob.getName());
        assertEquals("remove", bob.getSubscription());
    }
}
