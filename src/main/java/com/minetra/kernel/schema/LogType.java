package com.minetra.kernel.schema;


import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Schema-bound view of the transaction log's settings: its directory and whether old log files are kept.
 */
public interface LogType extends XmlObject
{
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(LogType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sMinetraBootstrap").resolveHandle("logtype098ctype");

    String getPath();
    void setPath(String path);
    boolean getKeepLogFiles();
    void setKeepLogFiles(boolean keepLogFiles);
}
