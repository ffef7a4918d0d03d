package com.telvora.mimmo;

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
        switch (getSelectedIndex()) {
            case 0: return 0;
            case 1: return 1;    
            case 2: return 2;    
            case 3: return 3;    
            case 4: return 4;
        }

        return 0;
    }
}
