package com.minetra.kernel.schema;


import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Schema-bound view of a data file: its path and its id.
 */
public interface FileType extends XmlObject
{
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(FileType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sMinetraBootstrap").resolveHandle("filetype64a2type");

    String getPath();
    void setPath(String path);
    int getId();
    void setId(int id);
}
