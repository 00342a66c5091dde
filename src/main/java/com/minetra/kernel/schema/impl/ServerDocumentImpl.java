/*
 * Typed view of a document whose root is a server element with an empty namespace, read and
 * created through the element and addElement lookups inherited from BootstrapElementImpl.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.ServerDocument;
import com.minetra.kernel.schema.ServerType;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

public class ServerDocumentImpl extends BootstrapElementImpl implements ServerDocument
{
    public ServerDocumentImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName SERVER$0 = new QName("", "server");

    public ServerType getServer()
    {
        return (ServerType)element(SERVER$0);
    }

    public ServerType addNewServer()
    {
        return (ServerType)addElement(SERVER$0);
    }
}
