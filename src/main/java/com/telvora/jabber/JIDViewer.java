/*
 * Lets a display choose how addresses are shown (nick, name or full address) and whether all
 * entries are listed.
 */
package com.telvora.jabber;

public interface JIDViewer
{

    public static final int NICK = 0;
    public static final int NAME = 1;
    public static final int JID = 2;
    
    public abstract int getJIDView();

    public abstract boolean isViewAll();

    public abstract void setJIDView(int idx);

    public abstract void setViewAll(boolean flag);
}
