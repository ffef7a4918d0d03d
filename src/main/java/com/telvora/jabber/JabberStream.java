package com.telvora.jabber;

import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Message;
import com.telvora.jabber.datablocks.Presence;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The client's XML stream to the Jabber server: writes the blocks it is given
 * and hands each block the server sends to the listener
 */
public class JabberStream implements Runnable
{
    private InputStream inputStream;
    private OutputStream outputStream;
    private JabberListener listener = null;

    /** Set once the stream has ended: nothing more is written */
    private boolean closed = false;

    public JabberStream(ConnectorInterface connector) throws IOException
    {
        inputStream = connector.openInputStream();
        outputStream = connector.openOutputStream();
        // The header is written before the reader thread starts. write is synchronized, so it
        // cannot interleave with sends from other threads.
        write("<?xml version='1.0'?><stream:stream to='" + connector.getHostname()
              + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>");
        // The reader thread starts before any listener can be set, which is why it waits in
        // getJabberListener.
        new Thread(this).start();
    }

    public synchronized void setJabberListener(JabberListener listener)
    {
        this.listener = listener;
        notifyAll();
    }

    /** Waits for the listener, so that no event is lost before it is set */
    private synchronized JabberListener getJabberListener() throws InterruptedException
    {
        // If the listener is never set, the reader thread waits here indefinitely.
        while (listener == null)
            wait();
        return listener;
    }

    public void send(JabberDataBlock block) throws IOException
    {
        write(block.toString());
    }

    private synchronized void write(String xml) throws IOException
    {
        // After the stream has ended, writes are dropped silently instead of throwing.
        if (closed)
            return;
        outputStream.write(xml.getBytes("UTF-8"));
        outputStream.flush();
    }

    public void close() throws IOException
    {
        try
        {
            // The closing tag is sent best effort. The finally block still marks the stream closed
            // and closes both streams if this write throws.
            write("</stream:stream>");
        }
        finally
        {
            ended();
            inputStream.close();
            outputStream.close();
        }
    }

    private synchronized void ended()
    {
        closed = true;
    }

    public void run()
    {
        Exception error = null;
        try
        {
            XmlPullParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(inputStream, "UTF-8"));
            // Skips the XML declaration and reads the server's stream:stream start tag. Its
            // attributes are not used.
            parser.nextTag(); // the server's stream header
            getJabberListener().beginConversation();
            // The loop ends normally at the server's closing stream tag, and error then stays
            // null.
            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                String name = parser.getName();
                Hashtable attributes = readAttributes(parser);
                JabberDataBlock block;
                if (name.equals("iq"))
                    block = new Iq(null, attributes);
                else if (name.equals("message"))
                    block = new Message(null, attributes);
                else if (name.equals("presence"))
                    block = new Presence(null, attributes);
                else
                    block = new JabberDataBlock(name, null, attributes);
                readContent(parser, block);
                // Called on the reader thread, with the block fully read.
                getJabberListener().blockArrived(block);
            }
        }
        catch (Exception e)
        {
            error = e;
        }
        // Marked ended before the listener hears of it, so anything it sends from
        // connectionTerminated is dropped.
        ended();
        try
        {
            // The argument is null on an orderly end, or the exception that stopped the reading.
            getJabberListener().connectionTerminated(error);
        }
        catch (InterruptedException e) {}
    }

    private static Hashtable readAttributes(XmlPullParser parser)
    {
        Hashtable attributes = new Hashtable();
        // Namespace processing is left off, so xmlns declarations come through as plain
        // attributes. getAttachment's xmlns check depends on this.
        for (int i = 0; i < parser.getAttributeCount(); i++)
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        return attributes;
    }

    /** Reads text and child blocks up to the end tag of the block */
    private static void readContent(XmlPullParser parser, JabberDataBlock block) throws Exception
    {
        // All text pieces of the block are joined, including whitespace between child elements.
        StringBuffer text = new StringBuffer();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG)
        {
            if (event == XmlPullParser.TEXT)
                text.append(parser.getText());
            else if (event == XmlPullParser.START_TAG)
                readContent(parser, new JabberDataBlock(parser.getName(), block, readAttributes(parser)));
            else if (event == XmlPullParser.END_DOCUMENT)
                throw new IOException("Stream ended");
        }
        // Text stays null when there was none, so toString writes the block self-closing.
        if (text.length() > 0)
            block.setText(text.toString());
    }
}
