/*
 * Holds one address string of the form user@host/resource, together with display names, an online
 * flag and a subscription state. The accessors split that string on the first '@' and the first
 * '/' at each call, so nothing parsed is cached and setResource only rewrites the string. getNick
 * and getName split the names string on '~', and each falls back to getUser when the names are
 * missing or too short. getType sorts addresses by matching text in the host part.
 */
package com.telvora.jabber;

public class JID
{
        /**
         * Codes returned by getType; JABBER is the result when no host pattern matches.
         */
        public static final int JABBER = 0;
        public static final int ICQ = 1;
        public static final int YAHOO = 2;
        public static final int MSN = 3;
        public static final int AIM = 4;
        public static final int PARTNER = 5;
        
        private String jid;
        // Nick and name, separated by '~'
        private String names;
        private boolean online;
        /**
         * Defaults to "none" in every constructor that is given no subscription value.
         */
        private String subscription;
        
        public JID()
        {
            jid = "";
            names = "";
            online = false;
            subscription = "none";
        }
        public JID(String id, String nam)
        {
                jid = id;
                names = nam;
                online = false;
                subscription = "none";
        }
        public JID(String id, String nam, String subscription)
        {
                jid = id;
                names = nam;
                online = false;
                // A null subscription falls back to "none", the same default the other
                // constructors use.
                if(subscription != null)
                    this.subscription = new String(subscription);
                else
                    this.subscription = "none";
        }
        public JID(String id)
        {
                jid = id;
                // Names start as the user part, so "bob@host" gives "bob". An address without '@'
                // gives null, which getNick and getName then treat as empty.
                names = getUser();
                online = false;
                subscription = "none";
        }
        public JID(String id, boolean stat)
        {
                jid = id;
                names = getUser();
                online = stat;
                subscription = "none";
        }
        public JID(JID j)
        {
                // Copies each field through its getter, so the new object takes the source's state
                // at this moment.
                jid = j.getJID();
                names = j.getNames();
                online = j.isOnline();
                subscription = j.getSubscription();
        }
        public String getHost()
        {
                int i = jid.indexOf('@') + 1;
                int j = jid.indexOf('/');
                if (j == -1)
                        j = jid.length();
                return jid.substring(i, j);
        }
        public String getJID()
        {
                return jid;
        }
        public String getUserHost()
        {
                int j = jid.indexOf('/');
                if (j == -1)
                        return jid;
                else
                        return jid.substring(0, j);
        }
        public String getNames()
        {
                return names;
        }
        public String getNick()
        {
                // Fewer than three characters cannot hold a one-character nick, the '~' and a
                // one-character name, so the code falls back to the user part.
                if (names == null || names.length() < 3)
                        return getUser();
                int i = names.indexOf('~');
                if (i == -1)
                        return getUser();
                else
                        return names.substring(0, i);
        }
        public String getName()
        {
                if (names == null || names.length() < 3)
                        return getUser();
                int i = names.indexOf('~');
                if (i == -1)
                        return getUser();
                else
                        return names.substring(i + 1);
        }
        public String getResource()
        {
                int i = jid.indexOf('/');
                // With no '/' the result is null rather than an empty string.
                if (i == -1)
                        return null;
                else
                        return jid.substring(i + 1);
        }
        /**
         * Does the same split on a raw address string that has no JID object.
         */
        public static String getResource(String s)
        {
                int i = s.indexOf('/');
                if (i == -1)
                        return null;
                else
                        return s.substring(i + 1);
        }
        public String getSubscription()
        {
            return subscription;
        }
        public int getType()
        {
                String sName = getHost();
                
                // The checks run in order and the first substring match wins, so a host such as
                // "icq.msn.net" is reported as ICQ.
                if (sName.indexOf("icq.") != -1)
                        return ICQ;
                if (sName.indexOf("yahoo.") != -1)
                        return YAHOO;
                if (sName.indexOf("msn.") != -1)
                        return MSN;
                if (sName.indexOf("aim.") != -1)
                        return AIM;
                if (sName.indexOf("jabber.org") != -1)
                        return PARTNER;
                return JABBER;

        }
        public String getUser()
        {
                // An address without '@', such as a gateway, has no user part and gives null.
                int i = jid.indexOf('@');
                if (i == -1)
                        return null;
                else
                        return jid.substring(0, i);
        }
        public boolean isGateway()
        {
                // Any address with no '@' counts as a gateway, for example "icq.srv.net".
                if (jid.indexOf('@') == -1)
                        return true;
                else
                        return false;
        }
        public static boolean isGateway(String s)
        {
                if (s.indexOf('@') == -1)
                        return true;
                else
                        return false;
        }
        public boolean isOnline()
        {
                return online;
        }
        public void setOnline(boolean val)
        {
            online = val;
        }
        public void setResource(String res)
        {
                // A null resource removes the resource. Any other value replaces the existing one,
                // so "al@srv/x" with "y" becomes "al@srv/y".
                if (res == null)
                        jid = getUserHost();
                else
                        jid = (new StringBuffer()).append(getUserHost()).append("/").append(res).toString();
        }
        public void setNames(String n)
        {
            // n must not be null, because new String(null) throws NullPointerException; the same
            // holds for setSubscription.
            names = new String(n);
        }
        public void setSubscription(String newSub)
        {
            subscription = new String(newSub);
        }
}
