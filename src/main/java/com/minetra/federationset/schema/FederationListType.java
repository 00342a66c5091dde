package com.minetra.federationset.schema;

import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

import schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB.TypeSystemHolder;

/**
 * Schema-bound view of a list whose repeated child elements are federation entries, each read and
 * written as a Mapping.
 */
public interface FederationListType extends XmlObject
{
    public static final SchemaType type = (SchemaType) TypeSystemHolder.typeSystem.resolveHandle("federationlisttypeb048type");

    /**
     * Live view: reads and writes go straight to the underlying XML.
     */
    List<Mapping> getFederationList();
    Mapping addNewFederation();
}
