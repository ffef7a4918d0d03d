/*
 * Stand-in for the ICQ, Yahoo!, MSN and AIM transports, which can't be had here.
 * It connects to the local prosody as one component per transport (icq., yahoo., msn.
 * and aim. + the server's domain, see prosody/prosody.cfg.lua) and answers the
 * in-band registration (jabber:iq:register) that the gateway form uses; it remembers
 * who registered while it runs. It relays no messages or presence to any network.
 *
 * Run it from the project's root, after prosody: java stubs/Transports.java [domain]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

public class Transports implements Runnable
{
    private static final String SECRET = "transport";
    private static final int PORT = 5347;

    private final String jid;
    private final String name;
    /** username registered by each user (bare JID) */
    private final Map<String, String> registered = new ConcurrentHashMap<String, String>();
    private OutputStream out;

    Transports(String jid, String name)
    {
        this.jid = jid;
        this.name = name;
    }

    public static void main(String[] args) throws Exception
    {
        String domain = args.length > 0 ? args[0] : "localhost";
        String[][] transports = { { "icq.", "ICQ" }, { "yahoo.", "Yahoo!" }, { "msn.", "MSN" }, { "aim.", "AIM" } };
        for (String[] t : transports)
            new Thread(new Transports(t[0] + domain, t[1])).start();
    }

    public void run()
    {
        for (int tries = 0; tries < 60; tries++)
        {
            try (Socket socket = new Socket("127.0.0.1", PORT))
            {
                serve(socket);
                return;
            }
            catch (Exception e)
            {
                System.err.println(jid + ": " + e);
            }
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    private void serve(Socket socket) throws Exception
    {
        out = socket.getOutputStream();
        InputStream in = socket.getInputStream();
        send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + jid + "'>");
        XMLStreamReader xml = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
        xml.nextTag();
        String digest = hex(MessageDigest.getInstance("SHA-1").digest(
            (xml.getAttributeValue(null, "id") + SECRET).getBytes(StandardCharsets.UTF_8)));
        send("<handshake>" + digest + "</handshake>");
        while (xml.nextTag() == XMLStreamConstants.START_ELEMENT)
        {
            String stanza = xml.getLocalName();
            Map<String, String> attributes = new HashMap<String, String>();
            for (int i = 0; i < xml.getAttributeCount(); i++)
                attributes.put(xml.getAttributeLocalName(i), xml.getAttributeValue(i));
            Map<String, String> fields = new HashMap<String, String>();
            readFields(xml, fields);
            if (stanza.equals("handshake"))
                System.out.println(jid + ": ready");
            else if (stanza.equals("iq"))
                answer(attributes, fields);
        }
    }

    /** Reads the content of the current element: each element's text under its name, a query's namespace under xmlns */
    private static void readFields(XMLStreamReader xml, Map<String, String> fields) throws Exception
    {
        StringBuilder text = new StringBuilder();
        String name = xml.getLocalName();
        if (name.equals("query"))
            fields.put("xmlns", xml.getNamespaceURI());
        int event;
        while ((event = xml.next()) != XMLStreamConstants.END_ELEMENT)
        {
            if (event == XMLStreamConstants.CHARACTERS)
                text.append(xml.getText());
            else if (event == XMLStreamConstants.START_ELEMENT)
                readFields(xml, fields);
        }
        fields.put(name, text.toString().trim());
    }

    private void answer(Map<String, String> iq, Map<String, String> fields) throws Exception
    {
        String type = iq.get("type");
        if (type.equals("result") || type.equals("error"))
            return;
        String from = iq.get("from");
        String user = from.indexOf('/') == -1 ? from : from.substring(0, from.indexOf('/'));
        String head = "<iq type='%s' from='" + escape(jid) + "' to='" + escape(from) + "' id='" + escape(iq.get("id")) + "'";
        if (!"jabber:iq:register".equals(fields.get("xmlns")))
            send(String.format(head, "error") + "><error code='503' type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
        else if (type.equals("get"))
        {
            String username = registered.get(user);
            send(String.format(head, "result") + "><query xmlns='jabber:iq:register'><instructions>Enter your "
                 + escape(name) + " account</instructions>" + (username == null ? "<username/>" : "<registered/><username>" + escape(username) + "</username>")
                 + "<password/><nick/></query></iq>");
        }
        else if (isEmpty(fields.get("username")) || isEmpty(fields.get("password")))
            send(String.format(head, "error") + "><error code='406' type='modify'><not-acceptable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                 + "<text xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'>Username and password are required</text></error></iq>");
        else
        {
            // Any non-empty username and password are accepted without signing in anywhere, and
            // the password is not kept, unlike a real transport, which uses them to log in to its
            // network.
            registered.put(user, fields.get("username"));
            send(String.format(head, "result") + "/>");
        }
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    private synchronized void send(String xml) throws Exception
    {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }
}
