/*
 * Shows the five contact types as an implicit list and maps the selected row to the matching JID
 * type constant.
 */
package com.telvora.mimmo;

import com.telvora.jabber.JID;

import javax.microedition.lcdui.List;

/** List of contact type */
public class ContactTypeList extends List 
{
    /** List title */
    private static final String TITLE = "Choose contact type";

    /** List of contact type */
    public ContactTypeList() {
        super(TITLE, List.IMPLICIT);
        append("Jabber", null);
        append("ICQ", null);
        append("Yahoo!", null);
        append("MSN", null);
        append("AIM", null);
    }

    /** Get contact type selected */
    public int getType() 
    {
        // The case numbers must match the append order in the constructor.
        switch (getSelectedIndex()) {
            case 0: return JID.JABBER;
            case 1: return JID.ICQ;    
            case 2: return JID.YAHOO;    
            case 3: return JID.MSN;    
            case 4: return JID.AIM;
        }

        // Reached when nothing is selected (index -1) or the index is not one of the cases, so
        // Jabber is the default.
        return JID.JABBER;
    }
}
