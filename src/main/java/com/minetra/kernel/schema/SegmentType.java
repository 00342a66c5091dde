package com.minetra.kernel.schema;

import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Schema-bound view of a segment of a database and its data files.
 */
public interface SegmentType extends XmlObject
{
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(SegmentType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sMinetraBootstrap").resolveHandle("segmenttype4e7dtype");

    String getId();
    void setId(String id);
    boolean getTemp();
    void setTemp(boolean temp);
    /**
     * A snapshot of the file elements, in document order.
     */
    List<FileType> getFileList();
    FileType addNewFile();
}
