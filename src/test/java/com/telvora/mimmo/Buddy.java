package com.telvora.mimmo;

import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.JabberListener;
import com.telvora.jabber.JabberParser;
import com.telvora.jabber.JabberStream;
import com.telvora.jabber.datablocks.Login;
import com.telvora.jabber.datablocks.Presence;
import com.telvora.jabber.meConnector;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The other user of a test: a connection to the local server made with the
 * project's own JabberStream, meConnector and JabberParser, which keeps what it receives.
 */
public class Buddy implements JabberListener
{
    /**
     * Every test account shares this password.
     */
    public static final String PASSWORD = "secret";
    private static int count = 0;

    public final String name;
    public final JabberParser parser = new JabberParser();
    private final JabberStream stream;
    private final Vector received = new Vector();
    private boolean begun = false;

    /** A new account name, lower case as the server keeps it */
    public static String newName(String prefix)
    {
        // Base 36 of the clock plus a counter, so names differ within and across runs. Radix 36
        // only uses lower-case letters.
        return prefix + Long.toString(System.currentTimeMillis(), 36) + (++count);
    }

    /** Registers a new account, without logging in */
    public static String account(String prefix) throws Exception
    {
        String name = newName(prefix);
        // Null resource: registers, skips the login and closes.
        new Buddy(name, null, true).close();
        return name;
    }

    /** Registers a new account and logs it in with resource "test" */
    public Buddy(String prefix) throws Exception
    {
        this(newName(prefix), "test", true);
    }

    /** Registers the account if asked, and logs it in with the resource unless it is null */
    public Buddy(String name, String resource, boolean register) throws Exception
    {
        this.name = name;
        stream = new JabberStream(new meConnector("localhost", 5222));
        // The listener is set straight away, because the reader thread blocks until it exists.
        stream.setJabberListener(this);
        synchronized (this)
        {
            long end = System.currentTimeMillis() + Phone.WAIT;
            // Waits for the server's stream header up to Phone.WAIT. On timeout it carries on
            // without failing.
            while (!begun && System.currentTimeMillis() < end)
                wait(100);
        }
        if (register)
        {
            Hashtable fields = new Hashtable();
            fields.put("username", name);
            fields.put("password", PASSWORD);
            send(parser.register(fields, "localhost"));
            // An error reply lacks "type='result'", so a failed registration shows up as a timeout
            // in waitFor.
            waitFor("type='result'");
        }
        if (resource != null)
        {
            send(new Login(name, PASSWORD, resource));
            waitFor("id='auth'");
            send(parser.rosterRequest()); // so that the server tells it of subscriptions
            send(new Presence());
        }
    }

    public String jid()
    {
        return name + "@localhost";
    }

    public void send(JabberDataBlock block) throws Exception
    {
        stream.send(block);
    }

    public void close() throws Exception
    {
        stream.close();
    }

    /** Waits for a received block that holds this text, and takes it */
    public synchronized JabberDataBlock waitFor(String text) throws Exception
    {
        // wait releases the lock so blockArrived can add blocks. The whole list is rescanned after
        // each wake or every 100 ms.
        long end = System.currentTimeMillis() + Phone.WAIT;
        while (System.currentTimeMillis() < end)
        {
            for (int i = 0; i < received.size(); i++)
            {
                JabberDataBlock block = (JabberDataBlock)received.elementAt(i);
                // Matches anywhere in the block's serialized XML, children included. The first
                // match in arrival order is removed, so one block is never taken twice.
                if (block.toString().indexOf(text) != -1)
                {
                    received.removeElementAt(i);
                    return block;
                }
            }
            wait(100);
        }
        throw new AssertionError(name + " received no '" + text + "' but " + received);
    }

    public synchronized void beginConversation()
    {
        begun = true;
        notifyAll();
    }

    public synchronized void blockArrived(JabberDataBlock block)
    {
        received.addElement(block);
        notifyAll();
    }

    /**
     * An ended connection is ignored, and any later waitFor simply times out.
     */
    public void connectionTerminated(Exception e) {}
}
