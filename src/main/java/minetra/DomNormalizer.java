package minetra;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.xerces.parsers.SAXParser;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Document.normalizeDocument() on a stored document, as its DOM configuration asks: text nodes
 * merged, CDATA sections made text ("cdata-sections" false), comments dropped ("comments" false),
 * entity references replaced by their content ("entities" false), and with "validate" (or
 * "validate-if-schema" when the document has a schema) the document checked against its DTD or
 * XML Schema, each problem going to the configuration's error handler.
 */
public class DomNormalizer {

    private MinetraCatalog catalog;

    private AbstractDomConfiguration config;

    public void initialize(MinetraCatalog catalog, AbstractDomConfiguration config) {
        this.catalog = catalog;
        this.config = config;
    }

    public void normalize(MinetraDocument document) {
        normalizeChildren(document);
        document.normalize();
        boolean validate = config.getFeature("validate");
        // the configuration's schema-location also names the schemas of the xsi attributes; a DTD
        // counts when stored or named by its system id
        DocumentType doctype = document.getDoctype();
        boolean hasSchema = document.getDoctypeDocument() != null || doctype != null && doctype.getSystemId() != null
            || config.getSchemaLocation() != null;
        if (validate || (config.getFeature("validate-if-schema") && hasSchema)) {
            validate(document);
        }
    }

    private void normalizeChildren(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            switch (child.getNodeType()) {
            case Node.CDATA_SECTION_NODE:
                if (!config.getFeature("cdata-sections")) {
                    parent.replaceChild(parent.getOwnerDocument().createTextNode(child.getNodeValue()), child);
                }
                break;
            case Node.COMMENT_NODE:
                if (!config.getFeature("comments")) {
                    parent.removeChild(child);
                }
                break;
            case Node.ENTITY_REFERENCE_NODE:
                if (!config.getFeature("entities")) {
                    Node first = null;
                    for (Node c = child.getFirstChild(); c != null; c = c.getNextSibling()) {
                        Node copy = c.cloneNode(true);
                        parent.insertBefore(copy, child);
                        if (first == null) {
                            first = copy;
                        }
                    }
                    parent.removeChild(child);
                    if (first != null) {
                        next = first;
                    }
                } else {
                    normalizeChildren(child);
                }
                break;
            case Node.ELEMENT_NODE:
                normalizeChildren(child);
                break;
            default:
                break;
            }
            child = next;
        }
    }

    /**
     * Checks the tree below root against the DTD or XML Schema of its document by parsing its
     * serialization with validation on; every error goes to the error handler.
     *
     * @return whether no error was found
     */
    public boolean validate(Node root) {
        final DOMErrorHandler handler = (DOMErrorHandler) config.getParameter("error-handler");
        final boolean[] valid = {true};
        StringWriter text = new StringWriter();
        try {
            // as an LSSerializer writes it: with the namespace declarations that the nodes need
            new DomSerializer(text, new DefaultSerializerConfig()).write(root);
        } catch (IOException e) {
            throw new MinetraDomException((short) 0, "cannot serialize the document for validation", e);
        }
        SAXParser parser = new SAXParser();
        try {
            parser.setFeature("http://xml.org/sax/features/validation", true);
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setFeature("http://apache.org/xml/features/validation/dynamic", !config.getFeature("validate"));
            if (catalog != null) {
                // the catalog's grammars only where schemas are stored, as the parser takes them
                // (MinetraXmlParser.configure): else a grammar read here hides its schema from the catalog
                if (config.getFeature("minetra-store-schema")) {
                    parser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", catalog.getGrammarPoolCache());
                }
                parser.setProperty("http://apache.org/xml/properties/internal/entity-resolver",
                                   new SchemaEntityResolver(handler, config, catalog));
                // the schema-location set on the document, as the parser takes its own
                // (MinetraXmlParser.parseSource); the xsi attributes are in the text already
                if (config.getSchemaNamespace() != null) {
                    String[] locations = SchemaLocations.resolveSchemaLocations(catalog, config.getSchemaNamespace(), null, config);
                    if (locations[0] != null) {
                        parser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", locations[0]);
                    }
                    if (locations[1] != null) {
                        parser.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", locations[1]);
                    }
                }
            }
        } catch (SAXException e) {
            throw new MinetraDomException((short) 0, "validation is not available", e);
        }
        parser.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
                report(handler, DOMError.SEVERITY_WARNING, e);
            }

            public void error(SAXParseException e) {
                valid[0] = false;
                report(handler, DOMError.SEVERITY_ERROR, e);
            }

            public void fatalError(SAXParseException e) {
                valid[0] = false;
                report(handler, DOMError.SEVERITY_FATAL_ERROR, e);
            }
        });
        InputSource source = new InputSource(new StringReader(text.toString()));
        try {
            parser.parse(source);
        } catch (SAXException e) {
            valid[0] = false;
        } catch (IOException e) {
            valid[0] = false;
            report(handler, DOMError.SEVERITY_FATAL_ERROR, new SAXParseException(e.getMessage(), null, e));
        }
        return valid[0];
    }

    private static void report(DOMErrorHandler handler, short severity, SAXParseException e) {
        if (handler != null) {
            handler.handleError(new DOMErrorImpl(severity, e.getMessage(), null, e, null,
                new DomLocatorImpl(e.getSystemId(), e.getLineNumber(), e.getColumnNumber())));
        }
    }
}
