/*
 * Turns Xerces XNI document events into a DOM tree inside a MinetraDocument. A stack of
 * StackElement entries tracks the open nodes: the document at the bottom, then elements and entity
 * references. Character data is buffered and flushed as a text node whenever a structural event
 * arrives. An optional LSParserFilter can reject an element at its start tag, after which its
 * subtree is skipped by depth counting; other nodes are filtered once attached. Pending validation
 * errors go to an XmlErrorCollector as nodes appear. startDocument must come first, because it
 * reads the config flags and pushes the document that every later lookup relies on.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.error.MinetraException;

import java.util.EmptyStackException;
import java.util.Hashtable;
import java.util.Stack;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLDocumentHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDocumentSource;
import org.apache.xerces.xs.AttributePSVI;
import org.apache.xerces.xs.ElementPSVI;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMError;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ls.LSParserFilter;

/**
 * DOM tree builder
 *
 */
public class DomBuilder implements XMLDocumentHandler {

    /**
     * Open nodes during the parse. New children attach to the nearest entry that is already in the
     * tree, which is not always the top entry.
     */
    private final Stack<StackElement> elementStack;
    private final DOMImplementation domImplementation;

    /**
     * Source of features, parameters and the node filter. Some features are cached by
     * readConfigFlags, while others (comments, entities, cdata-sections, disallow-doctype) are
     * read live at each event.
     */
    private final DomParser config;
    private MinetraDocument document;
    private XMLLocator locator;
    /**
     * Optional; when null, every notify method and deliverPendingErrors does nothing.
     */
    private XmlErrorCollector errorHandler;
    /**
     * Optional; receives each completed entity reference popped in endGeneralEntity.
     */
    private DtdSchemaBuilder dtdHandler;
    private String doctypeSystemId;
	private String doctypePublicId;

    /**
     * Non-null while a filter-rejected element's subtree is being skipped; isSkipping tests only
     * this field.
     */
    private Element rejectedElement = null;
    /**
     * Counts start tags nested inside the rejected element so the matching end tag can be found.
     * Example: reject <a>, then see <b/> and </a>. <b> raises the count to 1, </b> lowers it to 0,
     * and </a> sees 0 and clears rejectedElement.
     */
    private int skipDepth = 0;
    /**
     * Set true by doctypeDecl and reset to false by every isSkipping call, so it stays true only
     * until the next event that checks skipping.
     */
    private boolean insideDtd;

    /**
     * Pending character data; only the first textLength chars are meaningful.
     */
    private char[] textBuffer;
    private int textLength;
    /**
     * Stays true until characters() appends; text added only through ignorableWhitespace leaves it
     * true. flushText passes it to setWhitespaceSignificant.
     */
    private boolean allWhitespace;
    /**
     * Set only when cdata-sections is on; while true, flushText emits the buffer through
     * createCharText and skips the whitespace test.
     */
    private boolean inCdata;

    private boolean namespaceDeclarations;
    private boolean namespaces;
    private boolean psviEnabled;
    private boolean validate;
    private boolean validateOnly;
    private boolean elementContentWhitespace;

    /**
     * Latches true on the first startElement that carries augmentations and is never reset.
     * shouldFlushText uses it to decide about whitespace-only text.
     */
    private boolean hasAugmentations = false;

    public DomBuilder(DOMImplementation domImplementation, DomParser config) {
        // Initial capacity; appendText grows it on demand.
        textBuffer = new char[16];
        textLength = 0;
        allWhitespace = true;
        inCdata = false;
        this.config = config;
        elementStack = new Stack<StackElement>();
        this.domImplementation = domImplementation;
        errorHandler = null;
        dtdHandler = null;
        document = null;
        locator = null;
    }

    private void readConfigFlags() {
        namespaceDeclarations = config.getFeature("namespace-declarations");
        namespaces = config.getFeature("namespaces");
        psviEnabled = config.getFeature("minetra-psvi");
        // validate is true if either feature is set, while validateOnly reflects only the plain
        // "validate" feature.
        validate = config.getFeature("validate") | config.getFeature("validate-if-schema");
        validateOnly = config.getFeature("validate");
        elementContentWhitespace = config.getFeature("element-content-whitespace");
    }

    /**
     * Names of the five predefined XML entities; the entity handlers consult only its keys, so no
     * entity reference node is built for these names.
     */
    private static Hashtable<String, String> entities = createEntityTable();

    private static Hashtable<String, String> createEntityTable() {
        Hashtable<String, String> entities = new Hashtable();
        entities.put("amp", "&");
        entities.put("quot", "\"");
        entities.put("apos", "'");
        entities.put("lt", "<");
        entities.put("gt", ">");
        return entities;
    }

// ==========================
// ======= DOM BUILDING =====
// ==========================

    public void startDocument(XMLLocator locator, String encoding,
                              NamespaceContext namespaceContext, Augmentations augs) throws XNIException {
        // Flags are re-read at each document start, so feature changes between parses take effect.
        readConfigFlags();
        //If a document already exists, we don't create a new document,
        //the parsed items are appended to the existing document
        try {
            // A document supplied through setDocument is reused, and parsed nodes are appended to
            // it.
            if (document == null) { //document can be set before parse with setDocument()
                document = (MinetraDocument) domImplementation.createDocument(null, null, null);
                // PSVI is enabled on the new document only when namespace processing is also on.
                if (psviEnabled && namespaces) {
                    DomConfig r = document.getDomConfigInternal();
                    r.setParameter("minetra-psvi", Autobox.valueOf(true));
                }
            }
            this.locator = locator;
            // The document becomes the bottom stack entry; currentNode lookups rely on it being
            // there.
            pushNode(document);
            document.setInputEncoding(encoding);
        } catch (Exception e) {
            // Any failure is rethrown as an XniWrappedException carrying the locator's line and
            // column.
            throwError(e.getMessage(), getLocator(), e);
        }
    }

    public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) throws XNIException {
        document.setXmlVersion(version);
        document.setXmlEncoding(encoding);
        // Only the exact string "yes" gives true; null or "no" gives false.
        document.setXmlStandalone("yes".equals(standalone));
    }

    public void doctypeDecl(String rootElement, String publicId,
                            String systemId, Augmentations augs) throws XNIException {
        // The doctype is reported as a fatal error to the user's handler, but processing still
        // continues below and the doctype node is still added.
        if (config.getFeature("disallow-doctype")) {
            //Report the doctype to the user's error handler
            DOMErrorHandler userHandler = (DOMErrorHandler) config.getParameter("error-handler");
            if (userHandler != null) {
                DOMErrorImpl error = new DOMErrorImpl(
                    DOMError.SEVERITY_FATAL_ERROR,
                    "Doctype encountered while 'disallow-doctype' set",
                    null,
                    null,
                    null,
                    new DomLocatorImpl(currentNode(false)));
                error.setType("doctype-not-allowed");
                userHandler.handleError(error);
            }
        }
        doctypePublicId = publicId;
        doctypeSystemId = systemId;
        DomNode parent = currentNode(false);
        // A doctype met while an element or entity reference is open raises an error here.
        if (!(parent instanceof MinetraDocument)) {
            throwError("Document type not a child of document", getLocator(), null);
        }
        MinetraDocument doc = (MinetraDocument) parent;
        DocumentTypeImpl docType = doc.createDocTypeWithIds(rootElement, publicId, systemId);
        doc.addChild(docType, false);
        setInsideDtd(true);
    }

    public void comment(XMLString text, Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        // With comments off, the comment is dropped without flushing, so text on both sides of it
        // merges into one text node.
        if (config.getFeature("comments")) {
            String txt = new String(text.ch, text.offset, text.length);
            try {
                // Pending text is flushed first so that it precedes the comment in document order.
                flushText();
                DomNode parent = currentNode(true);
                CommentNode comment = document.createCommentNode(txt);
                parent.addChild(comment, false);
                applyNodeFilter(comment);
            } catch (Exception e) {
                throwError(e.getMessage(), getLocator(), e);
            }
        }
    }

    public void processingInstruction(String target, XMLString data,
                                      Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        try {
            flushText();
            DomNode parent = currentNode(true);
            // The PI data is taken whole through XMLString.toString().
            ProcessingInstructionNode pi = document.newProcessingInstruction(target, data.toString());
            parent.addChild(pi, false);
            applyNodeFilter(pi);
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }
    }

    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
        if (augs != null) {
            hasAugmentations = true;
        }

        // Inside a rejected subtree only the nesting depth is tracked.
        if (isSkipping()) {
            skipDepth++;
            return;
        }
        try {

            // Text read before this start tag becomes a child of the parent, not of the new
            // element.
            flushText();
            DomNode parent = currentNode(true);

            //Disable psvi when validating delivers no augmentations
            if (psviEnabled && augs == null && validateOnly) {
                // PSVI is switched off for the rest of the parse, both locally and in the
                // document's config.
                psviEnabled = false;
                DomConfig r = document.getDomConfigInternal();
                r.setParameter("minetra-psvi", Autobox.valueOf(false));
            }

            ElementImpl elem = createElement(element.uri, element.rawname);
            addAttributes(attributes, elem);
            // apply the filter
            short acceptCode = LSParserFilter.FILTER_ACCEPT;

            LSParserFilter nodeFilter = config.getFilter();
            // The filter is never consulted for the document element, whose parent is the
            // Document.
            if( nodeFilter != null && !(parent instanceof Document) ) {
                acceptCode = nodeFilter.startElement(elem);
            }

            // attach the element
            if( acceptCode == LSParserFilter.FILTER_ACCEPT ) {
                // The document element is not attached yet; endElement adds it to the document
                // once its content is built.
                if( !(parent instanceof Document )) {
                    parent.addChild(elem, false);
                }

                // Errors pending for this element are delivered now that it exists.
                notifyNode(elem, false);
            }

            // Non-reject codes such as FILTER_SKIP still push the element so its children are
            // processed. A skipped element is never attached, so findStackElement(true) passes
            // over it and its children land on the nearest attached ancestor.
            if( acceptCode != LSParserFilter.FILTER_REJECT) {
                boolean elementContentOnly = false;
                if (augs != null) {
                    ElementPSVI elemPSVI =
                        (ElementPSVI) augs.getItem("ELEMENT_PSVI");
                    if (elemPSVI != null) {
                        XSTypeDefinition type = elemPSVI.getTypeDefinition();
                        // Element-only content lets shouldFlushText drop whitespace-only text
                        // inside this element.
                        if (type instanceof XSComplexTypeDefinition && ((XSComplexTypeDefinition) type).getContentType() == XSComplexTypeDefinition.CONTENTTYPE_ELEMENT) {
                            elementContentOnly = true;
                        }
                    }
                }
                elementStack.push(new StackElement(elem, elementContentOnly));
            }
            else {
                //skip the subtree of the rejected element
                rejectedElement = elem;
            }
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }
    }

    /**
     * Treated as a start tag immediately followed by an end tag, so filtering and skipping behave
     * as for <a></a>.
     */
    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
        startElement(element, attributes, augs);
        endElement(element, augs);
    }

    /**
     * Returns true for names starting with "%"; those are ignored by both entity handlers.
     */
    private boolean isParameterEntity(String name) {
        if (name.equals("[dtd]")) { //[dtd] is not expected here
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "XYZ never expected [dtd] here anymore (17/01)");
        }
        return name.equals("[dtd]") || name.startsWith("%");
    }

    public void startGeneralEntity(String name, XMLResourceIdentifier identifier,
                                   String encoding, Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        // Only general entities other than the predefined ones get a node, and only with the
        // entities feature on.
        if (!isParameterEntity(name)) {
            if (config.getFeature("entities")) {
                try {
                    //predefined entity is not supported as a child of the DOM tree
                    //they will be replaced on the fly
                    if (!entities.containsKey(name)) {
                        flushText();
                        EntityReferenceImpl er = document.newEntityRefWithContent(name, false);
                        DomNode parent = currentNode(true);
                        parent.addChild(er, false);
                        // Pushed after attaching, so the entity's expanded content is built as its
                        // children until endGeneralEntity pops it.
                        pushNode(er);
                    }
                } catch (Exception e) {
                    throwError(e.getMessage(), getLocator(), e);
                }
            }
        }
    }

    /**
     * Text declarations of external entities have no effect on the tree.
     */
    public void textDecl(String version, String encoding, Augmentations augs) throws XNIException {
    }

    public void endGeneralEntity(String name, Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        EntityReferenceImpl result = null;
        if (!isParameterEntity(name)) {
            if (config.getFeature("entities")) {
                try {
                    //predefined entity is not supported as a child of the DOM tree
                    //they will be replaced on the fly
                    if (!entities.containsKey(name)) {
                        // The top of the stack must be the matching entity reference, whether or
                        // not it is attached.
                        DomNode er = currentNode(false);
                        if (er.getNodeType() != Node.ENTITY_REFERENCE_NODE) {
                            throwError("mismatch begin end ParsedEntity", getLocator(), null);
                        } else {
                            // Trailing text inside the entity is flushed while the reference is
                            // still on top, so it becomes the reference's last child.
                            flushText();
                            result = (EntityReferenceImpl) popNode();
                            ((EntityReferenceImpl) result).setComplete(true);
                            applyNodeFilter(result);
                        }
                    }
                } catch (Exception e) {
                    throwError(e.getMessage(), getLocator(), e);
                }
            }
        }
        // Resolution happens only when a reference was actually popped above.
        if ((result != null) && (dtdHandler != null)) {
            dtdHandler.resolveEntityReference(result);
        }
    }

    public void characters(XMLString text, Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        try {
            appendText(text.ch, text.offset, text.length);
            // Cleared after any characters() call, even one holding only spaces.
            allWhitespace = false;
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }
    }

    public void ignorableWhitespace(XMLString text, Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        try {
            // With element-content-whitespace off, ignorable whitespace is discarded and never
            // reaches the buffer.
            if (elementContentWhitespace) {
                appendText(text.ch, text.offset, text.length);
            }
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }
    }

    public void endElement(QName element, Augmentations augs) throws XNIException {
        DomNode node = null;
        if (isSkipping()) {
            // A depth of 0 means this end tag closes the rejected element itself, which ends
            // skipping.
            if (skipDepth == 0) {
                rejectedElement = null;
                return;
            }
            skipDepth--;
            return;
        }

        try {
            // Errors still pending for the closing element are delivered before its trailing text
            // is flushed.
            notifyParent();
            // Trailing text becomes the element's last child before the element is popped and
            // filtered.
            flushText();
            node = popNode();

            if( node instanceof Element ) {
                // allow the text nodes to be processed before the parent is passed
                // to the filter
                if( currentNode(false) instanceof Document ) {
                    // newly added element needs to be finalized
                    currentNode(false).addChild(node, true);
                }
                // The filter runs only after the element's whole subtree is built; for the
                // document element applyNodeFilter does nothing.
                applyNodeFilter(node);

            } else if (!(node instanceof Text)) {
                //Throw exception
                throwError("mismatch begin end "+new StringBuffer().append("Element ").append(node).toString(), getLocator(), null);
            }
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }

        // Schema information is applied after the element's content is complete.
        if (augs != null && node.getNodeType() == Node.ELEMENT_NODE) {
            ElementPSVI elemPSVI = (ElementPSVI) augs.getItem("ELEMENT_PSVI");
            if (elemPSVI != null) {
                if (psviEnabled) {
                    ((ElementImpl) node).applyPsvi(elemPSVI);
                }
                if (elemPSVI.getSchemaInformation() != null) {
                }
            }
        }
    }

    public void startCDATA(Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        try {
            // With cdata-sections off, CDATA content is buffered like ordinary text and merges
            // with its neighbours.
            if (config.getFeature("cdata-sections")) {
                // Text before the section is flushed so it stays a separate node.
                flushText();
                inCdata = true;
            }
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }
    }

    public void endCDATA(Augmentations augs) throws XNIException {
        if (isSkipping()) {
            return;
        }
        try {
            if (inCdata) {
                // The section's content is emitted as its own node.
                flushText();
                inCdata = false;
            } else if (config.getFeature("cdata-sections")) {
                throwError("mismatch begin end "+new StringBuffer().append("CDATA").toString(), getLocator(), null);
            }
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }
    }

    public void endDocument(Augmentations augs) throws XNIException {
        try {
            flushText();
            // errors reported after the root element ends (the DTD validator's IDREF check)
            notifyParent();
            // Pops the document pushed in startDocument.
            popNode();
        } catch (Exception e) {
            throwError(e.getMessage(), getLocator(), e);
        }
        // Reached only when no error was thrown above.
        document.getDomConfigInternal().setStrictChecking(false);
    }

    public void setDocumentSource(XMLDocumentSource source) {
    }

    public XMLDocumentSource getDocumentSource() {
        // The builder keeps no document source; setDocumentSource is a no-op.
        return null;
    }

// ==========================
// ======= HELPERS ==========
// ==========================

    public XMLLocator getLocator() {
        return locator;
    }

    /** Hands the errors still waiting for a node to the user's error handler, located at the node. */
    public void deliverPendingErrors(Node node) {
        if (errorHandler != null) {
            errorHandler.deliverPending(node, false);
        }
    }

    public void setErrorHandler(XmlErrorCollector errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setDtdHandler(DtdSchemaBuilder dtdHandler) {
        this.dtdHandler = dtdHandler;
    }

    public void setDocument(MinetraDocument document) {
        this.document = document;
    }

    public MinetraDocument getDocument() {
        return document;
    }

    public String getDoctypeSystemId() {
        return doctypeSystemId;
    }

    public void setDoctypePublicId(String doctypePublicId) {
        this.doctypePublicId = doctypePublicId;
    }

    public String getDoctypePublicId() {
        // When minetra-ignore-catalog is on, null is returned whatever public id was stored.
        if (!config.getFeature("minetra-ignore-catalog")) {
            return doctypePublicId;
        }
        return null;
    }

    public void setInsideDtd(boolean insideDtd) {
        this.insideDtd = insideDtd;
    }

    public boolean isInsideDtd() {
        return insideDtd;
    }

    private void notifyTextChanged() {
        if (errorHandler != null) {
            // Called after every text append: pending errors are delivered with no node and the
            // postponed flag set.
            errorHandler.deliverPending(null, true);
        }
    }

    private void notifyNode(Node node, boolean postponed) {
        if (errorHandler != null) {
            errorHandler.deliverPending(node, postponed);
        }
    }

    /**
     * Targets the top stack entry even if it is not attached; does nothing on an empty stack.
     */
    private void notifyParent() {
        if (errorHandler != null) {
            if (!elementStack.empty()) {
                errorHandler.deliverPending(currentNode(false), false);
            }
        }
    }

    private boolean isSkipping() {
        // Side effect: every event handler that checks skipping also clears insideDtd.
        insideDtd = false;
        return rejectedElement != null;
    }

    //create an element either with or without its namespace
    private ElementImpl createElement(String namespaceURI, String qName) {
        ElementImpl element;
        if(namespaces) {
            // An empty namespace URI is turned into null before the namespace-aware element is
            // created.
            namespaceURI = normalizeNamespace(namespaceURI);
            element = document.newElement(namespaceURI, qName, false, true);
        } else {
            element = document.newElement(null, qName, false, false);
        }

        return element;
    }

    private void addAttributes(XMLAttributes attrs, ElementImpl element) {
        // Each attribute takes its type from PSVI when a schema type is present, otherwise from
        // the parser's attribute type string.
        for (int i = 0; i < attrs.getLength(); i++) {
            String attributeName = attrs.getQName(i);
            boolean specified = attrs.isSpecified(i);
            String attValue = attrs.getValue(i);
            Attr attribute = null;
            //Apply psvi information to attribute
            AttributePSVI attrPSVI = null;
            if (attrs.getAugmentations(i) != null) {
                attrPSVI = (AttributePSVI) attrs.getAugmentations(i).getItem("ATTRIBUTE_PSVI");
            }
            int attrType;
            if (attrPSVI != null && attrPSVI.getTypeDefinition() != null) {
                XSTypeDefinition typeDef = attrPSVI.getTypeDefinition();
                String typeName = attrPSVI.getTypeDefinition().getName();
                if (!"http://www.w3.org/2001/XMLSchema".equals(typeDef.getNamespace())) {
                    // Types outside the XML Schema namespace are named through
                    // AttrNode.getTypeNameOf before being turned into a code.
                    typeName = AttrNode.getTypeNameOf(typeDef);
                }
                attrType = AttrImpl.getTypeCode(typeName);
                if (attrType == 15) {
                    attrType = 0;
                }
            } else {
                attrType = AttrImpl.getTypeCode(attrs.getType(i));
            }

            if (namespaces) {
                String parserURI = attrs.getURI(i);
                /* Note: the parser may give the empty namespace for declarations
                  * of the form 'xmlns:ns="namespace"'. If we pass on the empty
                  * namespace for attributes it will confuse people. */
                String attrURI = ((attributeName.equals("xmlns") || attributeName.startsWith("xmlns:")) && (parserURI == null || parserURI.equals("")))
                        ? "http://www.w3.org/2000/xmlns/"
                        : parserURI;
                //Attribute namespaceAware = true, namespaceDeclaration set for later check.
                attribute = document.newAttribute(normalizeNamespace(attrURI), attributeName, attValue, specified, attrType, true);
                // Namespace declarations are dropped unless namespace-declarations is on. A
                // dropped attribute still has its validity recorded and its PSVI applied below.
                if (namespaceDeclarations || !isNamespaceDeclaration(attribute)) {
                    element.appendAttribute(attribute, true);
                }
            } else {
                // Without namespace processing every attribute is kept, xmlns ones included.
                attribute = document.newAttribute(null, attributeName, attValue, specified, attrType, false);
                element.appendAttribute(attribute, true);
            }
            if (attrPSVI != null) {
                if (attrPSVI.getValidity() == ElementPSVI.VALIDITY_INVALID && errorHandler != null) {
                    //Add errorInfo for the invalid attribute to the error collector.
                    // attribute.getNodeName() instead of localName because namespaces=false
                    errorHandler.addErrorInfo(new ErrorAttributeInfo(attribute.getLocalName()!=null?null:attribute.getNodeName(), attribute.getLocalName(), attribute.getNamespaceURI(), true));
                }
                if (psviEnabled) {
                    ((AttrImpl) attribute).applyPsvi(attrPSVI);
                }
            }
        }
    }

    /**
     * True when the attribute is in the xmlns namespace or has the prefix "xmlns". A plain "xmlns"
     * attribute qualifies because addAttributes gives it that namespace.
     */
    public static boolean isNamespaceDeclaration(Attr attribute) {
        return ("http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI()) ||
                "xmlns".equals(attribute.getPrefix()));
    }

    /**
     * Runs after a node is attached. Only FILTER_REJECT has an effect here: the node is removed
     * from its parent; any other code leaves it in place.
     */
    private void applyNodeFilter(DomNode node) {

        // only apply filter if it is available
        LSParserFilter nodeFilter = config.getFilter();
        if( nodeFilter != null ) {
            // apply filter
            boolean performFilter = true;
            // don't apply when the Element's parent is the Document
            // and the node is an Element. otherwise adding
            // a document element appears to clear out the existing
            // document element
            if( node.getParentInternal() instanceof Document &&
                node instanceof Element)
            {
                performFilter = false;
            }

            // only apply the filter for the specified object types
            if( !FilteredTraversal.isShowableType(node, nodeFilter.getWhatToShow()) ) {
                performFilter = false;
            }

            if( performFilter ) {
                short acceptCode = nodeFilter.acceptNode(node);

                if( acceptCode == LSParserFilter.FILTER_REJECT ) {
                    // remove the node
                    DomNode parentNode = node.getParentInternal();
                    if( parentNode != null && !parentNode.isReadOnly() ) {
                        // do not remove if the node was never part of the tree
                        parentNode.removeChild(node);
                    }
                }
            }
        }
    }

    /**
     * Decides whether buffered non-CDATA text becomes a node. Example: with validation off, no
     * augmentations and element-content-whitespace off, "\n  " between two elements is dropped,
     * but the same text right after an entity reference is kept.
     */
    private boolean shouldFlushText() {
        //Always add the text node when validating without augmentations
        //or when element content whitespace is kept
        if ((validate && !hasAugmentations) || elementContentWhitespace) {
            return true;
        } else {
            int i = 0;
            // Only space, LF, CR and tab count as whitespace here.
            while (i < textLength) { // length can't be 0 here (flushText)
                switch (textBuffer[i]) {
                    case ' ':
                    case 0x0A:
                    case 0x0D:
                    case 0x09:
                        i++;
                        break;
                    default:
                        return true;
                }
            }

            //Whitespace only: keep it next to entity references and in
            //elements that allow text content
            StackElement stackElement = findStackElement(true);
            DomNode parent = stackElement.node;
            if (parent.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                return true;
            }
            Node lastChild = parent.getLastChildInternal();
            if (lastChild != null) {
                if (lastChild.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
                    return true;
                }
            }
            // With schema augmentations, whitespace is kept in elements whose type is not
            // element-only.
            if (hasAugmentations && parent.getNodeType() == Node.ELEMENT_NODE && !stackElement.elementContentOnly) {
                return true;
            }
        }
        return false;
    }

    private void flushText() {
        TextNode newTextNode;
        // In CDATA mode text is always emitted, even when the buffer is empty.
        if (inCdata) {
            newTextNode = document.createCharText(textBuffer, textLength);
        } else {
            // Dropped or empty text is discarded by resetting the buffer state, and nothing is
            // attached.
            if (textLength == 0 || !shouldFlushText()) {
                textLength = 0;
                allWhitespace = true;
                return;
            }
            newTextNode = document.newTextNodeChars(textBuffer, textLength);
            newTextNode.setWhitespaceSignificant(allWhitespace);
        }
        // Buffer state is reset before attaching, so it is already clear even if addChild or the
        // filter throws.
        textLength = 0;
        allWhitespace = true;
        DomNode parent = currentNode(true);
        parent.addChild(newTextNode, false);
        // Errors pending for this text are handed to the new node with the postponed flag set.
        notifyNode(newTextNode, true);

        applyNodeFilter(newTextNode);
    }

    /**
     * Grows the buffer to the larger of double its capacity or the needed length. Example:
     * capacity 16, textLength 10, appending 30 chars gives newlen 40, and newsize is max(32, 40) =
     * 40. Only the used prefix is copied across.
     */
    private void appendText(char[] buf, int offset, int length) {
        int newlen = textLength + length;
        if (newlen > textBuffer.length) {
            // grow text buffer...
            int newsize = Math.max(textBuffer.length * 2, newlen);
            char[] newText = new char[newsize];
            System.arraycopy(textBuffer, 0, newText, 0, textLength);
            textBuffer = newText;
        }
        System.arraycopy(buf, offset, textBuffer, textLength, length);
        textLength = newlen;
        notifyTextChanged();
    }

    private void throwError(String error, XMLLocator locator, Exception exception) throws XNIException {
        if (error == null) {
            error = "No error message available";
        }
        if (locator != null) {
            throw new XniWrappedException(
                    new StringBuffer()
                    .append(error)
                    .append(", line: ")
                    .append(locator.getLineNumber())
                    .append(", column number: ")
                    .append(locator.getColumnNumber()).toString(),
                    exception);
        } else {
            throw new XniWrappedException(error, exception);
        }
    }

    /** Maps the empty namespace to null */
    private String normalizeNamespace(String nsURI) {
        // null and non-empty URIs are returned unchanged.
        if (nsURI != null) {
            if (nsURI.equals("")) {
                nsURI = null;
            }
        }
        return nsURI;
    }

    //helper classes
    /** Entry of the node stack */
    private static final class StackElement {
        /**
         * Entries from pushNode (the document and entity references) always have
         * elementContentOnly false; only startElement sets it from PSVI.
         */
        public final DomNode node;

        //Flag that is set if the element's schema type allows only element content
        public final boolean elementContentOnly;

        public StackElement(DomNode node, boolean elementContentOnly) {
            this.node = node;
            this.elementContentOnly = elementContentOnly;
        }
    }

    //find StackElement which is inside tree when onlyInTree is set to true, otherwise it returns the top
    private StackElement findStackElement(boolean onlyInTree) {
        if (onlyInTree) {
            for (int pos = elementStack.size() - 1; pos >= 0; --pos) {
                StackElement elem = elementStack.elementAt(pos);
                DomNode node = elem.node;
                if (node.getParentInternal() != null || node.getNodeType() == Node.DOCUMENT_NODE) {
                    return elem;
                } else if (node.getParentInternal() == null && pos > 0) {
                    // a node without parent directly below a document
                    // on the stack counts as inside the tree
                    if (elementStack.elementAt(pos - 1).node instanceof Document) {
                        // found the document
                        return elem;
                    }
                }
            }
            throw new EmptyStackException();
        } else {
            return elementStack.peek();
        }
    }

    private DomNode currentNode(boolean onlyInTree) {
        return findStackElement(onlyInTree).node;
    }

    private void pushNode(DomNode node) {
        elementStack.push(new StackElement(node, false));
    }

    /**
     * Throws EmptyStackException on an empty stack, so an extra end event fails here.
     */
    private DomNode popNode() {
        return elementStack.pop().node;
    }
}
