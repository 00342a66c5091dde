/*
 * Declares the typed view of a bootstrap file's document, with a Factory that either builds an
 * empty document or parses one from a file or a stream against the server document type.
 */
package com.minetra.kernel.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * Schema-bound view of a bootstrap file: the document whose root element is server.
 */
public interface ServerDocument extends XmlObject
{
    /**
     * Resolved from the named bootstrap type system through this interface's own class loader,
     * while Factory creates and parses through the context type loader.
     */
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(ServerDocument.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sMinetraBootstrap").resolveHandle("server38fcdoctype");

    ServerType getServer();
    ServerType addNewServer();

    /**
     * Static entry points, through the context type loader.
     */
    public static final class Factory
    {
        public static ServerDocument newInstance()
        {
          return (ServerDocument)XmlBeans.getContextTypeLoader().newInstance(ServerDocument.type, null);
        }

        /**
         * Both parse methods read the whole input as a server document; malformed XML fails with
         * XmlException, and a read failure fails with IOException.
         */
        public static ServerDocument parse(File file) throws XmlException, IOException{
          return (ServerDocument)XmlBeans.getContextTypeLoader().parse(file, ServerDocument.type, null);
        }

        public static ServerDocument parse(InputStream is) throws XmlException, IOException{
          return (ServerDocument)XmlBeans.getContextTypeLoader().parse(is, ServerDocument.type, null);
        }

        private Factory() { }
    }
}
