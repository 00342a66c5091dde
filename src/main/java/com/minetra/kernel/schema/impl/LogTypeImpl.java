/*
 * Maps the bootstrap log element onto the shared element base, with the directory path as a string
 * attribute and keep-log-files as a boolean attribute.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.LogType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

public class LogTypeImpl extends BootstrapElementImpl implements LogType
{
    public LogTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName PATH$0 = new QName("", "path");
    private static final QName KEEPLOGFILES$2 = new QName("", "keep-log-files");

    public String getPath() { return getString(PATH$0); }
    public void setPath(String path) { setString(PATH$0, path); }
    /**
     * An absent keep-log-files attribute reads as false, the same as one set to false.
     */
    public boolean getKeepLogFiles() { return getBoolean(KEEPLOGFILES$2); }
    public void setKeepLogFiles(boolean keepLogFiles) { setBoolean(KEEPLOGFILES$2, keepLogFiles); }
}
