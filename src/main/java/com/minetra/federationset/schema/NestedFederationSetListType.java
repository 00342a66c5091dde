/*
 * Declares the typed view of an XML element whose content is a repeated sequence of
 * nested-federation-set children, each exposed as a Mapping, together with a Factory that creates
 * or parses documents of that type. Each Factory method asks the context type loader to build or
 * read XML under the single SchemaType held in the type field, so the result can be cast to this
 * interface. Callers then read and edit the children through the indexed accessors or the live
 * List view, and the implementation class turns each call into an operation on the underlying XML
 * store.
 */
package com.minetra.federationset.schema;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.xml.stream.XMLInputStream;
import org.apache.xmlbeans.xml.stream.XMLStreamException;
import org.w3c.dom.Node;

import schemaorg_apache_xmlbeans.system.s7E85B84BADE51E1921F8372A47648BFB.TypeSystemHolder;

public interface NestedFederationSetListType extends XmlObject
{
    /**
     * Resolved once, when the interface is initialized, by looking up a handle in the compiled
     * type system; every Factory call passes this value so the loader knows which schema type to
     * build or bind the parsed root to.
     */
    public static final SchemaType type = (SchemaType) TypeSystemHolder.typeSystem.resolveHandle("nestedfederationsetlisttypee4aftype");

    /**
     * Returns a view backed by the element's children, so reads and writes through the list change
     * the XML itself rather than a copy.
     */
    List<Mapping> getNestedFederationSetList();
    /**
     * Returns a snapshot in document order; later edits to the XML do not resize or refresh this
     * array.
     */
    Mapping[] getNestedFederationSetArray();
    /**
     * Index i counts only nested-federation-set children, starting at zero.
     */
    Mapping getNestedFederationSetArray(int i);
    int sizeOfNestedFederationSetArray();
    /**
     * Replaces the whole sequence of children so that it matches the given array's contents.
     */
    void setNestedFederationSetArray(Mapping[] nestedFederationSetArray);
    void setNestedFederationSetArray(int i, Mapping nestedFederationSet);
    /**
     * Creates an empty child at position i, shifting later children one place right, and returns
     * it for the caller to fill.
     */
    Mapping insertNewNestedFederationSet(int i);
    /**
     * Appends an empty child after the last existing one and returns it.
     */
    Mapping addNewNestedFederationSet();
    void removeNestedFederationSet(int i);
    
    /**
     * Static entry points: newInstance builds an empty instance of this type and parse reads one
     * from a source; each overload without options passes null, so the loader uses its default
     * settings.
     */
    public static final class Factory
    {
        public static NestedFederationSetListType newInstance()
        {
          // The context type loader resolves schema types through the current thread's context
          // class loader, so the schema classes must be visible there.
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().newInstance(NestedFederationSetListType.type, null);
        }

        public static NestedFederationSetListType newInstance(XmlOptions options)
        {
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().newInstance(NestedFederationSetListType.type, options);
        }

        public static NestedFederationSetListType parse(String xmlAsString) throws XmlException{
          // Throws XmlException when the text cannot be parsed as XML; the type argument tells the
          // loader which schema type to bind the root to.
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(xmlAsString, NestedFederationSetListType.type, null);
        }

        public static NestedFederationSetListType parse(String xmlAsString, XmlOptions options) throws XmlException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(xmlAsString, NestedFederationSetListType.type, options);
        }

        /**
         * The File and URL overloads can also fail with IOException when the source cannot be
         * opened or read.
         */
        public static NestedFederationSetListType parse(File file) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(file, NestedFederationSetListType.type, null);
          }

        public static NestedFederationSetListType parse(File file, XmlOptions options) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(file, NestedFederationSetListType.type, options);
        }

        public static NestedFederationSetListType parse(URL u) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(u, NestedFederationSetListType.type, null);
        }

        public static NestedFederationSetListType parse(URL u, XmlOptions options) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(u, NestedFederationSetListType.type, options);
        }

        /**
         * A byte stream lets the parser work out the character encoding from the XML itself, while
         * the Reader overloads below take characters that are already decoded.
         */
        public static NestedFederationSetListType parse(InputStream is) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(is, NestedFederationSetListType.type, null);

        }

        public static NestedFederationSetListType parse(InputStream is, XmlOptions options) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(is, NestedFederationSetListType.type, options);
            }

        public static NestedFederationSetListType parse(Reader r) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(r, NestedFederationSetListType.type, null);
            }

        public static NestedFederationSetListType parse(Reader r, XmlOptions options) throws XmlException, IOException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(r, NestedFederationSetListType.type, options);
            }

        /**
         * The StAX and DOM overloads read from an existing reader or node instead of from raw text
         * or bytes.
         */
        public static NestedFederationSetListType parse(XMLStreamReader sr) throws XmlException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(sr, NestedFederationSetListType.type, null);
            }

        public static NestedFederationSetListType parse(XMLStreamReader sr, XmlOptions options) throws XmlException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(sr, NestedFederationSetListType.type, options);
            }

        public static NestedFederationSetListType parse(Node node) throws XmlException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(node, NestedFederationSetListType.type, null);
            }

        public static NestedFederationSetListType parse(Node node, XmlOptions options) throws XmlException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(node, NestedFederationSetListType.type, options);
            }

        /**
         * Same as the other parse overloads, but for the XMLBeans XMLInputStream API, whose stream
         * errors surface as XMLStreamException.
         */
        public static NestedFederationSetListType parse(XMLInputStream xis) throws XmlException, XMLStreamException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(xis, NestedFederationSetListType.type, null);
            }

        public static NestedFederationSetListType parse(XMLInputStream xis, XmlOptions options) throws XmlException, XMLStreamException{
          return (NestedFederationSetListType)XmlBeans.getContextTypeLoader().parse(xis, NestedFederationSetListType.type, options);
            }

        /**
         * Wraps the stream so that the events passing through it are checked against this schema
         * type as they are read.
         */
        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis)
            throws XmlException, XMLStreamException
        {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, NestedFederationSetListType.type, null);
        }

        public static XMLInputStream newValidatingXMLInputStream(XMLInputStream xis, XmlOptions options)
            throws XmlException, XMLStreamException
        {
          return XmlBeans.getContextTypeLoader().newValidatingXMLInputStream(xis, NestedFederationSetListType.type, options);
        }

        /**
         * Private so that Factory serves only as a holder of static methods and cannot be
         * instantiated.
         */
        private Factory() { }
    }
}
