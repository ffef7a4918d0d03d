package com.telvora.mimmo;

import com.telvora.jabber.JID;
import com.telvora.jabber.JIDViewer;
import com.telvora.jabber.datablocks.Presence;

import java.util.Vector;

import javax.microedition.lcdui.List;

/** List of buddies */
public class BuddyList extends List implements JIDViewer
{
    /** List of buddies */
    private Vector buddies = new Vector();

    /** Order of view (matching the element view order) */
    private Vector viewOrder = new Vector();
    
    /** View all contacts or just online ones */
    private boolean viewAll = true;

    /** Show JIDs like nick, name or JID */
    private int JIDView = NICK;
    
    /** List of buddies */
    public BuddyList(String title) {
        super(title, List.IMPLICIT);
    }    

    /** Delete all elements */
    public synchronized void deleteAll() {
        while (size() > 0) delete(0);
        // This clears the roster data as well as the visible rows.
        buddies.removeAllElements();
    }
	
    /** Get selected JID */
    public JID getSelectedJID() {
        // viewOrder maps a visible row to an index in buddies. Only update() rebuilds it, so the
        // rows must be refreshed after the roster changes before a selection is read.
        final int index = ((Integer)viewOrder.elementAt(getSelectedIndex())).intValue();
        return (JID)buddies.elementAt(index);
    }

    /** Get selected JID */
    public String getSelectedJIDString() {
		final int index = ((Integer)viewOrder.elementAt(getSelectedIndex())).intValue();
		return ((JID)buddies.elementAt(index)).getJID();
    }
    
    /** Search index of on user in list, return -1 if not exists */
    public int indexOf(String jid) 
    {
		// Matches on the bare user@host, so entries that differ only in resource count as the same
		// contact.
		final String userHost = new JID(jid).getUserHost();
		for (int i=0; i<buddies.size(); i++) {
			if (userHost.equals(((JID)buddies.elementAt(i)).getUserHost())) 
				return i;
		}
	
		return -1;
    }

    /** Check if the given JID is included in our roster and check if we are subscribed to its presence */
    public boolean isSubscribed(String jid) 
    {
		final String userHost = new JID(jid).getUserHost();
		for (int i=0; i<buddies.size(); i++) 
		{
			JID a_JID = (JID)buddies.elementAt(i);
			final String subscription = a_JID.getSubscription();
			// The search stops at the first user@host match. Only "both" or "to" count as
			// subscribed to that contact's presence.
			if (userHost.equals(a_JID.getUserHost())) {
				if (subscription != null && (subscription.equals("both") || subscription.equals("to"))) 
					return true;
				else return false;
			}
		}
	
		return false;
    }    

    /** Clear the list and display a feedback message */
    public void populating() 
    {
        while (size() > 0) delete(0);
		append("Populating list...", null);
    }

    /** Search JID in list, return input JID if not exists */
    public JID searchJID(String jid) 
    {
		final String userHost = new JID(jid).getUserHost();
		for (int i=0; i<buddies.size(); i++) 
		{
			JID a_JID = (JID)buddies.elementAt(i);
			if (userHost.equals(a_JID.getUserHost())) {
				return a_JID;
			}
		}
	
		// Contacts missing from the roster get a new JID that is not added to buddies.
		return new JID(jid);
    }    

    /** Set the new status of specified JID */
    public synchronized void setPresence(Presence presence) 
    {
		// The sender ("from") is used to find the roster entry by user@host; its resource is then
		// stored on that entry.
		final String from = presence.getAttribute("from");

        // Ignore presence of gateway
        if (com.telvora.jabber.JID.isGateway(from)) return;
		
		final String type = presence.getAttribute("type");
		// A missing type or "available" means online and "unavailable" means offline. Any other
		// presence type is ignored without changing anything.
		boolean online;
		if (type == null || type.equals("available")) online = true;
		else if (type.equals("unavailable")) online = false;
		else return;

		// Set new status
		final String userHost = new JID(from).getUserHost();
		// i is kept after the loop; a value equal to buddies.size() means no roster entry matched.
		int i;
		for (i=0; i<buddies.size(); i++) {
			JID a_JID = (JID)buddies.elementAt(i);		
			if (userHost.equals(a_JID.getUserHost())) {
                a_JID.setOnline(online);
                a_JID.setResource(com.telvora.jabber.JID.getResource(from));
				break;
			}
		}

		// Complete JID not in our roster. It's the gateway server
		if (i == buddies.size()) {
			// Always mark contact online, mimmo can communicate only with available gateway contacts
			buddies.addElement(new JID(from, true));
		}	
    }

    /** Refresh the list with received presence */
    public synchronized void update() 
    {
        // Delete current list
        while (size() > 0) delete(0);

        // No registered buddies
        if (buddies == null) {
			append("Roster empty.\nSelect command Add contact!", null);
            return;
        }

        // Rows and viewOrder entries are appended in the same order, so row n always shows buddies
        // entry viewOrder[n].
        viewOrder.removeAllElements();

        // Add buddies and their presence to the list from the most significant status to the least
        for (int i=0; i<buddies.size(); i++) 
        {
            JID a_JID = (JID)buddies.elementAt(i);

            // Skips userless JIDs and offline buddies (they are displayed later)
            if (a_JID.getUser() == null || !a_JID.isOnline()) continue;

            StringBuffer item = new StringBuffer("* ");
                        
            // Choice text displayed to user
            if (JIDView == NICK) 
                item.append(a_JID.getNick());
            else if (JIDView == NAME) 
                item.append(a_JID.getName());
            else 
                item.append(a_JID.getJID());
                                    
            // Jabber and partner contacts show their resource, gateway contacts show the network
            // label, and unknown types show no suffix.
            String transport = null;
            final int type = a_JID.getType();
            
            // Add transport name or resource
            switch (type) {           
            case com.telvora.jabber.JID.JABBER:  
                transport = a_JID.getResource();
                break;
            case com.telvora.jabber.JID.ICQ:  
                transport = "ICQ"; 
                break;
            case com.telvora.jabber.JID.YAHOO: 
                transport = "Y!"; 
                break;
            case com.telvora.jabber.JID.MSN:  
                transport = "MSN"; 
                break;
            case com.telvora.jabber.JID.AIM:  
                transport = "AIM"; 
                break;
            case com.telvora.jabber.JID.PARTNER:
                transport = a_JID.getResource();
                break;
            }
            
            if (transport != null) {
                item.append(" (");
                item.append(transport);
                item.append(')');
            }

            append(item.toString(), null);
            // Each appended row records which buddies index it shows.
            viewOrder.addElement(new Integer(i));
        } 

		// Add buddies to the list from the most significant subscription status to the least
		if (viewAll) 
		{
			// Add buddies with valid subscription (both or to)
			for (int i=0; i<buddies.size(); i++) 
			{
				JID a_JID = (JID)buddies.elementAt(i);
				final String subscription = a_JID.getSubscription();
				if (a_JID.isOnline() == false &&
					(subscription.equals("both") || 
					 subscription.equals("to"))) {						
						if (JIDView == NICK) 
							append(a_JID.getNick(), null);
						else if (JIDView == NAME) 
							append(a_JID.getName(), null);
                        else 
                            append(a_JID.getJID(), null);
						viewOrder.addElement(new Integer(i));
				}
			}
	
			// Add buddies with invalid subscription (not both or to)
			for (int i=0; i<buddies.size(); i++) 
			{
				JID a_JID = (JID)buddies.elementAt(i);
				final String subscription = a_JID.getSubscription();
				if (a_JID.isOnline() == false &&
					subscription.equals("both") == false && 
					subscription.equals("to") == false) {						
						if (JIDView == NICK) 
							append("x " + a_JID.getNick(), null);
						else if (JIDView == NAME) 
							append("x " + a_JID.getName(), null);
						else 
							append("x " + a_JID.getJID(), null);
						viewOrder.addElement(new Integer(i));
				}
			}
		}
    }    

    /** Update the list with contacts we have */    
    public synchronized void updateList(Vector list) 
    {
		// An empty or null list leaves the roster unchanged.
		if (list == null || list.size() < 1) return;
		
		if (buddies == null) buddies = new Vector();

		// Add or update contacts into our roster
		for (int i=0; i<list.size(); i++) 
		{
			JID a_JID = (JID)list.elementAt(i);
			
			// Ignore the gateway contact
			if (a_JID.isGateway()) continue;
		
			// Existing entries are found by user@host, so a roster push replaces an entry instead
			// of adding a duplicate.
			final int index = indexOf(a_JID.getUserHost());
	
			// Not exists
			if (index == -1) 
				buddies.addElement(a_JID);
	
			// Already exists, check if it has been deleted
			else {
				final String subscription = a_JID.getSubscription();
				// A "remove" subscription deletes the contact from the roster.
				if (subscription.equals("remove")) {
					buddies.removeElementAt(index);
				}

				// Already exists, save its current presence
				else {
					JID current_JID = (JID)buddies.elementAt(index);
					
					// Keep online status and resource
					a_JID.setOnline(current_JID.isOnline());
					// Roster items carry no presence, so the online flag and resource are copied
					// from the old entry before it is replaced.
					a_JID.setResource(current_JID.getResource());
					
					buddies.setElementAt(a_JID, index);
				}
			}	
		}
    }

    /** Get index of online contact to view */
    public int getJIDView() {
        return JIDView;
    }

    /** Set index of online contact to view */
    public void setJIDView(int JIDView) {
        this.JIDView = JIDView;
    }

    /** View all contact list or just the online contacts? */
    public boolean isViewAll() {
        return viewAll;
    }

    /** View all contact list or just the online contacts? */
    public void setViewAll(boolean viewAll) {
        this.viewAll = viewAll;
    }
}
