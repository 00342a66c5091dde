package com.minetra.kernel.schema.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Store-backed base of the bootstrap file's element types: reads and writes their attributes and
 * child elements, each access under the document monitor.
 */
abstract class BootstrapElementImpl extends XmlComplexContentImpl
{
    BootstrapElementImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * The attribute as a simple value, added when create is set and it is absent, else null.
     */
    private SimpleValue attribute(QName name, boolean create)
    {
        SimpleValue target = (SimpleValue)get_store().find_attribute_user(name);
        if (target == null && create)
        {
            target = (SimpleValue)get_store().add_attribute_user(name);
        }
        return target;
    }

    final String getString(QName name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = attribute(name, false);
            return target == null ? null : target.getStringValue();
        }
    }

    final void setString(QName name, String value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            attribute(name, true).setStringValue(value);
        }
    }

    /**
     * 0 when the attribute is absent.
     */
    final int getInt(QName name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = attribute(name, false);
            return target == null ? 0 : target.getIntValue();
        }
    }

    final void setInt(QName name, int value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            attribute(name, true).setIntValue(value);
        }
    }

    /**
     * false when the attribute is absent.
     */
    final boolean getBoolean(QName name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = attribute(name, false);
            return target == null ? false : target.getBooleanValue();
        }
    }

    final void setBoolean(QName name, boolean value)
    {
        synchronized (monitor())
        {
            check_orphaned();
            attribute(name, true).setBooleanValue(value);
        }
    }

    /**
     * The first child element of that name, or null.
     */
    final XmlObject element(QName name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            return (XmlObject)get_store().find_element_user(name, 0);
        }
    }

    /**
     * A snapshot of the child elements of that name, in document order.
     */
    final <T> List<T> elements(QName name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            List<T> targetList = new ArrayList<T>();
            get_store().find_all_element_users(name, targetList);
            return targetList;
        }
    }

    /**
     * Appends an empty child element of that name and returns it.
     */
    final XmlObject addElement(QName name)
    {
        synchronized (monitor())
        {
            check_orphaned();
            return (XmlObject)get_store().add_element_user(name);
        }
    }
}
