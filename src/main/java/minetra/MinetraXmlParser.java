/*
 * Parses XML documents and standalone DTDs into MinetraDocument and SchemaDocument trees on one
 * reused Xerces XML11Configuration. A DomBuilder receives the document events, and when schema
 * storing is on a DtdSchemaBuilder receives the DTD events. Settings live in the shared DomParser:
 * parse maps option bits onto it, configure copies them onto the Xerces configuration and installs
 * a fresh error collector and entity resolver, and parseSource runs the parser and turns failures
 * into MinetraException after clearing partial results. parseDocument then attaches DTD subsets to
 * the doctype and catalog and records a schema type, while parseDtd parses a generated document
 * whose DOCTYPE points at the DTD. The inner entity resolver reaches this parser's state through
 * the static accessors.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.error.MinetraException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.parsers.XML11Configuration;
import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

public class MinetraXmlParser {
    private final ExtendedDOMImplementation domImplementation;

    private XMLDocumentParser parser;

    private XMLParserConfiguration configuration;

    private DomBuilder docHandler;

    private final DomParser parserConfig;

    /**
     * Caller-supplied target document; configure hands it to the DomBuilder, and clearDocument
     * strips the built document's children on failure only while this is set.
     */
    private MinetraDocument document;

    public MinetraXmlParser(ExtendedDOMImplementation domImplementation) {
        // The default DomParser settings object is built from the same DOM implementation the
        // parser uses.
        this(domImplementation, new DomParser(domImplementation));
    }

    public MinetraXmlParser(ExtendedDOMImplementation domImplementation, DomParser configuration) {
        this.document = null;
        this.domImplementation = domImplementation;
        this.parserConfig = configuration;
        // initParser has to run after parserConfig is assigned, because the DomBuilder it creates
        // is constructed with parserConfig.
        initParser();
    }

    public void setDocument(MinetraDocument document) {
        this.document = document;
    }

    /**
     * Bit 1 and bit 32 are inverted: setting them turns validation and entity handling off, while
     * bits 2, 4, 16 and 64 switch their parameter on. Example: options 6 (2|4) gives validate
     * true, namespaces true, element-content-whitespace true, ignore-catalog false, entities true,
     * psvi false.
     */
    public MinetraDocument parse(URL url, XMLInputSource xmlInputSource, int options) throws SAXException {
        this.parserConfig.setParameter("validate", Autobox.valueOf(!BitFlags.hasFlags(options, 1)));
        this.parserConfig.setParameter("namespaces", Autobox.valueOf(BitFlags.hasFlags(options, 2)));
        this.parserConfig.setParameter("element-content-whitespace", Autobox.valueOf(BitFlags.hasFlags(options, 4)));
        this.parserConfig.setParameter("minetra-ignore-catalog", Autobox.valueOf(BitFlags.hasFlags(options, 16)));
        this.parserConfig.setParameter("entities", Autobox.valueOf(!BitFlags.hasFlags(options, 32)));
        this.parserConfig.setParameter("minetra-psvi", Autobox.valueOf(BitFlags.hasFlags(options, 64)));
        // The parameters are set on the shared DomParser and not restored, so they also apply to
        // later parses, including direct parseDocument calls.
        return parseDocument(url, xmlInputSource);
    }

    public MinetraDocument parseDocument(URL url, XMLInputSource xmlInputSource) throws SAXException {
        // Opening and closing the stream first makes an unreachable URL fail with FILE_NOT_FOUND
        // before any parser state is configured.
        if (url != null) {
            try {
                InputStream is = url.openStream();
                is.close();
            } catch (IOException ioe) {
                throw new MinetraException(MinetraException.FILE_NOT_FOUND, ioe, url);
            }
        }
        boolean isDtdOnly = false;
        // With isDtdOnly false, configure installs the catalog's grammar pool cache when schemas
        // are stored and the external subset is not excluded.
        configure(isDtdOnly);
        parseSource(url, xmlInputSource, isDtdOnly);
        MinetraDocument doc = this.docHandler.getDocument();
        DocumentTypeImpl docType = null;
        // Subsets are extracted only when minetra-store-schema is on; the instanceof check guards
        // against a DTD handler of another type.
        if ((doc != null) && (this.parserConfig.getFlag("minetra-store-schema"))) {
            DtdSchemaBuilder dtdDoc = null;
            if ((this.configuration.getDTDHandler() instanceof DtdSchemaBuilder)) {
                dtdDoc = (DtdSchemaBuilder) this.configuration.getDTDHandler();
            }
            // extractSubsets returns the internal subset only when it is non-empty, and may
            // register the external subset in the catalog and generate a doctype public id.
            SchemaDocument internalSubset = extractSubsets(dtdDoc, this.docHandler, doc);
            docType = doc.getDoctypeNode();
            if (docType != null) {
                // The public id is read after extractSubsets because that call may have just
                // generated and stored it on the DomBuilder.
                docType.setPublicId(this.docHandler.getDoctypePublicId());
                if (internalSubset != null) {
                    docType.setSubsetNode(internalSubset);
                }
            }
        }
        // Copies this parser's settings onto the document's own DomConfig before schema-type is
        // recorded there.
        this.parserConfig.configure(doc.getDomConfigInternal());
        String schemaType = null;
        // The schema type starts null, becomes the XML DTD URI when a doctype exists, and the XML
        // Schema URI when any schema location is known, so XML Schema wins over DTD. Example: a
        // document with a doctype and a schema location attribute on its root ends with the XML
        // Schema URI.
        String[] schemaLocs = SchemaLocations.readSchemaLocationAttrs(doc.getRootElement());
        if (docType != null) {
            schemaType = "http://www.w3.org/TR/REC-xml";
        }
        if ((doc.getSchemaLocation() != null) || (schemaLocs[0] != null) || (schemaLocs[1] != null)) {
            schemaType = "http://www.w3.org/2001/XMLSchema";
        }
        DomConfig domConfig = doc.getDomConfigInternal();
        // Null is stored as schema-type when the document has neither a doctype nor any schema
        // location.
        domConfig.setParameter("schema-type", schemaType);
        return doc;
    }

    /**
     * Forces schema storing and validation on (left set afterwards), then parses a small generated
     * document whose DOCTYPE names the DTD, so the DtdSchemaBuilder captures it as the external
     * subset that is returned. Returns null when no document was built or the DTD handler is not a
     * DtdSchemaBuilder.
     */
    public SchemaDocument parseDtd(String url, XMLInputSource batch) throws SAXException {
        SchemaDocument dtdDoc = null;
        boolean isDtdOnly = true;
        this.parserConfig.setParameter("minetra-store-schema", Autobox.valueOf(true));
        this.parserConfig.setParameter("validate", Autobox.valueOf(true));
        configure(isDtdOnly);
        if (batch != null) {
            // The resolver must get the source here, because parseSource skips setSource when
            // isDtdOnly is true; findCatalogEntity hands this source back for the reserved public
            // id.
            MinetraXMLEntityResolver resolver = (MinetraXMLEntityResolver) this.configuration.getEntityResolver();
            resolver.setSource(batch);
        }
        // With no batch the DOCTYPE references the url by SYSTEM id; with a batch it uses the
        // reserved public id "minetra:schemaparse356" and an empty system id, e.g. url "a.dtd"
        // gives <!DOCTYPE FakeUniqueRoot356 SYSTEM "a.dtd"[...]> followed by an empty
        // FakeUniqueRoot356 element.
        StringBuffer fakeDoc = new StringBuffer();
        fakeDoc.append("<?xml version=\"1.0\"?>\n");
        fakeDoc.append("<!DOCTYPE FakeUniqueRoot356 ");
        if (batch == null) {
            fakeDoc.append("SYSTEM \"");
            fakeDoc.append(url);
            fakeDoc.append('"');
        } else {
            fakeDoc.append("PUBLIC \"");
            fakeDoc.append("minetra:schemaparse356");
            fakeDoc.append("\" \"\"");
        }
        fakeDoc.append("[\n");
        fakeDoc.append("<!ELEMENT FakeUniqueRoot356 EMPTY>\n");
        fakeDoc.append("]>\n");
        fakeDoc.append("<FakeUniqueRoot356></FakeUniqueRoot356>\n");
        // The generated source has no system id, and parseSource receives a null url, so any
        // schema-location base URI resolves against null.
        XMLInputSource source = new XMLInputSource(null, null, null, new StringReader(fakeDoc.toString()), null);
        parseSource(null, source, isDtdOnly);
        DomBuilder handler = (DomBuilder) this.configuration.getDocumentHandler();
        MinetraDocument doc = handler.getDocument();
        if (doc != null) {
            // No DTD builder is passed, so the internal subset is deleted explicitly below while
            // the external subset survives to be returned.
            clearDocument(handler, null);
            if ((this.configuration.getDTDHandler() instanceof DtdSchemaBuilder)) {
                DtdSchemaBuilder dtdHandler = (DtdSchemaBuilder) this.configuration.getDTDHandler();
                dtdDoc = dtdHandler.getExternalSubset();
                SchemaDocument intSubsetDoc = dtdHandler.getInternalSubset();
                if (intSubsetDoc != null) {
                    // The internal subset holds only the generated ELEMENT declaration for the
                    // root, so it is discarded.
                    intSubsetDoc.delete();
                }
            }
        }
        return dtdDoc;
    }

    private void initParser() {
        this.configuration = new XML11Configuration();
        // Registering namespace-prefixes as recognized lets configureFeatures set it, since Xerces
        // configurations reject features they do not recognize.
        this.configuration.addRecognizedFeatures(new String[] { "http://xml.org/sax/features/namespace-prefixes" });
        this.parser = new XMLDocumentParser(this.configuration);
        this.docHandler = new DomBuilder(this.domImplementation, this.parserConfig);
        this.configuration.setDocumentHandler(this.docHandler);
    }

    /**
     * Copies namespace and validation flags onto Xerces; when validation of either kind is on, XML
     * Schema validation is enabled unless schema-type is the XML DTD URI, and normalized values
     * are turned off only if datatype-normalization is off.
     */
    private void configureFeatures() {
        this.configuration.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
        this.configuration.setFeature("http://xml.org/sax/features/namespaces", this.parserConfig.getFlag("namespaces"));
        boolean validate = this.parserConfig.getFlag("validate");
        this.configuration.setFeature("http://xml.org/sax/features/validation", validate);
        boolean validateIfSchema = this.parserConfig.getFlag("validate-if-schema");
        this.configuration.setFeature("http://apache.org/xml/features/validation/dynamic", validateIfSchema);
        if ((validate) || (validateIfSchema)) {
            Object schemaType = this.parserConfig.getParameter("schema-type");
            if (!"http://www.w3.org/TR/REC-xml".equals(schemaType)) {
                this.configuration.setFeature("http://apache.org/xml/features/validation/schema", true);
                if (!this.parserConfig.getFlag("datatype-normalization")) {
                    this.configuration.setFeature("http://apache.org/xml/features/validation/schema/normalized-value", false);
                }
            }
        }
    }

    /**
     * Runs before every parse: each call installs a new XmlErrorCollector wrapping the user
     * error-handler, whose counts parseSource reads afterwards, and a new entity resolver starting
     * with no source and no delegate.
     */
    private void configure(boolean isDtdOnly) throws SAXException {
        configureFeatures();
        XmlErrorCollector errCollector = new XmlErrorCollector((DOMErrorHandler) this.parserConfig.getParameter("error-handler"));
        this.configuration.setErrorHandler(errCollector);
        this.docHandler.setErrorHandler(errCollector);
        MinetraXMLEntityResolver dtdEntityResolver = new MinetraXMLEntityResolver();
        this.configuration.setEntityResolver(dtdEntityResolver);
        if (this.document != null) {
            this.docHandler.setDocument(this.document);
        }
        // When schemas are stored, a new DtdSchemaBuilder is attached to both Xerces and the
        // DomBuilder so they share it for this parse.
        if (this.parserConfig.getFlag("minetra-store-schema")) {
            DtdSchemaBuilder dtdHandler = new DtdSchemaBuilder(this.domImplementation, this.docHandler);
            // Excluding the external subset takes precedence; otherwise only document parses, not
            // DTD-only parses, use the catalog's grammar pool cache.
            if (this.parserConfig.getFlag("minetra-store-schema-only-internal-subset")) {
                dtdHandler.excludeExternalSubset();
            } else if (!isDtdOnly) {
                this.configuration.setProperty("http://apache.org/xml/properties/internal/grammar-pool", getCatalog().getGrammarPoolCache());
            }
            this.configuration.setDTDHandler(dtdHandler);
            this.docHandler.setDtdHandler(dtdHandler);
        }
    }

    private MinetraCatalog getCatalog() {
        return this.domImplementation.getCatalog();
    }

    /**
     * Runs the Xerces parse and maps every failure to an exception after clearing what was built;
     * it returns normally only when the error-count check at the end passes.
     */
    private void parseSource(URL url, XMLInputSource batch, boolean isDtdOnly) throws SAXException {
        XmlErrorCollector errCollector = (XmlErrorCollector) this.configuration.getErrorHandler();
        DtdSchemaBuilder dtdHandler = null;
        if ((this.configuration.getDTDHandler() instanceof DtdSchemaBuilder)) {
            dtdHandler = (DtdSchemaBuilder) this.configuration.getDTDHandler();
        }
        String schemaLocation = this.parserConfig.getSchemaLocation();
        // A configured schema location is applied only when some validation is on, resolved
        // against the url or, without one, the batch system id; index 0 feeds the no-namespace
        // location and index 1 the namespaced one.
        if ((schemaLocation != null) && ((this.parserConfig.getFlag("validate")) || (this.parserConfig.getFlag("validate-if-schema")))) {
            String baseUri = null;
            if (url == null) {
                baseUri = batch.getSystemId();
            } else {
                baseUri = url.toString();
            }
            String[] resolvedLocation = SchemaLocations.resolveSchemaLocations(getCatalog(), schemaLocation, baseUri, this.parserConfig);
            if (resolvedLocation[0] != null) {
                this.configuration.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", resolvedLocation[0]);
            }
            if (resolvedLocation[1] != null) {
                this.configuration.setProperty("http://apache.org/xml/properties/schema/external-schemaLocation", resolvedLocation[1]);
            }
        }
        try {
            // With a url the given batch is replaced by a fresh source for the url string; without
            // one, a document parse gives the batch to the resolver so its base system id is used
            // for user resource resolution.
            if (url == null) {
                if (!isDtdOnly) {
                    MinetraXMLEntityResolver resolver = (MinetraXMLEntityResolver) this.configuration.getEntityResolver();
                    resolver.setSource(batch);
                }
            } else {
                batch = new XMLInputSource(null, url.toString(), null);
            }
            this.parser.parse(batch);
        } catch (IOException ioe) {
            MinetraDocument doc = this.docHandler.getDocument();
            if (doc != null) {
                clearDocument(this.docHandler, dtdHandler);
            }
            int errorCode = 900;
            if ((ioe instanceof FileNotFoundException)) {
                errorCode = 902;
            }
            throw new MinetraException(errorCode, ioe, "");
        } catch (XNIException xe) {
            MinetraDocument doc = this.docHandler.getDocument();
            if (doc != null) {
                this.docHandler.deliverPendingErrors(doc);
                clearDocument(this.docHandler, dtdHandler);
            }
            Exception caughtException = xe.getException();
            if (caughtException == null) {
                throw new SaxWrappedException(xe);
            }
            if ((caughtException instanceof RuntimeException)) {
                throw ((RuntimeException) caughtException);
            }
            throw new MinetraException(MinetraException.PARSE_ERROR, caughtException);
        }
        // Fatal errors always fail the parse, non-fatal errors only when validating, and either
        // only when no user error-handler is set. Example: validation on, 2 errors, 0 fatal, no
        // handler: the document is cleared and PARSE_ERROR carries the collected messages; with a
        // handler the same parse returns normally.
        if (((errCollector.getFatalErrorCount() > 0) || (((this.parserConfig.getFlag("validate")) || (this.parserConfig.getFlag("validate-if-schema"))) && (errCollector.getErrorCount() > 0))) && (this.parserConfig.getParameter("error-handler") == null)) {
            MinetraDocument doc = this.docHandler.getDocument();
            if (doc != null) {
                clearDocument(this.docHandler, dtdHandler);
            }
            throw new MinetraException(MinetraException.PARSE_ERROR, errCollector.getMessages());
        }
    }

    /**
     * An empty internal subset is deleted and reported as null, while an empty external subset is
     * only dropped. A non-empty external subset is added to the catalog only when the catalog has
     * no entry for the doctype public id; a missing public id is first generated and stored on the
     * DomBuilder.
     */
    private SchemaDocument extractSubsets(DtdSchemaBuilder dtdHandler, DomBuilder docHandler, MinetraDocument doc) throws SAXException {
        String publicId = docHandler.getDoctypePublicId();
        String systemId = docHandler.getDoctypeSystemId();
        SchemaDocument intSubsetDoc = dtdHandler.getInternalSubset();
        SchemaDocument extSubsetDoc = dtdHandler.getExternalSubset();
        if ((intSubsetDoc != null) && (intSubsetDoc.isEmpty())) {
            intSubsetDoc.delete();
            intSubsetDoc = null;
        }
        if ((extSubsetDoc != null) && (extSubsetDoc.isEmpty())) {
            extSubsetDoc = null;
        }
        MinetraCatalog catalog = getCatalog();
        if ((catalog.findEntry(publicId, true) == null) && (extSubsetDoc != null)) {
            if (publicId == null) {
                publicId = extSubsetDoc.ensurePublicId();
                docHandler.setDoctypePublicId(publicId);
            }
            catalog.appendChild(extSubsetDoc);
            extSubsetDoc.setPublicId(publicId);
            extSubsetDoc.setSystemId(systemId);
        }
        return intSubsetDoc;
    }

    /**
     * Children of the built document are removed only when a target document was supplied via
     * setDocument; the DTD builder's internal subset is always deleted when a builder is given.
     */
    private void clearDocument(DomBuilder domBuilder, DtdSchemaBuilder dtdBuilder) {
        if (domBuilder != null) {
            MinetraDocument doc = domBuilder.getDocument();
            if ((doc != null) && (this.document != null)) {
                while (doc.getFirstChildInternal() != null) {
                    doc.removeChild(doc.getFirstChildInternal());
                }
            }
        }
        if (dtdBuilder != null) {
            SchemaDocument intSubsetDoc = dtdBuilder.getInternalSubset();
            if (intSubsetDoc != null) {
                intSubsetDoc.delete();
            }
        }
    }

    /**
     * Resolves entities for one parse: XML Schema grammars go to a lazily created
     * SchemaEntityResolver, others to the user resource-resolver and then to the catalog.
     */
    private class MinetraXMLEntityResolver implements XMLEntityResolver {
        private XMLInputSource source;

        private XMLEntityResolver delegate;

        public MinetraXMLEntityResolver() {
            this.source = null;
            this.delegate = null;
        }

        public void setSource(XMLInputSource source) {
            this.source = source;
        }

        public XMLInputSource resolveEntity(XMLResourceIdentifier resourceId) throws XNIException, IOException {
            String publicId = resourceId.getPublicId();
            // With neither a public nor an expanded system id there is nothing to look up, and
            // returning null leaves resolution to Xerces.
            if ((publicId == null) && (resourceId.getExpandedSystemId() == null)) {
                return null;
            }
            XMLInputSource xis = null;
            // The SchemaEntityResolver is created once per resolver instance from the
            // error-handler and settings current at that moment.
            if (isSchemaGrammar(resourceId)) {
                if (this.delegate == null) {
                    this.delegate = new SchemaEntityResolver((DOMErrorHandler) MinetraXmlParser.getParserConfig(MinetraXmlParser.this).getParameter("error-handler"), MinetraXmlParser.getParserConfig(MinetraXmlParser.this));
                }
                return this.delegate.resolveEntity(resourceId);
            }
            String systemId = resourceId.getLiteralSystemId();
            LSResourceResolver minetraResourceResolver = (LSResourceResolver) MinetraXmlParser.getParserConfig(MinetraXmlParser.this).getParameter("resource-resolver");
            // The reserved public id used by parseDtd bypasses the user resolver so the catalog
            // step can return the stored source; the base URI prefers the stored source's base
            // system id over the resource's own.
            if ((minetraResourceResolver != null) && (!"minetra:schemaparse356".equals(publicId))) {
                String baseURI = this.source == null ? null : this.source.getBaseSystemId();
                if (baseURI == null) {
                    baseURI = resourceId.getBaseSystemId();
                }
                try {
                    // Any exception from the user resolver or the conversion is swallowed and
                    // leaves xis null, so the catalog lookup runs instead.
                    xis = DomInputSource.toXmlInputSource(minetraResourceResolver.resolveResource("http://www.w3.org/TR/REC-xml", resourceId.getNamespace(), publicId, systemId, baseURI));
                } catch (Exception e) {
                    xis = null;
                }
            }
            if (xis == null) {
                xis = findCatalogEntity(resourceId);
            }
            return xis;
        }

        /**
         * Unless ignore-catalog is set, the reserved public id yields the stored source, and
         * catalog entries are consulted only while the DomBuilder is inside the DTD. Returns null
         * whenever no entry supplied text.
         */
        private XMLInputSource findCatalogEntity(XMLResourceIdentifier resourceId) {
            String systemId = resourceId.getLiteralSystemId();
            if (!MinetraXmlParser.getParserConfig(MinetraXmlParser.this).getFlag("minetra-ignore-catalog")) {
                String publicId = resourceId.getPublicId();
                if ((publicId != null) && (publicId.equals("minetra:schemaparse356"))) {
                    return this.source;
                }
                XMLInputSource xis = null;
                // A found entry is serialized (toDtdString for a SchemaDocument, otherwise
                // toString) and parsed from a StringReader in place of the real entity.
                if (isSchemaStored()) {
                    Node entity = MinetraXmlParser.getCatalogOf(MinetraXmlParser.this).findEntry(publicId, true);
                    if (entity != null) {
                        String outputText = null;
                        if ((entity instanceof SchemaDocument)) {
                            outputText = ((SchemaDocument) entity).toDtdString();
                        } else {
                            outputText = entity.toString();
                        }
                        xis = new XMLInputSource(null, null, null, new StringReader(outputText), null);
                        try {
                            // Because the entry already comes from the catalog, the DTD handler
                            // stops capturing the external subset and the doctype public id is
                            // taken from the catalog entry.
                            Object dtdHandler = MinetraXmlParser.getConfiguration(MinetraXmlParser.this).getDTDHandler();
                            if ((dtdHandler instanceof DtdSchemaBuilder)) {
                                ((DtdSchemaBuilder) dtdHandler).excludeExternalSubset();
                                if ((entity instanceof SchemaDocument)) {
                                    MinetraXmlParser.getDocHandler(MinetraXmlParser.this).setDoctypePublicId(((SchemaDocument) entity).getPublicId());
                                }
                            }
                            return xis;
                        } catch (XNIException xe) {
                            throw new MinetraException(MinetraException.INTERNAL_ERROR, xe);
                        }
                    }
                }
            }
            checkUrlReachable(systemId);
            return null;
        }

        /**
         * True only for an XSDDescription whose grammar type is the XML Schema namespace URI.
         */
        private boolean isSchemaGrammar(XMLResourceIdentifier resourceId) {
            if (((resourceId instanceof XSDDescription)) && (((XSDDescription) resourceId).getGrammarType().equals("http://www.w3.org/2001/XMLSchema"))) {
                return true;
            }
            return false;
        }

        /**
         * Reports whether the DomBuilder is currently inside the DTD.
         */
        private boolean isSchemaStored() {
            return ((DomBuilder) MinetraXmlParser.getConfiguration(MinetraXmlParser.this).getDocumentHandler()).isInsideDtd();
        }

        private void checkUrlReachable(String url) {
            if ((url != null) && (!url.equals(""))) {
                try {
                    InputStream is = new URL(url).openStream();
                    is.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * These static accessors give the inner resolver class access to this parser's private state.
     */
    public static DomParser getParserConfig(MinetraXmlParser x0) {
        return x0.parserConfig;
    }

    public static MinetraCatalog getCatalogOf(MinetraXmlParser x0) {
        return x0.getCatalog();
    }

    public static XMLParserConfiguration getConfiguration(MinetraXmlParser x0) {
        return x0.configuration;
    }

    public static DomBuilder getDocHandler(MinetraXmlParser x0) {
        return x0.docHandler;
    }
}
