package com.minetra.federationset.schema;

import java.io.IOException;
import java.io.InputStream;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

import schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB.TypeSystemHolder;

/**
 * Schema-bound view of a federation set file: the document whose root element is federation-set.
 */
public interface FederationSetDocument extends XmlObject
{
    public static final SchemaType type = (SchemaType) TypeSystemHolder.typeSystem.resolveHandle("federationsetc1ffdoctype");

    /**
     * The root element, or null when the document has none yet.
     */
    FederationSetType getFederationSet();
    /**
     * Appends an empty root element and returns it for the caller to fill in.
     */
    FederationSetType addNewFederationSet();

    /**
     * Static entry points, through the context type loader like those of the other schema types.
     */
    public static final class Factory
    {
        public static FederationSetDocument newInstance()
        {
          return (FederationSetDocument)XmlBeans.getContextTypeLoader().newInstance(FederationSetDocument.type, null);
        }

        public static FederationSetDocument parse(InputStream is) throws XmlException, IOException{
          return (FederationSetDocument)XmlBeans.getContextTypeLoader().parse(is, FederationSetDocument.type, null);
        }

        private Factory() { }
    }
}
