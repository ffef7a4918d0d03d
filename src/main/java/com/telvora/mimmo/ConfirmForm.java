package com.telvora.mimmo;

import javax.microedition.lcdui.Form;

/** Confirmation dialog */
public class ConfirmForm extends Form
{
    /** Message to confirm */
    private String msg = null;

	/** Confirmation dialog */
	public ConfirmForm() {
		super("");
	}

	/** Confirmation dialog with a title */
	public ConfirmForm(String title) {
        super(title);
	}

    /** Confirmation dialog with a title and a question */
    public ConfirmForm(String title, String question) {
        super(title);
        msg = new String(question);
        append(msg);
    }

    /** Set message */
    public void setMessage(String question) {
		msg = new String(question);
		while (size() > 0) delete(0);
		// The form is emptied first, so only the latest question is ever shown.
		append(msg);
    }
}
