package com.minetra.federationset.schema;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlObject;

import schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB.TypeSystemHolder;

/**
 * Schema-bound view of one entry of a federation set: a name and the file that it maps to.
 */
public interface Mapping extends XmlObject
{
    public static final SchemaType type = (SchemaType) TypeSystemHolder.typeSystem.resolveHandle("mapping72cbtype");

    String getName();
    void setName(String name);
    String getFile();
    void setFile(String file);
}
