package com.minetra.federationset.schema;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

import schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB.TypeSystemHolder;

/**
 * Schema-bound view of a federation set: an optional list of federations and an optional list of
 * nested federation sets.
 */
public interface FederationSetType extends XmlObject
{
    public static final SchemaType type = (SchemaType) TypeSystemHolder.typeSystem.resolveHandle("federationsettype6e6atype");

    /**
     * The federation list, or null when the set has none.
     */
    FederationListType getFederationList();
    FederationListType addNewFederationList();
    /**
     * The nested federation set list, or null when the set has none.
     */
    NestedFederationSetListType getNestedFederationSetList();
    NestedFederationSetListType addNewNestedFederationSetList();
}
