/*
 * Backs the federation set element with the XMLBeans store. Each getter finds the first child
 * element of its name, and each addNew method appends a new empty child of that name. Both child
 * names are unqualified, unlike the namespaced root element of the document, and every access
 * first checks that this object is still attached to its document.
 */
package com.minetra.federationset.schema.impl;

import com.minetra.federationset.schema.FederationListType;
import com.minetra.federationset.schema.FederationSetType;
import com.minetra.federationset.schema.NestedFederationSetListType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Store-backed implementation of a federation set; every accessor locks the document monitor.
 */
public class FederationSetTypeImpl extends XmlComplexContentImpl implements FederationSetType
{
    public FederationSetTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * The empty namespace URI means these lists are matched only as elements in no namespace.
     */
    private static final QName FEDERATIONLIST$0 = new QName("", "federation-list");
    private static final QName NESTEDFEDERATIONSETLIST$2 = new QName("", "nested-federation-set-list");

    public FederationListType getFederationList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return (FederationListType)get_store().find_element_user(FEDERATIONLIST$0, 0);
        }
    }

    public FederationListType addNewFederationList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Appends without looking for an existing list, so a second call makes a second
            // federation-list element, and getFederationList still returns the first one.
            return (FederationListType)get_store().add_element_user(FEDERATIONLIST$0);
        }
    }

    public NestedFederationSetListType getNestedFederationSetList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return (NestedFederationSetListType)get_store().find_element_user(NESTEDFEDERATIONSETLIST$2, 0);
        }
    }

    public NestedFederationSetListType addNewNestedFederationSetList()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return (NestedFederationSetListType)get_store().add_element_user(NESTEDFEDERATIONSETLIST$2);
        }
    }
}
