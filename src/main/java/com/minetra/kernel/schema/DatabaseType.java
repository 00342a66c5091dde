package com.minetra.kernel.schema;

import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Schema-bound view of a database of the federation and its segments.
 */
public interface DatabaseType extends XmlObject
{
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(DatabaseType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sMinetraBootstrap").resolveHandle("databasetype3c83type");

    String getName();
    void setName(String name);
    /**
     * A snapshot of the segment elements, in document order.
     */
    List<SegmentType> getSegmentList();
    SegmentType addNewSegment();
}
