package com.telvora.mimmo;

/**
 * Class to hold preferences.
 */
public interface Preferences
{
    /** Program name. */
    static final String PROGRAMNAME = "uMessenger Plus";

    /** Program name. */
    static final String MYPROGRAMNAME = "uMessenger Plus";

    /** uMessenger version number. */
    static final String VERSION = "1.0";

    /** Text used when no logo can be found. */
    static final String LOGOALTTEXT = "examplesoft";

    /** Standard welcome message. */
    static final String WELCOME = "Welcome!\nPlease press login to start or press menu for options";

    /** About title. */
    static final String ABOUTTITLE = PROGRAMNAME + " " + VERSION;

    /** URL to the website. */
    static final String MYURL = "www.examplesoft.example";

    /** Text for the about screen. */
    static final String ABOUTMESSAGE = "\nwww.examplesoft.example " + PROGRAMNAME + "\nCopyright (c) 2001, Jane Doe. All rights reserved.\n" + "Use of this Software is subject"
            + " to the examplesoft licensing agreement.\n" + "This software contains a modified version of " + "KvmJab, Copyright 2000 John Roe.";

    /** Resource that this applications makes use of. */
    static final String RESOURCE = "JavaPhone";

    /** Expiry date in milliseconds since the epoch. */
    static final long BESTBEFORE = 1005559460000L;

    /** Default Jabber server port. */
    static final int SERVER_PORT = 5222;

    /** Default jabber server. */
    static final String SERVER = "jabber.org";

    /** Label for the jabber server TextField. */
    static final String SERVERLABEL = "Jabber server";

    /** Default logo server. */
    static final String LOGOSERVER = "www.examplesoft.example/logo/";

    /** Logo prefix if running from jar. */
    static final String LOGOFILE = "/icons/logo";

    /** Max logo size in bytes. */
    static final int LOGOMAXSIZE = 4096;

}
