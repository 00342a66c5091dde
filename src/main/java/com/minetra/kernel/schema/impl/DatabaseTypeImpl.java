/*
 * Maps a bootstrap database element onto the shared element base: the name is an unqualified
 * string attribute, and the segments are its segment child elements.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.SegmentType;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

public class DatabaseTypeImpl extends BootstrapElementImpl implements DatabaseType
{
    public DatabaseTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName SEGMENT$0 = new QName("", "segment");
    private static final QName NAME$2 = new QName("", "name");

    public String getName() { return getString(NAME$2); }
    public void setName(String name) { setString(NAME$2, name); }
    /**
     * Builds a new list on each call, so adding to that list changes nothing; new segments go
     * through addNewSegment.
     */
    public List<SegmentType> getSegmentList() { return elements(SEGMENT$0); }
    public SegmentType addNewSegment() { return (SegmentType)addElement(SEGMENT$0); }
}
