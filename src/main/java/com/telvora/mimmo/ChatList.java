package com.telvora.mimmo;

import com.telvora.jabber.JID;
import com.telvora.jabber.JIDViewer;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/** Chat buffer */
public class ChatList extends List implements JIDViewer
{
    /** Maximum stored messages */
    private int maxMessages;

    /** Logged in or not? */
    private boolean logged = false;

    /** Index of online contact to view */
    private int JIDView;

    /** List of message senders matching the elements in the list */
    private Vector senders = new Vector();

    /** Chat buffer */
    public ChatList(String title) {
        // Shows at most 5 messages unless setMaxMessages is called.
        super(title, List.IMPLICIT);
        JIDView = NICK;
        maxMessages = 5;
    }    

    /** Logged?  */
    public void logged(boolean status)
    {
        // Both logging in and logging out clear the chat.
        logged = status;
        deleteAll();
    }

    /** Append a message */
    public synchronized void append(JID sender, String message, Image logo) 
    {
		String label;
		if (JIDView == NICK) 
			label = sender.getNick();
		else if (JIDView == NAME) 
			label = sender.getName();
        else 
            label = sender.getJID();

        // Rows are dropped from the top (the oldest) until one more fits. senders is trimmed in
        // step so that row i and senders[i] always match.
        while (size() >= maxMessages) {
            delete(0);
            senders.removeElementAt(0);
        }
	
        // A sender with no label for the current view is shown as "admin".
        if (label == null) label = "admin";

        super.append(label + "> " + message, logo);

        senders.addElement(sender);
    }

    /** Append a message */
    public synchronized void append(JID sender, Logo logo) 
    {
        while (size() >= maxMessages) {
            delete(0);
            senders.removeElementAt(0);
        }

        super.append("", logo.getImage());
        senders.addElement(sender);
    }

    /** Delete all elements */
    public synchronized void deleteAll() {
        while (size() > 0) delete(0);
        senders.removeAllElements();
    }

    /** Get index of online contact to view */
    public int getJIDView() {
        return JIDView;
    }

    /** Get maximum stored messages */
    public int getMaxMessages() {
        return maxMessages;
    }

    /** Get JID of selected sender */
    public JID getSelectedJID() {
		// This relies on senders staying index-aligned with the list rows.
		return (JID)senders.elementAt(getSelectedIndex());
    }

    /** Get JID string of selected sender */
    public String getSelectedJIDString() {
		return ((JID)senders.elementAt(getSelectedIndex())).getJID();
    }

    /** Insert a message */
    public synchronized void insert(JID sender, String message, Image logo) 
    {
	String label;
	if (JIDView == NICK) 
	    label = sender.getNick();
	else if (JIDView == NAME) 
	    label = sender.getName();
	else 
	    label = sender.getJID();

        while (size() >= maxMessages) {
            // insert puts the newest row at 0, so overflow is removed from the bottom. If the
            // limit was lowered (say 10 rows, limit 5), repeated removal at index 4 leaves 4 rows.
            delete(maxMessages-1);
            senders.removeElementAt(maxMessages-1);
        }
	
        if (label == null) label = "admin";

        super.insert(0, label + "> " + message, logo);

        senders.insertElementAt(sender, 0);
    }

    /** Insert an image */
    public synchronized void insert(JID sender, Logo logo) 
    {
        while (size() >= maxMessages) {
            delete(maxMessages-1);
            senders.removeElementAt(maxMessages-1);
        }

        super.insert(0, "", logo.getImage());
        senders.insertElementAt(sender, 0);
    }

    /** View all contact list or just the online contacts? */
    public boolean isViewAll() {
        // A chat always shows every sender, so this is fixed at true and setViewAll does nothing.
        return true;
    }

    /** Set index of online contact to view */
    public void setJIDView(int JIDView) {
        this.JIDView = JIDView;
    }

    /** Set maximum stored messages */
    public void setMaxMessages(int maxMessages) 
    {
    	// Values above 99 are clamped, e.g. 150 becomes 99.
    	if (maxMessages > 99)
	    maxMessages = 99;
        this.maxMessages = maxMessages;
    }

    /** View all contact list or just the online contacts? */
    public void setViewAll(boolean viewAll) {}
}
