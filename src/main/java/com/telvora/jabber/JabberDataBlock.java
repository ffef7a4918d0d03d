/*
 * Holds one XML element as a tree node, with a tag name, an attribute table, optional text and an
 * ordered list of child blocks. A block created with a parent appends itself to that parent, so
 * nested elements are built just by constructing them in order. toString walks the tree to write
 * the XML and calls getTagName for both tags. A subclass that overrides getTagName, as Message
 * does, is therefore written under that name even when no tag name was given.
 */
package com.telvora.jabber;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An XML element of the Jabber stream: tag name, attributes, text and child blocks
 */
public class JabberDataBlock
{
    private String tagName;
    private Hashtable attributes;
    private Vector childBlocks = null;
    private String text = null;

    public JabberDataBlock(JabberDataBlock parent, Hashtable attributes)
    {
        this(null, parent, attributes);
    }

    public JabberDataBlock(String tagName, JabberDataBlock parent, Hashtable attributes)
    {
        this.tagName = tagName;
        // The given table is kept, not copied, so later setAttribute calls change the caller's
        // table too. Hashtable rejects null values, so setAttribute needs a non-null value.
        this.attributes = (attributes != null) ? attributes : new Hashtable();
        if (parent != null)
            parent.addChild(this);
    }

    public String getTagName()
    {
        return tagName;
    }

    public String getAttribute(String name)
    {
        return (String)attributes.get(name);
    }

    public void setAttribute(String name, String value)
    {
        attributes.put(name, value);
    }

    /** Child blocks, null when there are none */
    public Vector getChildBlocks()
    {
        // The live vector is returned, so callers must check for null, and any edits to it change
        // this block.
        return childBlocks;
    }

    public void addChild(JabberDataBlock child)
    {
        if (childBlocks == null)
            childBlocks = new Vector();
        childBlocks.addElement(child);
    }

    /** First child block with the given tag name, or null */
    public JabberDataBlock getChildBlock(String name)
    {
        for (int i = 0; childBlocks != null && i < childBlocks.size(); i++)
        {
            JabberDataBlock child = (JabberDataBlock)childBlocks.elementAt(i);
            // The name must not be null. Only direct children are searched, and the first match in
            // insertion order wins.
            if (name.equals(child.getTagName()))
                return child;
        }
        return null;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    /** The block as XML */
    public String toString()
    {
        StringBuffer xml = new StringBuffer("<").append(getTagName());
        for (Enumeration e = attributes.keys(); e.hasMoreElements();)
        {
            String name = (String)e.nextElement();
            xml.append(' ').append(name).append("='");
            escape(xml, (String)attributes.get(name));
            xml.append('\'');
        }
        // With neither text nor children the element is self-closed, so a show block with no text
        // gives <show/>. Empty text still gives an open and a close tag.
        if (childBlocks == null && text == null)
            return xml.append("/>").toString();
        xml.append('>');
        // Text always comes before the children: text hi and a child b give <a>hi<b/></a>.
        if (text != null)
            escape(xml, text);
        for (int i = 0; childBlocks != null && i < childBlocks.size(); i++)
            xml.append(childBlocks.elementAt(i).toString());
        return xml.append("</").append(getTagName()).append('>').toString();
    }

    /**
     * Replaces the five XML special characters with entities. The single quote must be escaped
     * because toString quotes attribute values with it.
     */
    private static void escape(StringBuffer xml, String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '<')
                xml.append("&lt;");
            else if (c == '>')
                xml.append("&gt;");
            else if (c == '&')
                xml.append("&amp;");
            else if (c == '\'')
                xml.append("&apos;");
            else if (c == '"')
                xml.append("&quot;");
            else
                xml.append(c);
        }
    }
}
