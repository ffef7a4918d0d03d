/*
 * Opens one MIDP socket to the host and port on first use, and hands out that socket's input and
 * output streams.
 */
package com.telvora.jabber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Connects to the Jabber server over a MIDP socket connection
 */
public class meConnector extends ConnectorInterface
{
    private int port;
    private StreamConnection connection = null;

    public meConnector(String host, int port)
    {
        super(host);
        this.port = port;
    }

    /**
     * Synchronized, so concurrent first calls still open only one connection, which both streams
     * then share.
     */
    private synchronized StreamConnection getConnection() throws IOException
    {
        if (connection == null)
            connection = (StreamConnection)Connector.open("socket://" + hostname + ":" + port);
        return connection;
    }

    public InputStream openInputStream() throws IOException
    {
        return getConnection().openInputStream();
    }

    public OutputStream openOutputStream() throws IOException
    {
        return getConnection().openOutputStream();
    }
}
