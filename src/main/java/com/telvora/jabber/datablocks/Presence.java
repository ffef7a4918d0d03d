/*
 * Wraps a Jabber data block whose tag name is "presence"; the no-argument constructor builds one
 * with a null parent block and null attributes.
 */
package com.telvora.jabber.datablocks;

import com.telvora.jabber.JabberDataBlock;

import java.util.Hashtable;

/**
 * Wrapper classes for Presence data block
 */
public class Presence extends JabberDataBlock
{
    public Presence() {
        this(null, null);
    }

    public Presence(JabberDataBlock block, Hashtable attributes) {
        super(block, attributes);
    }

    @Override
    public String getTagName() {
        return "presence";
    }
}
