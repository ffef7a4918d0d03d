/*
 * Wraps a Jabber data block whose tag name is "iq", passing the parent block and attributes to the
 * base class.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

import java.util.Hashtable;

/**
 * Wrapper classes for Iq data block
 */
public class Iq extends JabberDataBlock
{
    public Iq(JabberDataBlock block, Hashtable attributes) {
        super(block, attributes);
    }

    @Override
    public String getTagName() {
        return "iq";
    }
}
