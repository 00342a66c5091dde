package com.minetra.kernel.schema;


import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Schema-bound view of a registered replicator, known by its id.
 */
public interface ReplicatorType extends XmlObject
{
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(ReplicatorType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sMinetraBootstrap").resolveHandle("replicatortype7d1ftype");

    String getId();
    void setId(String id);
}
