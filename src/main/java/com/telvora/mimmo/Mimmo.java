/*
 * Runs an instant-messaging client as a MIDlet over a Jabber stream, with one class serving as the
 * application, as the command listener for every screen it builds, and as the stream's listener.
 * User commands arrive in commandAction. A login or registration opens a connection through
 * connectToJabberServer, and beginConversation then sends either the login or the
 * registration-field request. Incoming blocks reach blockArrived, which updates the contact list,
 * the chat list and the registration forms. The static flags online, registering, loggingin and
 * registeringGateway decide how a bare result or an error Iq is read, and recipient and
 * previousScreen carry state between command handlers. startApp must build the screens before any
 * command or block is handled.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;
import com.telvora.jabber.JIDViewer;
import com.telvora.jabber.JabberDataBlock;
import com.telvora.jabber.JabberListener;
import com.telvora.jabber.JabberParser;
import com.telvora.jabber.JabberStream;
import com.telvora.jabber.datablocks.Iq;
import com.telvora.jabber.datablocks.Login;
import com.telvora.jabber.datablocks.Message;
import com.telvora.jabber.datablocks.Presence;
import com.telvora.jabber.meConnector;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all handlers and listener callbacks share one set of screens, flags
 * and connection.
 */
public class Mimmo extends MIDlet implements CommandListener, JabberListener {
    /**
     * Holds the single connection. It is null while disconnected: connectToJabberServer sets it,
     * and logout, login cancel, exit and a failed connect clear it, so every user checks for null
     * first.
     */
    private static JabberStream theStream;
    /**
     * Builds outgoing blocks (roster request, away, register, subscribe, logout) and reads
     * incoming ones (error text, roster, attached logo data and URLs).
     */
    private static JabberParser jabberParser;
    /**
     * Persists settings, account details and logos. startApp also uses a non-null value to tell
     * that it has already run.
     */
    private static MimmoStore mimmoStore;

    //All the forms/canvas/note/list etc
    private static Logo aboutLogo;
    private static IntroWindow introForm;
    private static ChatList chatList;
    private static Command logoutCommand;
    private static Command gatewayCommand;
    private static Command settingsCommand;
    private static Command helpCommand;
    private static Command exitCommand;
    private static Command loginCommand;
    private static Command buddiesCommand;
    private static Command newMessageCommand;
    private static Command clearCommand;
    private static Command newAccountCommand;
    /**
     * Built lazily by the login command and set back to null after cancel, logout, exit or a
     * failed connect, so the next login rebuilds it. beginConversation and the login-error path in
     * blockArrived write status lines into it.
     */
    private static Form loginForm;
    private static TextField userTF;
    private static TextField serverTF;
    private static TextField passTF;
    /**
     * Index 0 is "yes". The connect handler reads only that index to decide whether the password
     * is saved.
     */
    private static ChoiceGroup savepwdCG;
    private static Command connectCommand;
    private static Command cancelLoginCommand;
    private static BuddyList buddyList;
    private static Command chatCommand;
    private static Command newBuddyCommand;
    private static Command editBuddyCommand;
    private static Command deleteBuddyCommand;
    private static Command getRosterCommand;
    /**
     * One compose box shared by every screen. Its title is rewritten whenever the recipient
     * changes.
     */
    private static TextBox messageTB;
    private static Command sendMessageCommand;
    private static Command cancelMessageCommand;
    private static Command sendLogoCommand;
    /**
     * Created on first open and kept after Save. Cancel discards it, so the next open re-reads the
     * current values.
     */
    private static Form settingsForm;
    private static TextField maxMessagesTF;
    private static TextField serverPortTF;
    private static ChoiceGroup viewBuddyCG;
    private static Command saveSettingsCommand;
    private static Command cancelSettingsCommand;
    private static ContactTypeList contactTypeList;
    private static ContactForm contactForm;
    private static Command addContactCommand;
    private static Command cancelContactCommand;
    /**
     * Non-null while an account registration is being set up or shown. Success, failure, cancel
     * and connect errors all reset it to null.
     */
    private static RegisterForm registerForm;
    /**
     * When null, the gateway command opens a new form. When non-null, the same command submits the
     * transport entered on the form.
     */
    private static GatewayForm gatewayForm;
    private static Command submitCommand;
    private static Command registerCommand;
    private static Command cancelRegisterCommand;
    /**
     * Queues incoming subscription requests and shows them one at a time.
     */
    private static AuthForm authForm;
    private static Command yesCommand;
    private static Command noCommand;
    private static LogoBrowser logoBrowser;
    private static Display display;

    /**
     * Becomes true on the first bare result Iq after login. It separates the login answer
     * (offline) from a gateway registration answer (online).
     */
    private static boolean online = false;
    private static JID myJID;
    /**
     * The screen to return to after the compose box, settings, contact forms, the authorization
     * form or the gateway form close.
     */
    private static Displayable previousScreen;
    /**
     * The transport address entered on the gateway form. It is kept so the later registration and
     * the success alert use the same value.
     */
    private static String transportJID;
    private static String username;
    private static String password;
    private static String server;
    /**
     * Starts at the preference default and is then overwritten by stored settings and by the
     * settings form. It is read only when a connector is created, so a change applies to the next
     * connection.
     */
    private static int serverPort = Preferences.SERVER_PORT;
    /**
     * True while an account is being registered. It sends bare results and register queries to the
     * account-registration paths rather than login or gateway handling.
     */
    private static boolean registering = false;
    /**
     * True between pressing connect and the login result. An error Iq in that window resets the
     * login form instead of the registration forms.
     */
    private static boolean loggingin = false;
    /**
     * True from opening the gateway form until the gateway registration succeeds, fails or is
     * cancelled.
     */
    private static boolean registeringGateway = false;
    /**
     * The target of outgoing messages. It is set by selecting a contact or chat line, or by the
     * first incoming message when it is still null, and cleared on logout and exit.
     */
    private static JID recipient = null;
    private static String urlToSend = null;
    private static Logo logoToSend = null;

    /**
     * commandAction tells commands apart by reference, so each one must be its own instance.
     * loginCommand and connectCommand share the label "Login" but lead to different handlers. A
     * lower priority number asks the device to place the command more prominently.
     */
    public Mimmo() {
        display = Display.getDisplay(this);
        loginCommand = new Command("Login", Command.OK, 1);
        connectCommand = new Command("Login", Command.OK, 1);
        cancelLoginCommand = new Command("Cancel", Command.CANCEL, 2);
        gatewayCommand = new Command("New gateway", Command.SCREEN, 40);
        settingsCommand = new Command("Settings", Command.SCREEN, 50);
        logoutCommand = new Command("Logout", Command.SCREEN, 60);
        exitCommand = new Command("Exit", Command.SCREEN, 99);
        helpCommand = new Command("About", Command.HELP, 99);
        buddiesCommand = new Command("Contacts", Command.SCREEN, 3);
        newMessageCommand = new Command("Send Msg", Command.OK, 1);
        clearCommand = new Command("Clear", Command.SCREEN, 10);
        newAccountCommand = new Command("New account", Command.SCREEN, 50);
        addContactCommand = new Command("Add", Command.OK, 1);
        cancelContactCommand = new Command("Cancel", Command.CANCEL, 2);
        chatCommand = new Command("Chat", Command.SCREEN, 3);
        newBuddyCommand = new Command("Add contact", Command.SCREEN, 4);
        editBuddyCommand = new Command("Edit selected contact", Command.SCREEN, 5);
        deleteBuddyCommand = new Command("Delete selected contact", Command.SCREEN, 6);
        getRosterCommand = new Command("Update contacts", Command.SCREEN, 10);
        sendMessageCommand = new Command("Send", Command.SCREEN, 1);
        cancelMessageCommand = new Command("Cancel", Command.SCREEN, 2);
        sendLogoCommand = new Command("Logo browser", Command.SCREEN, 20);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 2);
    }

    /**
     * MIDP may call startApp again after pauseApp. The store check makes the parser, store and
     * screens get built only once, so a resume keeps the session.
     */
    public void startApp() {
        if (mimmoStore != null) // resumed after a pause: the session and its screens go on
            return;
        jabberParser = new JabberParser();
        mimmoStore = new MimmoStore();

        System.out.println("Time: " + System.currentTimeMillis() + "\nExpire on: " +
                           1005559460000L);
        // The current system clock is compared with a fixed cutoff. Before it the full interface
        // is built; otherwise only a form with Exit is shown, and no other screen or session state
        // is ever created.
        if (System.currentTimeMillis() < 1005559460000L) {
            startUnexpired();
        }
        else { // EXPIRED
            // Exit is the only command here, and its handler tolerates a null stream and null chat
            // list, which is the state at this point.
            Form expireForm = new Form("uMessenger Plus has expired!");
            expireForm.append("This demo version has expired! Please download a new version from www.im-vendor.example");
            expireForm.addCommand(exitCommand);
            expireForm.setCommandListener(this);

            display.setCurrent(expireForm);
        }

    }

    /**
     * Defaults apply when nothing is stored: 10 messages kept, nickname view, and all contacts
     * shown. The screens are built in order, and the intro window must exist before the logo
     * browser that receives it.
     */
    private void startUnexpired() {
        int maxMessages = 10;
        int viewNames = JIDViewer.NICK;
        serverPort = Preferences.SERVER_PORT;
        String defaultLogo = "/icons/logo0.png";
        String introLogoURL = null;
        boolean viewAll = true;
        Logo logo = null;

        // read initial settings
        Hashtable settings = mimmoStore.loadSettings();
        // All four typed keys are cast without checks, so stored settings must contain them
        // together. The intro logo entry is optional.
        if (settings != null && !settings.isEmpty()) {
            maxMessages = ( (Integer)settings.get("maxMessages")).intValue();
            viewNames = ( (Integer)settings.get("viewNames")).intValue();
            viewAll = ( (Boolean)settings.get("viewAll")).booleanValue();
            serverPort = ( (Integer)settings.get("serverPort")).intValue();
            Object obj = settings.get("introLogo");
            if (obj != null) {
                introLogoURL = (String)obj;
            }
        }
        // read initial logos ...
        try {
            // A failure here only drops the custom intro logo. The bundled default is tried next.
            logo = mimmoStore.loadLogo(introLogoURL);
        }
        catch (Exception e) {
            logo = null;
            e.printStackTrace();
        }

        // The default logo is read from the application's own resources. If that throws, both the
        // about logo and the intro logo become null and the intro window is built without an
        // image.
        try {
            aboutLogo = mimmoStore.loadLogo(defaultLogo);
            if (logo == null)
                logo = mimmoStore.loadLogo(defaultLogo);
        }
        catch (Exception e) {
            aboutLogo = null;
            logo = null;
            e.printStackTrace();
        }

        // Each screen gets its commands here and reports them back to this object through
        // setCommandListener.
        introForm = new IntroWindow(logo);
        introForm.addCommand(loginCommand);
        introForm.addCommand(newAccountCommand);
        introForm.addCommand(settingsCommand);
        introForm.addCommand(sendLogoCommand);
        introForm.addCommand(helpCommand);
        introForm.addCommand(exitCommand);
        introForm.setCommandListener(this);

        chatList = new ChatList("Chat");
        chatList.setJIDView(viewNames);
        chatList.setMaxMessages(maxMessages);
        chatList.addCommand(buddiesCommand);
        chatList.addCommand(newMessageCommand);
        chatList.addCommand(clearCommand);
        chatList.addCommand(gatewayCommand);
        chatList.addCommand(settingsCommand);
        chatList.addCommand(sendLogoCommand);
        chatList.addCommand(logoutCommand);
        chatList.addCommand(helpCommand);
        chatList.addCommand(exitCommand);
        chatList.setCommandListener(this);

        buddyList = new BuddyList("Contacts");
        buddyList.setJIDView(viewNames);
        buddyList.setViewAll(viewAll);
        buddyList.addCommand(chatCommand);
        buddyList.addCommand(newBuddyCommand);
        buddyList.addCommand(editBuddyCommand);
        buddyList.addCommand(deleteBuddyCommand);
        buddyList.addCommand(getRosterCommand);
        buddyList.addCommand(gatewayCommand);
        buddyList.addCommand(settingsCommand);
        buddyList.addCommand(sendLogoCommand);
        buddyList.addCommand(logoutCommand);
        buddyList.addCommand(helpCommand);
        buddyList.addCommand(exitCommand);
        buddyList.setCommandListener(this);

        // The compose box accepts up to 1024 characters of any kind.
        messageTB = new TextBox("New message", "", 1024, TextField.ANY);
        messageTB.addCommand(sendMessageCommand);
        messageTB.addCommand(cancelMessageCommand);
        messageTB.addCommand(sendLogoCommand);
        messageTB.setCommandListener(this);

        authForm = new AuthForm();
        authForm.addCommand(yesCommand);
        authForm.addCommand(noCommand);
        authForm.setCommandListener(this);

        logoBrowser = new LogoBrowser(display, mimmoStore, introForm);

        display.setCurrent(introForm);
    }

    /**
     * Announces away presence when a connection exists. Errors are printed and swallowed, so
     * pausing cannot fail.
     */
    public void pauseApp() {
        try {
            if (theStream != null)
                theStream.send(jabberParser.away());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the connection and then the store, both only when a stream exists. Failures are
     * printed and not rethrown.
     */
    public void destroyApp(boolean unconditional) {
        try {
            if (theStream != null) {
                theStream.close();
                mimmoStore.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A listener callback run once the stream is up. In login mode it writes a status line into
     * loginForm, which the connect handler has already created, and sends the credentials with the
     * resource "JavaPhone". In registration mode it asks the server for its registration fields.
     */
    public void beginConversation() {
        try {
            if (!registering) {
                loginForm.append("Verifying Username and Password ...\n");
                theStream.send(new Login(username, password, "JavaPhone"));
            }
            else
                theStream.send(jabberParser.registerRequest(server));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts each incoming block by kind: Iq drives login, registration, roster and logo transfer;
     * Message fills the chat list; Presence updates contacts and queues authorization requests.
     * Any exception is printed, so one bad block does not stop later ones.
     */
    public void blockArrived(JabberDataBlock data) {
        try {
            if (data instanceof Iq) {
                Iq iq = (Iq)data;
                Vector children = iq.getChildBlocks();
                String dataFrom = data.getAttribute("from");
                String dataType = data.getAttribute("type");
                // A result with no child while offline answers either the login or the final
                // account-registration submission, because those are the only requests sent before
                // online is set.
                if ( (dataType != null && dataType.equals("result")) &&
                     (children == null) && (!online)) {
                    if (!registering) {
                        online = true;
                        loggingin = false;
                        // The order matters: clearing loggingin stops later errors from resetting
                        // the login form, and the roster is requested before the first available
                        // presence is sent.
                        Presence p = new Presence();
                        buddyList.populating();
                        theStream.send(jabberParser.rosterRequest());
                        theStream.send(p);
                        chatList.logged(true);
                        display.setCurrent(buddyList);
                    }
                    else {
                        // The registration connection exists only to create the account, so it is
                        // closed once the server confirms.
                        registering = false;
                        theStream.close();
                        Alert success = new Alert("Registration OK",
                                                  "You have a new account on " +
                                                  server, null, AlertType.
                                                  CONFIRMATION);
                        display.setCurrent(success);
                    }
                }
                else if ( (dataType != null && dataType.equals("result")) &&
                         (children == null) && (online) && (registeringGateway)) {
                    // A bare result while online with a gateway registration pending confirms that
                    // registration. The form is dropped so the next gateway command opens a fresh
                    // one.
                    registeringGateway = false;
                    gatewayForm = null;
                    Alert success = new Alert("Gateway OK",
                                              "You have registered on " +
                                              transportJID, null, AlertType.
                                              CONFIRMATION);
                    display.setCurrent(success);
                }
                else if (dataType != null && dataType.equals("error")) {
                    // The alert stays until dismissed. What follows depends on the phase: login,
                    // account registration or gateway registration.
                    Alert alert = new Alert("Error", jabberParser.error(iq),
                                            null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                    // During login the form is emptied and Connect removed, leaving only Cancel.
                    // The return skips the registration resets below.
                    if (loggingin) {
                        while (loginForm.size() > 0)
                            loginForm.delete(0);
                        loginForm.append("Login aborted!\nPress cancel");
                        loginForm.removeCommand(connectCommand);
                        loggingin = false;
                        return;
                    }

                    // The screen changes only if the failed form is still shown, so an alert or
                    // other screen the user moved to is left alone.
                    if (registering) {
                        if (registerForm != null && registerForm.isShown()) {
                            display.setCurrent(introForm);
                        }
                        registerForm = null;
                        registering = false;
                    }
                    else if (registeringGateway) {
                        if (gatewayForm != null && gatewayForm.isShown()) {
                            display.setCurrent(buddyList);
                        }
                        gatewayForm = null;
                        registeringGateway = false;
                    }
                }
                else if (children != null) {
                    // Each child element named query is handled by its namespace attribute. Other
                    // children and queries without a namespace are ignored.
                    for (int i = 0; i < children.size(); i++) {
                        JabberDataBlock jdb = (JabberDataBlock)children.
                                              elementAt(i);
                        if (jdb.getTagName().equals("query")) { // it's a query
                            String xmlns = jdb.getAttribute("xmlns");
                            if (xmlns != null) {
                                // The parsed roster replaces the list contents, then the list is
                                // redrawn.
                                if (xmlns.equals("jabber:iq:roster")) {
                                    buddyList.updateList(jabberParser.
                                        getRoster(iq));
                                    buddyList.update();
                                }
                                else if (xmlns.equals("jabber:iq:register")) {
                                    // Register answers go to the account form when registering is
                                    // set, and to the gateway form otherwise.
                                    if (dataType.equals("result")) {
                                        if (registering) {
                                            registerForm.setFields(jabberParser.
                                                registerResponse(jdb));
                                            // If the server reports the account as already
                                            // registered, the flow ends here. Otherwise the
                                            // returned fields are shown for confirmation and
                                            // Register lets the user submit them.
                                            if (registerForm.isRegistered()) {
                                                registering = false;
                                                registerForm = null;
                                                Alert success = new Alert(
                                                    "Registration OK",
                                                    "You have an account on " +
                                                    server, null, AlertType.
                                                    CONFIRMATION);
                                                display.setCurrent(success);
                                            }
                                            else {
                                                registerForm.confirm();
                                                registerForm.addCommand(
                                                    registerCommand);
                                            }
                                        }
                                        else {
                                            // Same decision for a gateway. Registration stays
                                            // pending unless the gateway is already registered.
                                            gatewayForm.setFields(jabberParser.
                                                registerResponse(jdb));
                                            if (gatewayForm.isRegistered()) {
                                                registeringGateway = false;
                                                // The gateway command goes back on the still-open
                                                // form, so pressing it again sends a new field
                                                // request for whatever transport is entered.
                                                gatewayForm.addCommand(
                                                    gatewayCommand);

                                                Alert success = new Alert(
                                                    "Registration OK",
                                                    "Gateway already registered",
                                                    null, AlertType.
                                                    CONFIRMATION);
                                                display.setCurrent(success);
                                            }
                                            else {
                                                gatewayForm.confirm();
                                                gatewayForm.addCommand(
                                                    registerCommand);
                                            }
                                        }
                                    }
                                }
                                else if (xmlns.equals("jabber:iq:oob")) {
                                    // The sender gets an empty result as acknowledgement, then the
                                    // logo at the given URL is loaded through the store.
                                    String ooburl = jabberParser.getOOBURL(jdb);
                                    theStream.send(jabberParser.result(dataFrom));
                                    mimmoStore.loadLogo(ooburl);
                                }
                            }
                        }
                    }
                    // An Iq with children ends here, so none of the earlier bare-result handling
                    // applies to it.
                    return;
                }
            }
            else if (data instanceof Message) { // From message
                Message message = (Message)data;
                String msgType = message.getAttribute("type");
                // A bounced message is shown as a line from the user's own JID, prefixed
                // "Undelivered:", with the parsed error text.
                if (msgType != null && msgType.equals("error")) {
                    chatList.insert(myJID, "Undelivered: " +
                                    jabberParser.error(message), null);
                }
                else {
                    // The sender address is resolved against the contact list, so the chat shows
                    // the contact's stored names.
                    JID fromJid = buddyList.searchJID(message.getAttribute(
                        "from"));
                    // When no target is chosen yet, the first sender becomes the reply target. The
                    // compose title follows the chat list's view mode: nickname, name, or full
                    // JID.
                    if (recipient == null) {
                        recipient = fromJid;
                        String title;
                        int viewNames = chatList.getJIDView();
                        if (viewNames == JIDViewer.NICK)
                            title = recipient.getNick();
                        else if (viewNames == JIDViewer.NAME)
                            title = recipient.getName();
                        else
                            title = recipient.getJID();

                        messageTB.setTitle("Message to " + title);
                    }

                    // A logo may come as inline bytes or only as a URL. With both bytes and URL,
                    // the logo is built and cached under its URL. Otherwise the URL is looked up
                    // in the store, so a logo received earlier can be shown again.
                    String ooburl = jabberParser.getAttachedURL(message);
                    Logo logo = null;
                    byte[] logoData = null;
                    try {
                        logoData = jabberParser.getAttachedData(message);
                    }
                    catch (IOException ie) {
                        logoData = null;
                    }
                    // A failed read of the inline data counts as no data and falls back to the
                    // store lookup.
                    if (logoData != null && ooburl != null) {
                        logo = new Logo(logoData, ooburl);
                        mimmoStore.saveLogo(ooburl, logoData.length, logoData);
                    }
                    else
                        logo = mimmoStore.loadLogo(ooburl);

                    // With a logo, it is inserted before the message body, so the two appear as
                    // consecutive chat lines from the same sender.
                    if (logo == null) {
                        chatList.insert(fromJid, message.getBody(), null);
                    }
                    else {
                        chatList.insert(fromJid, logo);
                        chatList.insert(fromJid, message.getBody(), null);
                    }
                }
            }
            else if (data instanceof Presence) { // From presence
                Presence p = (Presence)data;
                buddyList.setPresence(p);
                // Presence without a type attribute only updates the contact list.
                if (p.getAttribute("type") != null) {
                    if (p.getAttribute("type").equals("subscribe")) {
                        String from = p.getAttribute("from");
                        // Subscription requests from gateway addresses are not queued, so they get
                        // no prompt. All other requests are added to the queue.
                        if (from != null && !JID.isGateway(from)) {
                            authForm.addRequest(from);
                            // The form is switched to only when not already showing, so requests
                            // arriving during a prompt just wait in the queue. The chat list or
                            // the contact list is remembered as the screen to return to.
                            if (!authForm.isShown()) {
                                if (chatList.isShown())
                                    previousScreen = chatList;
                                else
                                    previousScreen = buddyList;
                                authForm.nextRequest();
                                display.setCurrent(authForm);
                            }
                        }
                    }
                    else if (p.getAttribute("type").equals("unsubscribe")) {
                        // A contact's unsubscribe is confirmed at once with an unsubscribed reply,
                        // without asking the user.
                        theStream.send(jabberParser.unsubscribed(p.getAttribute(
                            "from")));
                    }
                }
                // Every presence triggers a redraw of the contact list.
                buddyList.update();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the session offline in the flag and on the chat list. It leaves the screen and the
     * stream reference unchanged.
     */
    public void connectionTerminated(Exception e) {
        online = false;
        chatList.logged(false);
        if (e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Handles every command from every screen, matching by command identity and, for shared
     * commands, by the source screen. Any exception becomes an error alert showing the exception
     * text.
     */
    public void commandAction(Command c, Displayable s) {
        try {
            // select commands
            if (c == List.SELECT_COMMAND) {
                // Picking a contact makes it the recipient and opens the compose box, titled by
                // the current name view.
                if (s == buddyList) {
                    recipient = buddyList.getSelectedJID();
                    String title;
                    int viewNames = chatList.getJIDView();
                    if (viewNames == JIDViewer.NICK)
                        title = recipient.getNick();
                    else if (viewNames == JIDViewer.NAME)
                        title = recipient.getName();
                    else
                        title = recipient.getJID();

                    messageTB.setTitle("Message to " + title);
                    previousScreen = s;
                    display.setCurrent(messageTB);
                }
                else if (s == chatList) {
                    JID jid = chatList.getSelectedJID();
                    // Picking one of the user's own chat lines keeps the current recipient, so the
                    // compose box still addresses the last other party.
                    if (!jid.getJID().equals(myJID.getJID()))
                        recipient = jid;
                    String title;
                    int viewNames = chatList.getJIDView();
                    if (viewNames == JIDViewer.NICK)
                        title = recipient.getNick();
                    else if (viewNames == JIDViewer.NAME)
                        title = recipient.getName();
                    else
                        title = recipient.getJID();

                    messageTB.setTitle("Message to " + title);
                    previousScreen = s;
                    display.setCurrent(messageTB);
                }
                else if (s == contactTypeList) {
                    // Picking a contact type opens a new contact form for that type on the current
                    // server.
                    contactForm = new ContactForm(contactTypeList.getType(),
                                                  server);
                    contactForm.addCommand(addContactCommand);
                    contactForm.addCommand(cancelContactCommand);
                    contactForm.setCommandListener(this);
                    display.setCurrent(contactForm);
                }
            }
            else if (c == newMessageCommand) {
                // Composing needs a recipient. Without one, a warning stays on screen until
                // dismissed.
                if (recipient != null) {
                    previousScreen = s;
                    display.setCurrent(messageTB);
                }
                else {
                    Alert alert = new Alert("Error",
                                            "Select a contact or a message to reply to!",
                                            null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    display.setCurrent(alert);
                }
            }
            else if (c == clearCommand) {
                // Clears only the chat history. The recipient stays set.
                chatList.deleteAll();
            }
            else if (c == cancelMessageCommand) {
                // Discards the draft and returns to the screen that opened the compose box, or the
                // chat list if none was recorded.
                messageTB.setString("");
                if (previousScreen == null)
                    display.setCurrent(chatList);
                else
                    display.setCurrent(previousScreen);
            }
            else if (c == sendMessageCommand) {
                // A message is sent only when both the body and the target are non-empty. The box
                // is cleared and the chat list shown either way.
                String bodyText = messageTB.getString();
                String to = recipient.getJID();
                if ( (bodyText != null) && (to != null) && (bodyText.length() > 0) &&
                    (to.length() > 0)) {
                    JabberDataBlock message = new Message(to, bodyText);
                    // The logo chosen in the browser goes with the message, either as full image
                    // bytes or as its URL only, as the browser's setting decides. The sent text
                    // and logo are echoed under the user's own JID, logo first.
                    String url = logoBrowser.getLogoURL();
                    Logo logo = logoBrowser.getLogo();
                    if (url != null) {
                        if (logoBrowser.isSendLogoBytes())
                            message.addChild(jabberParser.attachData(url,
                                logo.getBytes()));
                        else
                            message.addChild(jabberParser.attachURL(url));
                    }
                    theStream.send(message);
                    if (logo == null) {
                        chatList.insert(myJID, bodyText, null);
                    }
                    else {
                        chatList.insert(myJID, logo);
                        chatList.insert(myJID, bodyText, null);
                    }
                }
                messageTB.setString("");
                display.setCurrent(chatList);
            }

            else if (c == buddiesCommand) {
                // Switches screens only. The contact list is not refreshed here.
                display.setCurrent(buddyList);
            }

            else if (c == chatCommand) {
                display.setCurrent(chatList);
            }
            else if (c == sendLogoCommand) {
                // The logo browser receives the current screen so it can work from it.
                logoBrowser.update(s);
            }

            // login command
            else if (c == loginCommand) {
                // Fields are prefilled from stored account details. They are added to a form only
                // when a new form is built.
                userTF = new TextField("Username *", mimmoStore.loadUsername(),
                                       32, TextField.ANY);
                passTF = new TextField("Password *", mimmoStore.loadPassword(),
                                       32, TextField.PASSWORD);
                serverTF = new TextField("Server", mimmoStore.loadServer(), 32,
                                         TextField.ANY);
                if (loginForm == null) {
                    loginForm = new Form("Login");
                    savepwdCG = new ChoiceGroup("Save password?",
                                                ChoiceGroup.EXCLUSIVE);
                    savepwdCG.append("yes", null);
                    savepwdCG.append("no", null);

                    loginForm.append(userTF);
                    loginForm.append(passTF);
                    loginForm.append(serverTF);
                    loginForm.append(savepwdCG);
                    loginForm.addCommand(connectCommand);
                    loginForm.addCommand(cancelLoginCommand);
                    loginForm.setCommandListener(this);
                }
                display.setCurrent(loginForm);
            }
            else if (c == connectCommand) {
                username = userTF.getString();
                password = passTF.getString();
                server = serverTF.getString();
                // Index 0 of the choice is "yes", so the password is saved only when "yes" is
                // selected.
                boolean savePassword = savepwdCG.isSelected(0);

                if (username != null && password != null &&
                    username.length() > 0 && password.length() > 0) {
                    // A server under 4 characters is replaced by a fixed default. For example,
                    // "ab" or an empty field gives the default server.
                    if (server == null || server.length() < 4)
                        server = "jabber.org";

                    // The user's own address is built as user@server/JavaPhone, the same resource
                    // the login sends. Chat lines from this address count as the user's own.
                    myJID = new JID(username + '@' + server + '/' +
                                    "JavaPhone");
                    mimmoStore.saveAccountInfo(username, server, password,
                                               savePassword);
                    // remove form items
                    while (loginForm.size() > 0)
                        loginForm.delete(0);
                    loggingin = true;

                    loginForm.append("Connecting to " + server + " ...\n");
                    connectToJabberServer();
                }
                else {
                    Alert alert = new Alert("Error",
                                            "Insert username and password!",
                                            null, AlertType.ERROR);
                    display.setCurrent(alert);
                }

            }
            else if (c == getRosterCommand) {
                // Asks for a fresh roster. The reply replaces the list contents in blockArrived.
                theStream.send(jabberParser.rosterRequest());
                buddyList.update();
            }
            else if (c == settingsCommand) {
                // The return screen is recorded on every open, even when the form is reused.
                previousScreen = s;
                if (settingsForm == null) {
                    settingsForm = new Form("Settings");
                    // The field allows at most two characters, and the port field at most four.
                    maxMessagesTF = new TextField("Max msgs", (new Integer(chatList.
                        getMaxMessages())).toString(), 2, TextField.NUMERIC);
                    viewBuddyCG = new ChoiceGroup("View", ChoiceGroup.EXCLUSIVE);
                    viewBuddyCG.append("all contacts", null);
                    viewBuddyCG.append("online contacts", null);
                    if (buddyList.isViewAll()) {
                        viewBuddyCG.setSelectedIndex(0, true);
                    }
                    else {
                        viewBuddyCG.setSelectedIndex(1, true);
                    }
                    serverPortTF = new TextField("Server Port:",
                                                 (new Integer(serverPort)).
                                                 toString(), 4,
                                                 TextField.NUMERIC); //port

                    settingsForm.append(maxMessagesTF);
                    settingsForm.append(viewBuddyCG);
                    settingsForm.append(serverPortTF); //port

                    saveSettingsCommand = new Command("Save", Command.OK, 1);
                    cancelSettingsCommand = new Command("Cancel", Command.CANCEL,
                        2);
                    settingsForm.addCommand(saveSettingsCommand);
                    settingsForm.addCommand(cancelSettingsCommand);

                    settingsForm.setCommandListener(this);
                }
                display.setCurrent(settingsForm);
            }

            else if (c == saveSettingsCommand) {
                // An empty or non-numeric field throws here, and the outer handler shows it as an
                // alert before anything is saved.
                int maxMessages = Integer.parseInt(maxMessagesTF.getString());
                chatList.setMaxMessages(maxMessages);
                boolean viewAll = (viewBuddyCG.getSelectedIndex() == 0);
                buddyList.setViewAll(viewAll);
                // The view mode is reset to nicknames on every save, whatever was stored before.
                int viewNames = JIDViewer.NICK; // always use nicknames!
                buddyList.setJIDView(viewNames);
                chatList.setJIDView(viewNames);
                // The new port applies only to the next connection, because the connector reads it
                // at creation.
                serverPort = Integer.parseInt(serverPortTF.getString()); //port
                mimmoStore.saveSettings(maxMessages, viewNames, viewAll,
                                        serverPort);
                buddyList.update();
                display.setCurrent(previousScreen);
            }
            else if (c == cancelSettingsCommand) {
                // Dropping the form discards the unsaved field values, so the next open starts
                // from the current settings.
                settingsForm = null;
                display.setCurrent(previousScreen);
            }

            // contacts
            else if (c == newBuddyCommand) {
                // The contact-type list is built once and reused.
                previousScreen = s;
                if (contactTypeList == null) {
                    contactTypeList = (new ContactTypeList());

                    contactTypeList.addCommand(addContactCommand);
                    contactTypeList.addCommand(cancelContactCommand);
                    contactTypeList.setCommandListener(this);
                }
                display.setCurrent(contactTypeList);
            }
            else if (c == editBuddyCommand) {
                // Opens a contact form prefilled from the selected contact.
                previousScreen = s;
                JID jid = buddyList.getSelectedJID();
                contactForm = new ContactForm(jid);
                contactForm.addCommand(addContactCommand);
                contactForm.addCommand(cancelContactCommand);
                contactForm.setCommandListener(this);
                display.setCurrent(contactForm);
            }
            else if (c == deleteBuddyCommand) {
                // Sends an unsubscribe, then a roster removal for the selected address. The list
                // is not changed locally here.
                String jid = buddyList.getSelectedJIDString();
                theStream.send(jabberParser.unsubscribe(jid));
                theStream.send(jabberParser.rosterRemove(jid));
            }
            else if (c == addContactCommand) {
                // Add on the type list works like selection but uses the selected index. It
                // records the type list as the return screen.
                if (s == contactTypeList) {
                    previousScreen = s;
                    contactForm = new ContactForm(contactTypeList.getSelectedIndex(),
                                                  server);
                    contactForm.addCommand(addContactCommand);
                    contactForm.addCommand(cancelContactCommand);
                    contactForm.setCommandListener(this);
                    display.setCurrent(contactForm);
                }
                else {
                    JID jid = contactForm.getJID();
                    theStream.send(jabberParser.rosterSet(jid));
                    // After the roster entry is set, a subscription request goes to the bare
                    // user@host only if no subscription exists yet.
                    if (!buddyList.isSubscribed(jid.getUserHost()))
                        theStream.send(jabberParser.subscribe(jid.getUserHost()));
                    display.setCurrent(buddyList);
                }
            }
            else if (c == cancelContactCommand) {
                // Cancel on the type list returns to contacts. Cancel on a contact form returns to
                // previousScreen; after Add on the type list that is the type list itself.
                contactForm = null;
                display.setCurrent(s == contactTypeList ? buddyList : previousScreen);
            }

            // authorization
            else if (c == yesCommand) {
                // Approves the shown request, and also asks for the sender's presence when not yet
                // subscribed. When the queue is empty, the screen remembered on arrival comes
                // back.
                String sender = authForm.getRequestSender();
                theStream.send(jabberParser.subscribed(sender));
                if (!buddyList.isSubscribed(sender)) {
                    theStream.send(jabberParser.subscribe(sender));
                }
                if (!authForm.nextRequest())
                    display.setCurrent(previousScreen);
            }
            else if (c == noCommand) {
                // Declining only moves to the next request. No reply goes to the requester.
                if (!authForm.nextRequest())
                    display.setCurrent(previousScreen);
            }
            else if (c == cancelLoginCommand) { // cancel
                // remove form items
                while (loginForm.size() > 0)
                    loginForm.delete(0);
                // Clears the login flag and the form, and closes any half-open connection, so the
                // next login starts clean.
                loggingin = false;
                loginForm = null;
                if (theStream != null)
                    theStream.close();
                theStream = null;
                display.setCurrent(introForm);
            }

            // logout command
            else if (c == logoutCommand) {
                // Logout is sent before closing. All session state and both lists are then
                // cleared, leaving the intro screen as a fresh start.
                theStream.send(jabberParser.logout());
                theStream.close();
                chatList.logged(false);
                online = false;
                recipient = null;
                loginForm = null;
                theStream = null;
                chatList.deleteAll();
                buddyList.deleteAll();
                display.setCurrent(introForm);
            }

            // register command
            else if (c == submitCommand) {
                // Registration uses the server from the form. Submit is removed so it cannot be
                // pressed twice. With registering set, beginConversation requests the registration
                // fields once the stream is up.
                if (registerForm != null) {
                    server = registerForm.getServer();
                    registering = true;
                    registerForm.removeCommand(submitCommand);
                    registerForm.connect();
                    connectToJabberServer();
                    display.setCurrent(registerForm);
                }
                else {
                    registering = false;
                    introForm.append("\nRegistration failed.\n");
                    display.setCurrent(introForm);
                }
            }
            // register command
            else if (c == newAccountCommand) {
                // Submit, Register and Cancel are created together with the form. Register is
                // added only after the server's fields arrive.
                if (registerForm == null) {
                    registerForm = new RegisterForm("New account");
                    submitCommand = new Command("Submit", Command.OK, 1);
                    registerCommand = new Command("Register", Command.OK, 1);
                    cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 2);
                    registerForm.addCommand(submitCommand);
                    registerForm.addCommand(cancelRegisterCommand);
                    registerForm.setCommandListener(this);
                }

                display.setCurrent(registerForm);
            }
            else if (c == registerCommand && s == registerForm) {
                if (registerForm.check()) {
                    display.setCurrent(introForm);
                    // registering is still true, so the bare result answering this submission goes
                    // to the registration branch in blockArrived, which closes the stream and
                    // confirms.
                    theStream.send(jabberParser.register(registerForm.getFields(),
                        server));
                    registerForm = null;
                }
                else {
                    Alert alert = new Alert("Registration error",
                                            "Check username and password!",
                                            null, AlertType.ERROR);
                    display.setCurrent(alert);
                }
            }
            else if (c == registerCommand && s == gatewayForm) {
                if (gatewayForm.check()) {
                    display.setCurrent(previousScreen);
                    // registeringGateway stays true, so the bare result answering this is handled
                    // by the gateway branch in blockArrived, since the user is online.
                    theStream.send(jabberParser.register(gatewayForm.getFields(),
                        transportJID));
                    gatewayForm = null;
                }
                else {
                    Alert alert = new Alert("Registration error",
                                            "Check username and password!",
                                            null, AlertType.ERROR);
                    display.setCurrent(alert);
                }
            }
            else if (c == cancelRegisterCommand && s == registerForm) {
                registerForm = null;
                registering = false;
                if (theStream != null)
                    theStream.close();
                display.setCurrent(introForm);
            }
            else if (c == cancelRegisterCommand && s == gatewayForm) {
                gatewayForm = null;
                registeringGateway = false;
                display.setCurrent(previousScreen);
            }
            else if (c == gatewayCommand) {
                // registering gateway
                if (gatewayForm == null) {
                    // First press: the pending flag is set, the form opened, and new Register and
                    // Cancel instances created. These replace the earlier instances, and the
                    // branches above compare against them.
                    registeringGateway = true;
                    previousScreen = s;
                    gatewayForm = new GatewayForm("Gateway", server);
                    registerCommand = new Command("Register", Command.OK, 1);
                    cancelRegisterCommand = new Command("Cancel", Command.CANCEL, 2);
                    gatewayForm.addCommand(gatewayCommand);
                    gatewayForm.addCommand(cancelRegisterCommand);
                    gatewayForm.setCommandListener(this);
                    display.setCurrent(gatewayForm);
                }
                else {
                    // Second press on the open form: the transport is read and the command
                    // removed, then the transport's registration fields are requested. The answer
                    // is handled in blockArrived.
                    transportJID = gatewayForm.getTransport();
                    gatewayForm.removeCommand(gatewayCommand);
                    display.setCurrent(gatewayForm);
                    theStream.send(jabberParser.registerRequest(transportJID));
                }
            }
            else if (c == helpCommand) {
                // provide user with help/about
                Alert alert = new Alert("uMessenger Plus 1.0",
                                        "\nwww.im-vendor.example uMessenger Plus\nCopyright (c) 2001, Jane Doe. All rights reserved.\nUse of this Software is subject to the vendor licensing agreement.\nThis software contains a modified version of KvmJab, Copyright 2000 John Roe.",
                                        aboutLogo.getImage(),
                                        AlertType.INFO);
                // The about alert stays until dismissed and uses the logo loaded at startup.
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
            }
            else if (c == exitCommand) {
                // Logs out and closes only when connected. The chat list check covers exit from
                // the expiry screen, where no screens were built.
                if (theStream != null) {
                    theStream.send(jabberParser.logout());
                    theStream.close();
                }
                if (chatList != null) {
                    chatList.logged(false);
                }
                online = false;
                loginForm = null;
                recipient = null;
                theStream = null;
                destroyApp(false);
                notifyDestroyed();
            }
        }
        catch (Exception e) {
            // Any failure in a handler is shown to the user with the exception text and printed.
            Alert alert = new Alert("Exception", e.toString(), null,
                                    AlertType.ERROR);
            display.setCurrent(alert);
            e.printStackTrace();
        }
    }

    /**
     * Opens the connector to the current server and port, then registers this object as the
     * stream's listener, which leads to beginConversation.
     */
    private void connectToJabberServer() {
        try {
            theStream = new JabberStream(new meConnector(server, serverPort));
            theStream.setJabberListener(this);
        }
        catch (Exception ce) {
            // A failed connect resets every login and registration flag and form, clears the
            // stream, and returns to the intro screen with a failure note.
            registering = false;
            registerForm = null;
            loggingin = false;
            loginForm = null;
            online = false;
            theStream = null;
            introForm.append("\nConnection failed! Retry later.\n");
            display.setCurrent(introForm);
            ce.printStackTrace();
        }
    }

}
