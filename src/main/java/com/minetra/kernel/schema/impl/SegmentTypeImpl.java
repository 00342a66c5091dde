/*
 * Maps a bootstrap segment element onto the shared element base: id and temp are attributes, and
 * the data files are its file child elements.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.SegmentType;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

public class SegmentTypeImpl extends BootstrapElementImpl implements SegmentType
{
    public SegmentTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName FILE$0 = new QName("", "file");
    private static final QName ID$2 = new QName("", "id");
    private static final QName TEMP$4 = new QName("", "temp");

    public String getId() { return getString(ID$2); }
    public void setId(String id) { setString(ID$2, id); }
    /**
     * An absent temp attribute reads as false.
     */
    public boolean getTemp() { return getBoolean(TEMP$4); }
    public void setTemp(boolean temp) { setBoolean(TEMP$4, temp); }
    /**
     * Returns a fresh list on each call, so new files go through addNewFile.
     */
    public List<FileType> getFileList() { return elements(FILE$0); }
    public FileType addNewFile() { return (FileType)addElement(FILE$0); }
}
