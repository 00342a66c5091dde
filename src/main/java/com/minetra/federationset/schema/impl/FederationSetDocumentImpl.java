package com.minetra.federationset.schema.impl;

import com.minetra.federationset.schema.FederationSetDocument;
import com.minetra.federationset.schema.FederationSetType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Store-backed implementation of the federation set document; every accessor locks the document
 * monitor.
 */
public class FederationSetDocumentImpl extends XmlComplexContentImpl implements FederationSetDocument
{
    public FederationSetDocumentImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * The root element is the only one in the schema's target namespace.
     */
    private static final QName FEDERATIONSET$0 = new QName("http://www.minetra.com/federationset/11830", "federation-set");

    public FederationSetType getFederationSet()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return (FederationSetType)get_store().find_element_user(FEDERATIONSET$0, 0);
        }
    }

    public FederationSetType addNewFederationSet()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return (FederationSetType)get_store().add_element_user(FEDERATIONSET$0);
        }
    }
}
