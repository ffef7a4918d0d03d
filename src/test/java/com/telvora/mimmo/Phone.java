package com.telvora.mimmo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless, and uses its screens as a person would:
 * reads the current screen, types into its fields and chooses its commands.
 */
public class Phone
{
    /**
     * Milliseconds each wait keeps polling before it fails.
     */
    public static final long WAIT = 10000;

    static
    {
        // a new RMS for each test class, which runs in a JVM of its own
        System.setProperty("user.home", new File("target/home/" + System.nanoTime()).getAbsolutePath());
    }

    public final MIDlet midlet;
    public final Display display;

    /** Starts the MIDlet; it shows the expiry form */
    public Phone() throws Exception
    {
        // This is the MIDlet of an earlier Phone in this JVM, if any. The new one is told apart
        // from it by identity.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (MIDletBridge.getMIDletContext(before) != null) // the host destroys the last one, as at its exit
        {
            MIDletBridge.getMIDletAccess(before).destroyApp(true);
            before.notifyDestroyed();
        }
        // RMS is kept in files under user.home, so settings and logos last across Phones within
        // one test class.
        Headless.main(new String[] { "--quiet", "--rms", "file", "com.telvora.mimmo.Mimmo" });
        long end = System.currentTimeMillis() + WAIT;
        // Headless starts the MIDlet elsewhere, so this waits until the current MIDlet is a
        // different one.
        while (MIDletBridge.getCurrentMIDlet() == before && System.currentTimeMillis() < end)
            Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // Every start shows the expiry screen first.
        waitFor("uMessenger Plus has expired!");
    }

    /** Goes on behind the expiry check, to the intro screen */
    public Phone behindExpiry() throws Exception
    {
        // A private method of the MIDlet, reached by reflection.
        Method start = midlet.getClass().getDeclaredMethod("startUnexpired");
        start.setAccessible(true);
        start.invoke(midlet);
        waitFor("uMessenger Plus");
        return this;
    }

    /** Logs in from the intro screen, with the tests' password, and waits for the contacts */
    public Phone login(String name) throws Exception
    {
        press("Login");
        waitFor("Login");
        type("Username *", name);
        type("Password *", Buddy.PASSWORD);
        type("Server", "localhost");
        press("Login");
        waitFor("Contacts");
        waitForText("* " + name + " (JavaPhone)"); // the server has its presence, and routes messages to it
        return this;
    }

    /** Adds a contact of this type from the contacts */
    public void addContact(String type, String user, String nick) throws Exception
    {
        press("Add contact");
        select(type);
        // The user field's label depends on the contact type. Only Jabber has a server field.
        type(type.equals("ICQ") ? "ICQ# *" : type.equals("AIM") ? "Screen *" : "User *", user);
        if (type.equals("Jabber"))
            type("Server", "localhost");
        type("Nick", nick);
        type("Name", nick + " Smith");
        press("Add");
        waitForText("x " + nick);
    }

    public Displayable current()
    {
        return display.getCurrent();
    }

    /** Waits for a screen with this title, and returns it */
    public Displayable waitFor(String title) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT;
        // Polls every 20 ms until WAIT. On timeout the error names the screen shown instead.
        while (System.currentTimeMillis() < end)
        {
            Displayable d = current();
            if (d != null && title.equals(d.getTitle()))
                return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen '" + title + "', but '" + current().getTitle() + "': " + text(current()));
    }

    /** Waits for the current screen to show this text */
    public Displayable waitForText(String text) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end)
        {
            Displayable d = current();
            // A null screen gives empty text, so the loop keeps waiting.
            if (text(d).indexOf(text) != -1)
                return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no text '" + text + "' on '" + current().getTitle() + "': " + text(current()));
    }

    /** Waits for the current screen to show exactly this text */
    public void waitForExactly(String text) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT;
        // Waits for equal text, not contained text. The final assert shows both texts when they
        // differ.
        while (!text.equals(text(current())) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        org.junit.Assert.assertEquals(text, text(current()));
    }

    /** The text a screen shows, a line a string, item or list element */
    public static String text(Displayable d)
    {
        // Only these screen and item kinds add text. Image items and choice groups add nothing,
        // and an image list element adds only its string, so it shows as an empty line. Alert and
        // TextBox text gets no trailing newline.
        StringBuffer s = new StringBuffer();
        if (d instanceof Alert)
            s.append(((Alert)d).getString());
        else if (d instanceof TextBox)
            s.append(((TextBox)d).getString());
        else if (d instanceof List)
            for (int i = 0; i < ((List)d).size(); i++)
                s.append(((List)d).getString(i)).append('\n');
        else if (d instanceof Form)
            for (int i = 0; i < ((Form)d).size(); i++)
            {
                Item item = ((Form)d).get(i);
                if (item instanceof StringItem)
                    s.append(((StringItem)item).getText()).append('\n');
                else if (item instanceof TextField)
                    s.append(item.getLabel()).append('=').append(((TextField)item).getString()).append('\n');
            }
        return s.toString();
    }

    /** Types into the field with this label, once the current screen shows it */
    public void type(String label, String text) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end)
        {
            Displayable d = current();
            // Only forms are searched, so other screens are retried until WAIT. The labelled item
            // must be a TextField, or the cast fails.
            for (int i = 0; d instanceof Form && i < ((Form)d).size(); i++)
                if (label.equals(((Form)d).get(i).getLabel()))
                {
                    ((TextField)((Form)d).get(i)).setString(text);
                    return;
                }
            Thread.sleep(20);
        }
        throw new AssertionError("no field '" + label + "' on " + current().getTitle() + ": " + text(current()));
    }

    /** Chooses the command with this label, once the current screen has it */
    public void press(String label) throws Exception
    {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end)
        {
            Displayable d = current();
            // MIDP's Displayable has no public getter for its commands or listener, so call
            // reaches them by reflection. A screen without commands may give null.
            Vector commands = (Vector)call(d, "getCommands");
            for (int i = 0; commands != null && i < commands.size(); i++)
            {
                Command c = (Command)commands.elementAt(i);
                if (label.equals(c.getLabel()))
                {
                    ((CommandListener)call(d, "getCommandListener")).commandAction(c, d);
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no command '" + label + "' on " + current().getTitle());
    }

    /** Dismisses the alert on the screen */
    public void dismiss() throws Exception
    {
        // The current screen must be an alert. Its listener gets Alert.DISMISS_COMMAND.
        Alert alert = (Alert)current();
        ((CommandListener)call(alert, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, alert);
    }

    /** Highlights the element of the current list that starts with this text */
    public void highlight(String start) throws Exception
    {
        // Waits until the text is shown. The current screen must then be a List.
        highlight((List)waitForText(start), start);
    }

    /** Highlights the element of this list that starts with this text */
    private static void highlight(List list, String start)
    {
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).startsWith(start))
            {
                list.setSelectedIndex(i, true);
                return;
            }
        throw new AssertionError("no element '" + start + "' on " + list.getTitle() + ": " + text(list));
    }

    /** Selects the element of the current list that starts with this text */
    public void select(String start) throws Exception
    {
        List list = (List)waitForText(start);
        synchronized (list) // the lists that the connection rebuilds hold their lock meanwhile
        {
            // Highlighting and SELECT_COMMAND happen under one lock, so a rebuild can't move the
            // index in between.
            highlight(list, start);
            ((CommandListener)call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
        }
    }

    /** A field of the MIDlet */
    public Object get(String name) throws Exception
    {
        // Only fields declared by the MIDlet's own class are found, whether private or not.
        // Inherited fields are not.
        Field f = midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }

    private static Object call(Displayable d, String name) throws Exception
    {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }
}
