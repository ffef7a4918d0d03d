/*
 * Persists a messaging client's account login, settings and logo images in four MIDP record stores
 * opened by the constructor, and fetches logos from the jar or over HTTP. Logos are split across
 * two stores kept in step: a record in the ID store holds the identifier as one UTF string, and
 * the record with the same record ID in the logo store holds an int length followed by the image
 * bytes, so adds and deletes work on both. Lookups by position walk an enumeration of the ID
 * store, and lookups by identifier decode and compare each stored string. loadLogo(String) tries a
 * jar resource, then the store, then HTTP, and a download is written back through saveLogo.
 * Settings use fixed record IDs 1 and 2, and the account lives in one record that the load getters
 * read lazily.
 */
package com.telvora.mimmo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Class to manage the record stores.
 */
public class MimmoStore
{
    /** Buffer size for reading from resource. */
    private static final int BUFSIZE = 256;

    /** User defined preferences. */
    private String username = null, server = null, password = null;

    /** RecordStore for login data. */
    private RecordStore accountStore = null;

    /** RecordStore for settings. */
    private RecordStore settingsStore = null;

    /** RecordStore for logos. */
    private RecordStore logosStore = null;

    /** RecordStore for logo ids (URLs). */
    private RecordStore logoIDsStore = null;

    /**
     * Constructor opens record stores.
     */
    public MimmoStore()
    {
        // The second argument true creates each store when it does not exist yet; an exception
        // stops the sequence and leaves the later fields null.
        try
        {
            accountStore = RecordStore.openRecordStore("mimaccount", true);
            settingsStore = RecordStore.openRecordStore("mimsettings", true);
            // mimlogos and mimlogoids are the paired logo stores, where an ID record and its data
            // record share one record ID.
            logosStore = RecordStore.openRecordStore("mimlogos", true);
            logoIDsStore = RecordStore.openRecordStore("mimlogoids", true);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Close record stores.
     */
    public void close()
    {
        // Stores close in the order they were opened, and an exception from one leaves the later
        // ones open.
        try
        {
            accountStore.closeRecordStore();
            settingsStore.closeRecordStore();
            logosStore.closeRecordStore();
            logoIDsStore.closeRecordStore();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a logo record by number. 0 indexed.
     * 
     * @param number of record.
     */
    public void deleteLogo(int idx)
    {
        // idx is a position in enumeration order, with -1 meaning the last enumerated record, and
        // is turned into a record ID first. Example: records with IDs 4, 7, 9 enumerated in that
        // order, idx 1 gives 7.
        int iIdx = indexOfLogo(idx);
        if (iIdx == -1)
        {
            return;
        }

        try
        {
            // The same record ID is removed from both stores, which relies on the ID and data
            // records having been added in step so their IDs match.
            logoIDsStore.deleteRecord(iIdx);
            logosStore.deleteRecord(iIdx);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the identifier for the logo. 0 indexed.
     * 
     * @param number of record.
     * @return identifier (URL) of logo.
     */
    public String getLogoID(int idx)
    {
        int index = -1;
        DataInputStream input = null;
        // Any idx below -1 is rejected.
        if (idx < -1)
        {
            return null;
        }

        try
        {
            // A null filter and comparator enumerate every record in an order RMS does not define,
            // so a position only has meaning within one enumeration.
            RecordEnumeration re = logoIDsStore.enumerateRecords(null, null, false);

            if (idx == -1)
            {
                // Advancing numRecords() times leaves index on the final record ID. With an empty
                // store the loop never runs, index stays -1, and getRecord(-1) throws, which the
                // catch turns into null.
                for (int i = 0; i < re.numRecords(); ++i)
                {
                    index = re.nextRecordId();
                }
                ByteArrayInputStream binput = new ByteArrayInputStream(logoIDsStore.getRecord(index));
                input = new DataInputStream(binput);
                // The record holds exactly one writeUTF string, as saveLogo writes it.
                return input.readUTF();
            }

            // Counts positions while advancing and returns null when idx is at or past the record
            // count.
            for (int i = 0; re.hasNextElement(); ++i)
            {
                index = re.nextRecordId();
                if (i == idx)
                {
                    ByteArrayInputStream binput = new ByteArrayInputStream(logoIDsStore.getRecord(index));
                    input = new DataInputStream(binput);
                    return input.readUTF();
                }
            }
            return null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the number of logo records.
     * 
     * @return number of logos in RecordStore.
     */
    public int getNumLogosInRMS()
    {
        int numRecords = 0;

        try
        {
            // The ID store has one record per saved logo; 0 is returned if the count cannot be
            // read.
            numRecords = logoIDsStore.getNumRecords();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return numRecords;
    }

    /**
     * Returns the record number of the logo using the name/id.
     * 
     * @param identifier (URL) of logo.
     * @return number of record.
     */
    public int indexOfLogo(String id)
    {
        byte[] ba;
        DataInputStream input;
        int index = -1;

        try
        {
            RecordEnumeration re = logoIDsStore.enumerateRecords(null, null, false);
            // Linear scan: every ID record is read and decoded before comparing, so cost grows
            // with the number of saved logos.
            while (re.hasNextElement())
            {
                index = re.nextRecordId();
                ba = logoIDsStore.getRecord(index);
                ByteArrayInputStream binput = new ByteArrayInputStream(ba);
                input = new DataInputStream(binput);
                String logoId = input.readUTF();
                // Matching is exact on the stored string, so a logo saved under a full URL is not
                // found by a shorter identifier, and a null id never matches.
                if (logoId.equals(id))
                {
                    // The value returned is a record ID, not a position, and addresses the
                    // matching data record in logosStore too.
                    return index;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the record number of the logo using the record entry num.
     * 
     * @param number 0 indexed.
     * @return record number of logo.
     */
    public int indexOfLogo(int idx)
    {
        int index = -1;
        // Same position rules as getLogoID, but the record ID itself is returned.
        if (idx < -1)
        {
            return -1;
        }

        try
        {
            RecordEnumeration re = logoIDsStore.enumerateRecords(null, null, false);

            if (idx == -1)
            {
                // With an empty store the loop is skipped and -1 comes back, the same value used
                // for not found.
                for (int i = 0; i < re.numRecords(); ++i)
                {
                    index = re.nextRecordId();
                }
                return index;
            }

            // Example: IDs enumerated as 4, 7, 9; idx 2 returns 9, while idx 3 runs off the end
            // and returns -1.
            for (int i = 0; re.hasNextElement(); ++i)
            {
                index = re.nextRecordId();
                if (i == idx)
                {
                    return index;
                }
            }
            return -1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Saves a logo into the RMS indexed by it's URL, replacing the stored logo if the URL already exists.
     * 
     * @param url of logo.
     * @param number of bytes in logo.
     * @param byte[] logo.
     * @throws IOException on failure.
     */
    public synchronized void saveLogo(String id, int size, byte[] logoData) throws IOException
    {
        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;
        ByteArrayOutputStream url_bout = null;
        DataOutputStream url_dout = null;

        // Data record layout: an int length followed by that many bytes, which both loadLogo
        // methods read back.
        bout = new ByteArrayOutputStream();
        dout = new DataOutputStream(bout);
        try
        {
            dout.writeInt(size);
            // size may be smaller than logoData.length; only the first size bytes are stored.
            dout.write(logoData, 0, size);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        byte[] data = bout.toByteArray();
        int index = indexOfLogo(id);
        try
        {
            // An existing identifier has its data replaced in place at the same record ID, and its
            // ID record is left as is.
            if (index != -1)
            {
                logosStore.setRecord(index, data, 0, data.length);
            }
            else
            {
                // A new identifier is added to the ID store first and then its data, so both adds
                // land on matching record IDs as long as the two stores have had the same adds and
                // deletes.
                url_bout = new ByteArrayOutputStream();
                url_dout = new DataOutputStream(url_bout);
                try
                {
                    url_dout.writeUTF(id);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return;
                }
                byte[] url_data = url_bout.toByteArray();
                logoIDsStore.addRecord(url_data, 0, url_data.length);
                logosStore.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreFullException e)
        {
            // Store failures are printed and swallowed, so callers see no exception for them.
            e.printStackTrace();
            return;
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
            return;
        }
        if (bout != null)
        {
            bout.close();
        }
        if (dout != null)
        {
            dout.close();
        }
        if (url_bout != null)
        {
            url_bout.close();
        }
        if (url_dout != null)
        {
            url_dout.close();
        }
    }

    /**
     * Saves the intro logo into the settings RMS as the second record.
     * 
     * @param identifier (URL) of intro logo.
     * @throws IOException on failure.
     */
    public synchronized void setIntroLogo(String url) throws IOException
    {
        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;

        bout = new ByteArrayOutputStream();
        dout = new DataOutputStream(bout);
        try
        {
            // The URL is encoded as one UTF string, which loadSettings reads back under introLogo.
            dout.writeUTF(url);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        byte[] data = bout.toByteArray();
        try
        {
            // Record 1 is reserved for the settings written by saveSettings, so with an empty
            // store nothing is saved.
            if (settingsStore.getNumRecords() == 0)
            {
                if (bout != null)
                {
                    bout.close();
                }
                if (dout != null)
                {
                    dout.close();
                }
                return;
            }
            else if (settingsStore.getNumRecords() == 1)
            {
                // there are not enough settings to have already included logo
                settingsStore.addRecord(data, 0, data.length);
            }
            else
            {
                // With two or more records, record ID 2 is overwritten.
                settingsStore.setRecord(2, data, 0, data.length);
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        if (bout != null)
        {
            bout.close();
        }
        if (dout != null)
        {
            dout.close();
        }
    }

    /**
     * Loads a logo using it's identifier (URL), searching in-jar, then RecordStore and finally the URL.
     * 
     * @param identifier (URL) of logo.
     * @return logo.
     */
    public Logo loadLogo(String id)
    {
        ByteArrayInputStream binput = null;
        DataInputStream input = null;
        byte[] logoData = null;

        // A null identifier returns null before any lookup.
        if (id == null)
        {
            return null;
        }

        try
        {
            // A jar resource takes priority. Class.getResourceAsStream resolves a name without a
            // leading slash relative to this class's package, and the IOException for an absent
            // resource only signals to move on.
            logoData = loadResource(id);
        }
        catch (IOException e)
        { // no local resource file
        }

        if (logoData != null)
        {
            // Jar logos are never copied into the record store.
            return new Logo(logoData, id);
        }

        try
        {
            int index = indexOfLogo(id);
            if (index == -1)
            {
                String url;
                if (id.indexOf("://") == -1)
                {
                    url = "http://" + Preferences.LOGOSERVER + id;
                }
                else
                {
                    url = id;
                }

                // The download is saved under url, and the returned Logo carries url rather than
                // id, so later store lookups succeed with that URL.
                logoData = getLogoViaHttpConnection(url);
                return (logoData == null) ? null : new Logo(logoData, url);
            }

            // Reads back the saveLogo layout: the length int, then that many bytes.
            binput = new ByteArrayInputStream(logosStore.getRecord(index));
            input = new DataInputStream(binput);
            int size = input.readInt();
            logoData = new byte[size];
            // ByteArrayInputStream returns all requested bytes that remain in one read, so a
            // single call fills the array for a record written by saveLogo.
            input.read(logoData, 0, size);

            if (binput != null)
            {
                binput.close();
            }
            if (input != null)
            {
                input.close();
            }
        }
        catch (Exception e)
        {
            // Any failure here, including network errors from the HTTP path, is printed and
            // becomes null.
            e.printStackTrace();
            return null;
        }

        return new Logo(logoData, id);
    }

    /**
     * Loads a logo using the record entry number.
     * 
     * @param number of record.
     * @return logo.
     */
    public Logo loadLogo(int idx)
    {
        ByteArrayInputStream binput = null;
        DataInputStream input = null;
        byte[] logoData = null;

        try
        {
            // The position follows the enumeration order of the ID store.
            int index = indexOfLogo(idx);
            if (index == -1)
            {
                return null;
            }

            binput = new ByteArrayInputStream(logosStore.getRecord(index));
            input = new DataInputStream(binput);
            int size = input.readInt();
            logoData = new byte[size];
            input.read(logoData, 0, size);

            if (binput != null)
            {
                binput.close();
            }
            if (input != null)
            {
                input.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // The identifier comes from a second enumeration of the same position, not from the record
        // ID found above.
        return new Logo(logoData, getLogoID(idx));
    }

    /**
     * Loads a non record resource from the jar.
     * 
     * @return resource.
     * @throws IOException on failure.
     */
    public byte[] loadResource(String resourceName) throws IOException
    {
        if (resourceName == null)
        {
            throw new IOException("Null resource");
        }

        byte[] logoData = null;
        // Copies the stream in BUFSIZE chunks into a growing buffer until read returns -1, so
        // resources of any length come back whole.
        byte[] buffer = new byte[BUFSIZE];
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        InputStream is = getClass().getResourceAsStream(resourceName);
        // A missing resource is reported as IOException, so loadLogo treats not being in the jar
        // like any other read failure.
        if (is == null)
        {
            throw new IOException("Resource not found in jar");
        }

        int read = is.read(buffer);
        while (read != -1)
        {
            out.write(buffer, 0, read);
            read = is.read(buffer);
        }
        logoData = out.toByteArray();

        return logoData;
    }

    /**
     * Saves the username, server and password.
     * 
     * @param username.
     * @param server hostname.
     * @param password.
     * @param autologin enabled.
     */
    public synchronized void saveAccountInfo(String u, String s, String p, boolean a)
    {
        // The in-memory fields keep the password even with autologin off, so loadPassword returns
        // it for the rest of this session; a null argument throws NullPointerException from new
        // String.
        username = new String(u);
        server = new String(s);
        password = new String(p);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
            // Record layout read back by loadAccountInfo: username, server, password or an empty
            // string, then the autologin flag.
            dout.writeUTF(u);
            dout.writeUTF(s);
            dout.writeUTF(a ? p : ""); // the password is kept only for autologin
            dout.writeBoolean(a);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        byte[] data = bout.toByteArray();

        try
        {
            // The store keeps one account record: the first save adds it, and later saves
            // overwrite whichever record the enumeration returns first.
            if (accountStore.getNumRecords() == 0)
            {
                accountStore.addRecord(data, 0, data.length);
            }
            else
            {
                RecordEnumeration re = accountStore.enumerateRecords(null, null, false);
                accountStore.setRecord(re.nextRecordId(), data, 0, data.length);
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads the username, server and password into the fields. The password is dropped unless autologin was enabled.
     */
    public void loadAccountInfo()
    {
        ByteArrayInputStream binput = null;
        DataInputStream input = null;
        try
        {
            // With no saved account the fields are left untouched.
            if (accountStore.getNumRecords() == 0)
            {
                return;
            }

            RecordEnumeration re = accountStore.enumerateRecords(null, null, false);

            binput = new ByteArrayInputStream(accountStore.getRecord(re.nextRecordId()));
            input = new DataInputStream(binput);

            // Fields are assigned as they are read, so a truncated record leaves the earlier ones
            // set and the rest unchanged.
            username = input.readUTF();
            server = input.readUTF();
            password = input.readUTF();
            boolean autologin = input.readBoolean();
            // Without autologin the stored empty password is replaced by null, so callers see no
            // password rather than an empty one.
            if (autologin == false)
            {
                password = null;
            }
            if (binput != null)
            {
                binput.close();
            }
            if (input != null)
            {
                input.close();
            }
        }
        catch (EOFException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Return the stored password.
     * 
     * @return password.
     */
    public String loadPassword()
    {
        // username acts as the loaded marker; while no account is saved it stays null and each
        // call reads the store again.
        if (username == null)
        {
            loadAccountInfo();
        }

        return password;
    }

    /**
     * Return the stored username.
     * 
     * @return username.
     */
    public String loadUsername()
    {
        if (username == null)
        {
            loadAccountInfo();
        }

        return username;
    }

    /**
     * Return the stored server address.
     * 
     * @return server.
     */
    public String loadServer()
    {
        if (username == null)
        {
            loadAccountInfo();
        }

        // A missing server falls back to a fixed default host.
        if (server == null)
        {
            return "jabber.org"; // default server
        }

        return server;
    }

    /**
     * Saves user settings
     * 
     * @param max stored messages.
     * @param view nickname or real name or none.
     * @param view offline.
     * @param server port.
     */
    public synchronized void saveSettings(int maxMessages, int viewNames, boolean viewAll, int serverPort)
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try
        {
            // Record layout read back by loadSettings: maxMessages, viewNames, viewAll,
            // serverPort, in this order.
            dout.writeInt(maxMessages);
            dout.writeInt(viewNames);
            dout.writeBoolean(viewAll);
            dout.writeInt(serverPort);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        byte[] data = bout.toByteArray();

        try
        {
            // In a fresh store the first add gets record ID 1, the ID that later saves overwrite
            // and loadSettings reads.
            if (settingsStore.getNumRecords() == 0)
            {
                settingsStore.addRecord(data, 0, data.length);
            }
            else
            {
                settingsStore.setRecord(1, data, 0, data.length);
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Loads user settings
     * 
     * @return Hashtable containing settings, maxMessages, viewNames, viewAll, serverPort and introLogo.
     */
    public Hashtable loadSettings()
    {
        Hashtable table = new Hashtable();
        ByteArrayInputStream binput = null;
        DataInputStream input = null;

        try
        {
            // Returns null rather than an empty table when nothing is saved, so callers must check
            // for null.
            if (settingsStore.getNumRecords() == 0)
            {
                return null;
            }

            // load settings record (records are enumerated in no given order)
            binput = new ByteArrayInputStream(settingsStore.getRecord(1));
            input = new DataInputStream(binput);

            // The four values must be read in exactly the order saveSettings wrote them.
            int maxMessages = input.readInt();
            int viewNames = input.readInt();
            boolean viewAll = input.readBoolean();
            int serverPort = input.readInt();

            if (binput != null)
            {
                binput.close();
            }
            if (input != null)
            {
                input.close();
            }

            // Values are boxed as Integer and Boolean because Hashtable only holds objects.
            table.put("maxMessages", new Integer(maxMessages));
            table.put("viewNames", new Integer(viewNames));
            table.put("viewAll", new Boolean(viewAll));
            table.put("serverPort", new Integer(serverPort));

            // Only a second record can hold the intro logo written by setIntroLogo.
            if (settingsStore.getNumRecords() < 2)
            {
                return table;
            }

            // load logo record
            binput = new ByteArrayInputStream(settingsStore.getRecord(2));
            input = new DataInputStream(binput);

            String introLogo = input.readUTF();

            if (binput != null)
            {
                binput.close();
            }
            if (input != null)
            {
                input.close();
            }

            table.put("introLogo", introLogo);
        }
        catch (EOFException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // After a read error the table still comes back with whatever keys were added before it,
        // possibly none.
        return table;
    }

    /**
     * Gets logo via HttpConnection.
     * 
     * @param url of logo.
     * @return byte[] logo.
     * @throws IOException on network failure.
     */
    private byte[] getLogoViaHttpConnection(String url) throws IOException
    {
        HttpConnection c = null;
        InputStream is = null;
        byte[] logoData = null;

        try
        {
            // Connector.open with an http URL yields an HttpConnection, and getResponseCode sends
            // the request.
            c = (HttpConnection) Connector.open(url);
            // Any status other than 200 gives null, and the finally block still closes the
            // connection.
            if (c.getResponseCode() != HttpConnection.HTTP_OK)
            { // an error page is no logo
                return null;
            }

            // Getting the InputStream from Content connection
            is = c.openInputStream();
            c.getType();

            // Get the length and process the data
            int len = (int) c.getLength();
            // LOGOMAXSIZE caps how many bytes are allocated from the advertised length.
            if (len > Preferences.LOGOMAXSIZE)
            { // protection against overly long responses
                return null;
            }

            // getLength gives -1 when the length is unknown; that and 0 skip the download and
            // leave logoData null, so the caller gets null.
            if (len > 0)
            {
                logoData = new byte[len];
                int actual = 0, read = 0;
                // Loops because one read may return fewer bytes than asked, stopping at len bytes
                // or end of stream. Example: len 1000 with reads of 600 and 400 gives actual 1000;
                // if the stream ends after 700, the saved record holds 700 bytes while the
                // returned array keeps length 1000.
                while (actual < len && read != -1)
                {
                    read = is.read(logoData, actual, len - actual);
                    actual += (read == -1) ? 0 : read;
                }
                // saveLogo receives the count actually read so the stored length matches the
                // stored bytes; its IOException propagates to loadLogo.
                saveLogo(url, actual, logoData);
            }
        }
        finally
        {
            // Runs on every exit path, including the early null returns, closing the stream before
            // the connection.
            if (is != null)
            {
                is.close();
            }
            if (c != null)
            {
                c.close();
            }
        }

        return logoData;
    }
}
