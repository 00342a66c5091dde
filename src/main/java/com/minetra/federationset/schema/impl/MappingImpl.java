/*
 * Keeps a federation set entry's name and file as unqualified attributes of its element. The four
 * public accessors share one private reader and one private writer, which work on the XMLBeans
 * store under the document monitor.
 */
package com.minetra.federationset.schema.impl;

import com.minetra.federationset.schema.Mapping;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Store-backed implementation of a mapping, whose name and file are attributes; every accessor
 * locks the document monitor.
 */
public class MappingImpl extends XmlComplexContentImpl implements Mapping
{
    public MappingImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName NAME$0 = new QName("", "name");
    private static final QName FILE$2 = new QName("", "file");

    public String getName()
    {
        return getAttribute(NAME$0);
    }

    public void setName(String name)
    {
        setAttribute(NAME$0, name);
    }

    public String getFile()
    {
        return getAttribute(FILE$2);
    }

    public void setFile(String file)
    {
        setAttribute(FILE$2, file);
    }

    /**
     * The attribute's value, or null when it is absent.
     */
    private String getAttribute(QName name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = (SimpleValue)get_store().find_attribute_user(name);
            // Yields null when the attribute is missing, so callers can tell an absent value from
            // a present one.
            return target == null ? null : target.getStringValue();
        }
    }

    private void setAttribute(QName name, String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = (SimpleValue)get_store().find_attribute_user(name);
            // Finds the existing attribute first and adds one only when it is absent, so a later
            // set overwrites the value in place.
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(name);
            }
            target.setStringValue(value);
        }
    }
}
