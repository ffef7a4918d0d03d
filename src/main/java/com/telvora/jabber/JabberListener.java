/*
 * Callbacks for a session: when a conversation begins, for each received data block, and when the
 * connection ends.
 */
package com.telvora.jabber;

public interface JabberListener
{
        public abstract void beginConversation();
        public abstract void blockArrived(JabberDataBlock jabberdatablock);
        public abstract void connectionTerminated(Exception e);
}
