/*
 * Receives Xerces DTD events and records each declaration as an XML Schema style element in a
 * SchemaDocument for each subset. startDTD creates the internal subset. startExternalSubset
 * creates the external one unless excludeExternalSubset was called first, and currentSubset points
 * to whichever subset is being filled. Each declaration handler checks isEmitting, then appends a
 * child under currentParent, the schema root of the most recently created subset, and sets
 * namespaced attributes on it through addAttribute. Entity elements are also kept by name in one
 * of two maps, so that resolveEntityReference can later copy an entity reference's children into
 * the matching ext:entity element.
 */
package minetra;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.XMLDTDHandler;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLDTDSource;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class DtdSchemaBuilder implements XMLDTDHandler {
    // the builder connected to this handler
    private DomBuilder documentHandler;

    // schema stuff
    private SchemaDocument internalSubset = null;
    private SchemaDocument externalSubset = null;
    private SchemaDocument currentSubset = null; // "pointer" to either
                                                 // internal or external subset

    private Element currentParent = null;

    // the name of the entities that might be referenced by
    // the document
    private List<String> seenEntities = null;

    // flag to ignore the loading of an external subset
    private boolean includeExternal = true;

    // a set of internal/external entities which may be used later in copying
    private HashMap<String, Element> internalEntityElements;
    /**
     * Both entity maps go from an entity name to its ext:entity element and are not cleared when a
     * new subset starts. An entry is removed once its reference children have been copied in.
     */
    private HashMap<String, Element> externalEntityElements;

    // the store parsed entities property
    private boolean storeEntities = MinetraConfig.getBoolean("com.minetra.core.parser.storeEntities");

    /**
     * Keys have the form "element|attribute", and the list is replaced by createSubset, so
     * redeclarations are detected per subset only.
     */
    private ArrayList<String> declaredAttributes; // attribute redeclaration is
                                                  // not allowed
    private ArrayList<String> declaredNotations; // notation redeclaration is
                                                 // not allowed

    private ExtendedDOMImplementation domImplementation;

    /**
     * The duplicate-tracking lists built here are replaced again in createSubset, which startDTD
     * calls before any declaration arrives.
     */
    public DtdSchemaBuilder(ExtendedDOMImplementation domImplementation, DomBuilder documentHandler) {
        this.declaredAttributes = new ArrayList<String>();
        this.declaredNotations = new ArrayList<String>();
        this.domImplementation = domImplementation;
        this.documentHandler = documentHandler;
        this.internalEntityElements = new HashMap<String, Element>();
        this.externalEntityElements = new HashMap<String, Element>();
    }

    ////////////////////////////////////////////////////////////
    //
    // Xerces Handler Interface
    //
    ////////////////////////////////////////////////////////////
    public void startDTD(XMLLocator locator, Augmentations augs) throws XNIException {
        // Tells the document builder that DTD events are in progress; endDTD clears the flag
        // again.
        if (documentHandler != null) {
            documentHandler.setInsideDtd(true);
        }
        //
        // Here is the place to init the schema information
        //
        try {
            // With a document handler present, the internal subset is bound to the handler's
            // document. createSubset also points currentParent at the new schema root and resets
            // the duplicate tracking.
            this.internalSubset = createSubset(true);
            currentSubset = internalSubset;
        } catch (RuntimeException e) {
            throw (e);
        }
    }

    // parameter entity handling is ignored
    public void startParameterEntity(String name, XMLResourceIdentifier identifier, String encoding,
            Augmentations augs) throws XNIException {
    }

    public void textDecl(String version, String encoding, Augmentations augs) throws XNIException {
    }

    public void endParameterEntity(String name, Augmentations augs) throws XNIException {
    }

    // external subset stuff
    public void startExternalSubset(XMLResourceIdentifier identifier, Augmentations augs) throws XNIException {
        // When the external subset is excluded, currentSubset becomes null. isEmitting then
        // returns false, so every later declaration handler and comment adds nothing.
        if (this.includeExternal) {
            this.externalSubset = createSubset(false);
        }
        else {
            this.externalSubset = null;
        }
        currentSubset = this.externalSubset;
    }

    public void endExternalSubset(Augmentations augs) throws XNIException {
    }

    // conditional sections are ignored
    public void startConditional(short type, Augmentations augs) throws XNIException {
    }

    public void ignoredCharacters(XMLString text, Augmentations augs) throws XNIException {
    }

    public void endConditional(Augmentations augs) throws XNIException {
    }

    // other stuff
    public void endDTD(Augmentations augs) throws XNIException {
        try {
            if (documentHandler != null) {
                documentHandler.setInsideDtd(false);
            }
        } catch (RuntimeException e) {
            throw (e);
        }
    }

    public void setDTDSource(XMLDTDSource source) {
    }

    public XMLDTDSource getDTDSource() {
        return null;
    }

    /**
     * Takes effect only if called before startExternalSubset, because the decision is made there.
     */
    public void excludeExternalSubset() {
        this.includeExternal = false;
    }

    // These handler are schema "important". The contentType, PCDATA content,
    // and attribute type declarations are stored
    ////////////////////////////////////////////////////////////
    //
    // Common handlers
    //
    ////////////////////////////////////////////////////////////
    public void comment(XMLString text, Augmentations augs) throws XNIException {
        // Create a comment and add it to the annotation/appinfo section of the
        // current subset
        String textStr = new String(text.ch, text.offset, text.length);
        // The comment text goes into a text node inside annotation/appInfo, and only when a
        // document handler is attached.
        if (documentHandler != null && isEmitting()) {
            Element annotDecl = createChildElement("http://www.w3.org/2001/XMLSchema", "annotation");
            // appInfo is created directly from the subset rather than through createChildElement,
            // so it nests inside the annotation instead of being appended to the schema root.
            Element appInfo = this.currentSubset.createElementNS("http://www.w3.org/2001/XMLSchema", "appInfo");
            annotDecl.appendChild(appInfo);
            Text commentText = this.currentSubset.newTextNode(textStr);
            appInfo.appendChild(commentText);
        }
    }

    public void processingInstruction(String target, XMLString data, Augmentations augs) throws XNIException {
        // processing instruction are skipped
    }

    ////////////////////////////////////////////////////////////
    //
    // Internal subset handlers
    //
    ////////////////////////////////////////////////////////////
    public void elementDecl(String name, String contentModel, Augmentations augs) throws XNIException {
        //
        // Init all appropriate schema stuff for the schema document builder
        //
        if (isEmitting()) {
            try {
                Element element = createChildElement("http://www.w3.org/2001/XMLSchema", "element");
                addAttribute(element, "http://www.w3.org/2001/XMLSchema", "name", name);
                // rewrite every "#PCDATA" as "_PCDATA"
                int pcdataIndex = contentModel.indexOf("#PCDATA");
                while (pcdataIndex != -1) {
                    contentModel = contentModel.substring(0, pcdataIndex) + "_"
                            + contentModel.substring(pcdataIndex + 1);
                    pcdataIndex = contentModel.indexOf("#PCDATA");
                }
                // The rewritten model is lexed and parsed into an AST. A parse failure becomes an
                // XNIException whose message shows the rewritten model.
                ContentModelTokenStream lexer = new ContentModelTokenStream(contentModel);
                DtdContentParser parser = new DtdContentParser(lexer);
                try {
                    parser.contentspec();
                } catch (TokenStreamException ioE) {
                    throw new XNIException(ioE.getMessage(), ioE);
                } catch (RecognitionException e) {
                    throw new XNIException("Could not parse element declaration: " + "<!ELEMENT " + name + " "
                            + contentModel + ">");
                }

                AST asTree = parser.getAST();
                // Content model
                SchemaContentBuilder productionHandler = new SchemaContentBuilder(currentSubset, asTree);
                try {
                    productionHandler.buildDeclaration(element);
                } catch (Exception e) {
                    throw new XNIException("Could not parse element declaration: " + "<!ELEMENT " + name + " "
                            + contentModel + ">" + ", unexpected token: " + e.getMessage(), e);
                }
            } catch (RuntimeException e) {
                throw (e);
            }
        }
    }

    public void startAttlist(String elementName, Augmentations augs) throws XNIException {
    }

    public void attributeDecl(String elementName,
                              String attributeName,
                              String type,
                              String[] enumeration,
                              String defaultType,
                              XMLString defaultValue,
                              XMLString nonNormalizedDefaultValue,
                              Augmentations augs) throws XNIException {

        // For element "img" and attribute "src", the key is "img|src". Only the first declaration
        // of that pair in the current subset is recorded.
        String registeredName = elementName + "|" + attributeName;// used to
        // test for
        // redeclaration
        // of the same
        // attribute

        if (isEmitting() && !this.declaredAttributes.contains(registeredName)) {
            // this one is not declared yet

            boolean fixed = false;
            boolean required = false;

            // Only #REQUIRED and #FIXED set a flag; #IMPLIED or a null default type leaves both
            // false.
            if (defaultType != null) {
                if (defaultType.equals("#REQUIRED")) {
                    required = true;
                }
                if (defaultType.equals("#FIXED")) {
                    fixed = true;
                }
            }

            // An enumeration is represented as a simpleType child with
            // enumeration options; a notation type is written into the type

            String[] options = null;
            // Enumerated values are copied out and later written as enumeration children. Because
            // options is then non-null, no type attribute is written for this case.
            if (type.equals("ENUMERATION")) {
                options = new String[enumeration.length];
                for (int k = 0; k < enumeration.length; k++) {
                    options[k] = enumeration[k];
                }
                type = "CDATA";
            }
            else if (type.equals("NOTATION")) {
                // Notation lists are folded into the type text; for example, values {gif, png}
                // give "NOTATION (gif | png)".
                StringBuffer sb = new StringBuffer("NOTATION (");
                for (int k = 0; k < enumeration.length; k++) {
                    if (k > 0 && k < enumeration.length) {
                        sb.append(" | ");
                    }
                    sb.append(enumeration[k]);
                }
                sb.append(')');
                type = new String(sb);
            }

            try {
                Element attrDecl = createChildElement("http://www.w3.org/2001/XMLSchema", "attribute");
                // Attribute declarations all sit flat under the schema root, so ext:element
                // records which element owns the attribute.
                addAttribute(attrDecl, "http://www.x-hive.com/ns/2001/schema-extension", "ext:element", elementName);
                addAttribute(attrDecl, "http://www.w3.org/2001/XMLSchema", "name", attributeName);

                if (options == null) {
                    addAttribute(attrDecl, "http://www.w3.org/2001/XMLSchema", "type", type);
                }
                else {
                    // The enumerated case produces a simpleType with base ENUMERATION and one
                    // enumeration child for each allowed value, in declaration order.
                    Element simpleType = this.currentSubset.createElementNS("http://www.w3.org/2001/XMLSchema", "simpleType");
                    attrDecl.appendChild(simpleType);
                    addAttribute(simpleType, "http://www.w3.org/2001/XMLSchema", "base", "ENUMERATION");

                    // add the different options
                    for (int i = 0; i < options.length; i++) {
                        String option = options[i];
                        Element optionElt = this.currentSubset.createElementNS("http://www.w3.org/2001/XMLSchema", "enumeration");
                        simpleType.appendChild(optionElt);
                        addAttribute(optionElt, "http://www.w3.org/2001/XMLSchema", "value", option);
                    }
                }

                if (defaultValue != null) {
                    addAttribute(attrDecl, "http://www.w3.org/2001/XMLSchema", "value", defaultValue.toString());
                }
                // The use value is chosen by priority. #REQUIRED gives "required", #FIXED gives
                // "fixed" (its value is written above), and a default value alone gives "default";
                // otherwise the result is "optional".
                if (required) {
                    addAttribute(attrDecl, "http://www.w3.org/2001/XMLSchema", "use", "required");
                }
                else if (fixed) {
                    addAttribute(attrDecl, "http://www.w3.org/2001/XMLSchema", "use", "fixed");
                }
                else if (defaultValue != null) {
                    addAttribute(attrDecl, "http://www.w3.org/2001/XMLSchema", "use", "default");
                }
                else {
                    addAttribute(attrDecl, "http://www.w3.org/2001/XMLSchema", "use", "optional");
                }
            } catch (RuntimeException e) {
                throw (e);
            }
            // Recorded only after the element has been built, so a declaration that throws is not
            // marked as declared.
            this.declaredAttributes.add(registeredName);
        }
    }

    public void endAttlist(Augmentations augs) throws XNIException {
    }

    public void internalEntityDecl(String name, XMLString text, XMLString nonNormalizedText, Augmentations augs)
            throws XNIException {
        //
        // Creates a link from the entity name to the (extended) internal form
        // of represantation
        //
        if (isEmitting() && !name.startsWith("%")) { // filter out parameter
            // entities (names starting
            // with "%")
            if (!markEntitySeen(name)) {
                Element entity = createChildElement("http://www.x-hive.com/ns/2001/schema-extension", "ext:entity");
                addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:name", name);
                // registerEntity reads the ext:name attribute as its key, so the name must be set
                // before this call.
                registerEntity(entity);
                // The nonNormalizedText is skipped here
                addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:value", text.toString());
            }
        }
    }

    ////////////////////////////////////////////////////////////
    //
    // External subset handlers
    //
    ////////////////////////////////////////////////////////////
    public void externalEntityDecl(String name, XMLResourceIdentifier identifier, Augmentations augs)
            throws XNIException {
        if (isEmitting() && !name.startsWith("%")) {
            // entity definitions
            try {
                if (!markEntitySeen(name)) {
                    Element entity = createChildElement("http://www.x-hive.com/ns/2001/schema-extension", "ext:entity");
                    addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:name", name);
                    registerEntity(entity);
                    // Public and system identifiers are written only when present. The system
                    // attribute is guarded by the expanded system id but stores the literal system
                    // id as it appears in the DTD.
                    if (identifier.getPublicId() != null) {
                        addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:public", identifier.getPublicId());
                    }
                    if (identifier.getExpandedSystemId() != null) {
                        addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:system", identifier.getLiteralSystemId());
                    }
                }
            } catch (RuntimeException e) {
                throw (e);
            }
        }
    }

    public void unparsedEntityDecl(String name, XMLResourceIdentifier identifier, String notation, Augmentations augs)
            throws XNIException {
        // entity definitions
        if (isEmitting()) {
            try {
                // Unparsed entities share the seen-name list with the other entity handlers, so an
                // unparsed entity is dropped if a parsed entity of the same name was declared
                // earlier in this subset.
                if (!markEntitySeen(name)) {
                    Element entity = createChildElement("http://www.x-hive.com/ns/2001/schema-extension", "ext:entity");
                    addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:name", name);
                    registerEntity(entity);
                    if (identifier.getPublicId() != null) {
                        addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:public", identifier.getPublicId());
                    }
                    if (identifier.getExpandedSystemId() != null) {
                        addAttribute(entity, "http://www.x-hive.com/ns/2001/schema-extension", "ext:system", identifier.getLiteralSystemId());
                    }
                    // The notation is referenced by name through a child element; it is not
                    // checked against the declared notations.
                    if (notation != null) { // reference the notation by name
                        Element notationElem = this.currentSubset.createElementNS("http://www.x-hive.com/ns/2001/schema-extension", "ext:notation");
                        entity.appendChild(notationElem);
                        addAttribute(notationElem, "http://www.w3.org/2001/XMLSchema", "ref", notation);
                    }
                }
            } catch (RuntimeException e) {
                throw (e);
            }
        }
    }

    // Notations
    public void notationDecl(String name, XMLResourceIdentifier identifier, Augmentations augs) throws XNIException {
        // The name is recorded before the element is built, so a later redeclaration is skipped
        // even if building this one failed.
        if (isEmitting() && !this.declaredNotations.contains(name)) {
            this.declaredNotations.add(name);
            try {
                Element notation = createChildElement("http://www.w3.org/2001/XMLSchema", "notation");
                addAttribute(notation, "http://www.w3.org/2001/XMLSchema", "name", name);
                if (identifier.getPublicId() != null) {
                    addAttribute(notation, "http://www.w3.org/2001/XMLSchema", "public", identifier.getPublicId());
                }
                if (identifier.getExpandedSystemId() != null) {
                    addAttribute(notation, "http://www.w3.org/2001/XMLSchema", "system", identifier.getLiteralSystemId());
                }
            } catch (RuntimeException e) {
                throw (e);
            }
        }
    }

    /**
     * Return value indicating whether the DTD handler is emitting: always for
     * the internal subset, for the external subset only when it is included.
     */
    private boolean isEmitting() {
        return (this.currentSubset == this.internalSubset) || this.includeExternal;
    }

    ////////////////////////////////////////////////////////////
    //
    // Utility procedures
    //
    ////////////////////////////////////////////////////////////
    /**
     * Returns the internal subset, may return null
     */
    public SchemaDocument getInternalSubset() {
        return this.internalSubset;
    }

    /**
     * Returns the external subset, may return null
     */
    public SchemaDocument getExternalSubset() {
        return this.externalSubset;
    }

    /**
     * The internal subset with a handler is bound to the handler's document; any other subset gets
     * a fresh document from the catalog. Creating a subset moves currentParent to its root and
     * clears the seen-entity, attribute and notation tracking, but it leaves the two entity maps
     * intact.
     */
    private SchemaDocument createSubset(boolean isInternalSubset) {
        SchemaDocument subsetDoc;
        if (isInternalSubset && this.documentHandler != null) {
            subsetDoc = SchemaDocument.createForDocument(this.documentHandler.getDocument());
        }
        else {
            subsetDoc = domImplementation.getCatalog().createDocument();
        }
        this.currentParent = createSchemaRoot(subsetDoc);
        this.seenEntities = null;
        this.declaredAttributes = new ArrayList<String>();
        this.declaredNotations = new ArrayList<String>();
        return subsetDoc;
    }

    /**
     * Appends an xs schema root and declares both the ext prefix and the default XML Schema
     * namespace as explicit xmlns attributes. Because it is static, it needs only the target
     * document.
     */
    public static Element createSchemaRoot(Document schemaDoc) {
        Element schemaRoot = schemaDoc.createElementNS("http://www.w3.org/2001/XMLSchema", "schema");
        schemaDoc.appendChild(schemaRoot);
        // The extended schema namespace definition
        Attr nsAttr = schemaDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ext");
        nsAttr.setValue("http://www.x-hive.com/ns/2001/schema-extension");
        schemaRoot.setAttributeNodeNS(nsAttr);
        // The default schema namespace definition
        nsAttr = schemaDoc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
        nsAttr.setValue("http://www.w3.org/2001/XMLSchema");
        schemaRoot.setAttributeNodeNS(nsAttr);
        return schemaRoot;
    }

    /**
     * currentSubset acts as the attribute factory, so this must run only while a subset is active.
     * setAttributeNodeNS replaces any attribute with the same namespace and local name.
     */
    private Attr addAttribute(Element elt, String nameSpaceURI, String qualifiedName, String value) {
        Attr attribute = this.currentSubset.createAttributeNS(nameSpaceURI, qualifiedName);
        attribute.setValue(value);
        elt.setAttributeNodeNS(attribute);
        return attribute;
    }

    /**
     * Every declaration element is appended to currentParent, the subset's schema root, so
     * declarations end up as siblings in event order.
     */
    private Element createChildElement(String nameSpaceURI, String qualifiedName) {
        Element elt = this.currentSubset.createElementNS(nameSpaceURI, qualifiedName);
        currentParent.appendChild(elt);
        return elt;
    }

    /**
     * Gives a boolean that tells whether the entity has been used before
     */
    private boolean markEntitySeen(String entityName) {
        if (seenEntities == null) {
            this.seenEntities = new ArrayList<String>();
        }
        if (this.seenEntities.contains(entityName)) {
            return true;
        }
        else {
            this.seenEntities.add(entityName);
            return false;
        }
    }

    /**
     * The map is chosen by the active subset. The key is read back from the ext:name attribute by
     * its qualified name.
     */
    private void registerEntity(Element entity) {
        if (this.currentSubset == internalSubset) {
            this.internalEntityElements.put(entity.getAttribute("ext:name"), entity);
        }
        else {
            this.externalEntityElements.put(entity.getAttribute("ext:name"), entity);
        }
    }

    /**
     * Copying happens only when the storeEntities setting is on, the name is registered in either
     * map, and the reference has children. Both maps are tried because the name may be registered
     * in either subset or in both.
     */
    public void resolveEntityReference(EntityReference entref) {
        if (entref != null && this.storeEntities
                && (this.internalEntityElements.containsKey(entref.getNodeName()) || this.externalEntityElements
                        .containsKey(entref.getNodeName()))) {

            // Does the entity hold any information
            if (entref.hasChildNodes()) {
                copyEntityChildren(entref, this.internalEntityElements);
                copyEntityChildren(entref, this.externalEntityElements);
            }
        }
    }

    /**
     * The map entry is removed before copying, so only the first resolved reference of a name
     * fills its entity element; later references find no entry.
     */
    private void copyEntityChildren(EntityReference entref, HashMap<String, Element> undeterminedEntities) {

        if (undeterminedEntities.containsKey(entref.getNodeName())) {

            // Yes!, transform it to a form suitable for outputting
            Element entity = undeterminedEntities.get(entref.getNodeName());

            // Remove the entity from the table
            undeterminedEntities.remove(entref.getNodeName());

            // Add all children of the entity to the representation
            for (Node child = entref.getFirstChild(); child != null; child = child.getNextSibling()) {
                // Each child is imported into the schema element's own document through
                // importChild before being appended. The casts require that document and the
                // children to be the package's DOM types.
                MinetraDocument originalDocument = (MinetraDocument) entity.getOwnerDocument();
                DomNode clone = originalDocument.importChild((DomNode) child);
                entity.appendChild(clone);
            }
        }
    }
}
