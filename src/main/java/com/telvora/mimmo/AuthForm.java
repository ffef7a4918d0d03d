package com.telvora.mimmo;

import java.util.Vector;

/** Authorization form */
public class AuthForm extends ConfirmForm
{
    /** Subscription request */
    private final static String TITLE = "Subscription request";

    /** Do you authorize */
    private final static String MESSAGE1 = "Do you authorize ";

    /** to insert you in his contact list? */
    private final static String MESSAGE2 = " to insert you in his contact list?";

    /** List of pending buddy requests */
    private Vector pendingReq = new Vector();

    /** Current received request sender */
    private String currentReqSender;

    public AuthForm() {
        super(TITLE);
    }

    /** Add a request to the queue */    
    public synchronized void addRequest(String sender) {
        pendingReq.addElement(sender);
    }

    /** Check query queue and prepare next query stored in the queue */
    public synchronized boolean nextRequest() {
        boolean requestExists = false;

        // Requests are served newest first: the last sender queued is taken and removed.
        int lastIndex = pendingReq.size()-1;

        if (lastIndex >= 0) {
            currentReqSender = (String)pendingReq.elementAt(lastIndex);
            pendingReq.removeElementAt(lastIndex);

            setMessage(MESSAGE1 + currentReqSender + MESSAGE2);
            requestExists = true;
        }

        // On an empty queue this returns false and leaves the current sender and message as they
        // were.
        return requestExists;
    }

    /** Get the sender of the current request to manage */
    public synchronized String getRequestSender() {
        return currentReqSender;
    }
}
