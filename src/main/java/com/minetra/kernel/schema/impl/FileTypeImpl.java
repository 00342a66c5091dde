/*
 * Maps a bootstrap data file element onto the shared element base, with the path as a string
 * attribute and the id as an int attribute.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.FileType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

public class FileTypeImpl extends BootstrapElementImpl implements FileType
{
    public FileTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName PATH$0 = new QName("", "path");
    private static final QName ID$2 = new QName("", "id");

    public String getPath() { return getString(PATH$0); }
    public void setPath(String path) { setString(PATH$0, path); }
    /**
     * An absent id reads as 0, the same as an id of 0.
     */
    public int getId() { return getInt(ID$2); }
    public void setId(int id) { setInt(ID$2, id); }
}
