/*
 * Abstract base for a connection to a named host: it stores the host name, and each subclass
 * supplies its own input and output streams.
 */
package com.telvora.jabber;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ConnectorInterface
{
    protected String hostname;
    
    public ConnectorInterface(String host)
    {
        hostname = host;
    }
    
    public String getHostname()
    {
        return hostname;
    }
    
    /**
     * Subclasses decide how the connection is opened and may report failure through IOException.
     */
    public abstract InputStream openInputStream() throws IOException;
    public abstract OutputStream openOutputStream() throws IOException;
}
