/*
 * Maps a bootstrap replicator element onto the shared element base, with its id kept as an
 * unqualified string attribute.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.ReplicatorType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

public class ReplicatorTypeImpl extends BootstrapElementImpl implements ReplicatorType
{
    public ReplicatorTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName ID$0 = new QName("", "id");

    /**
     * Returns null when the id attribute is absent.
     */
    public String getId() { return getString(ID$0); }
    public void setId(String id) { setString(ID$0, id); }
}
