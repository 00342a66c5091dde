/*
 * Stores a DTD or XML Schema as a node tree whose root element's children are declarations, and
 * turns them back into DTD text, DOM notation and entity nodes, or an ASModel. A flag written by
 * setSchemaType decides which kind it is. An internal subset is linked to a DocumentTypeImpl and
 * reaches its external subset through it, so declaration lists put internal declarations first and
 * the external ones after them. Serialized text and element caches of external documents live in a
 * DtdCache pool of the owning library. Internal subsets use SessionDtdCache, where nodes are
 * reserved by create and deserializeFrom and removed again in delete.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraSchemaDocIf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.as.ASModel;

/**
 * Schema document that holds either a DTD or an XML Schema.
 */
public class SchemaDocument extends AbstractNode implements MinetraSchemaDocIf
{

    public SchemaDocument(PageHandle page, int ref)
    {
        super(page, ref);
    }

    // 1 marks a DTD, 2 an XML Schema
    public void setSchemaType(String val) {
        // val must not be null. Only the exact DTD string gives flag 1, and any other string, the
        // XML Schema namespace included, stores 2.
        boolean isFlag = val.equals(FLAG_XML);
        int schemaTy = isFlag ? 1 : 2;
        setSchemaTypeFlag(schemaTy);
    }

    public String getStoredSchemaType()
    {        
        // Any flag other than 1 reads back as the XML Schema namespace, so a flag never set to 1
        // also counts as a schema in isDtd.
        int val = getSchemaTypeFlag();
        if(val == 1)        
            return FLAG_XML;
        else                   
            return FLAG_SCHEMA;
    }

    private static final String FLAG_XML = "http://www.w3.org/TR/REC-xml";
    private static final String FLAG_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    public boolean isDtd()
    {
        int val = getSchemaTypeFlag();
        return (val == 1);
    }

    public String getRootTargetNamespace()
    {
        Element el = getRootElement();
        if (el != null)
        {
            String ns = el.getAttributeNS(null, "targetNamespace");
            // DOM's getAttributeNS returns an empty string for a missing attribute, so both a
            // missing and an empty targetNamespace come back as null.
            return ns.equals("") ? null : ns;
        }
        else
        {
            return null;
        }
    }

    public static SchemaDocument createForDocument(MinetraDocument document)
    {
        // Bit 8 of the document options makes the subset temporary, and create carries that bit
        // into the node's extra flags.
        boolean temp = (document.getOptions() & 8) != 0;
        SchemaDocument doctype = create(document.getChildSegment(), 0L, temp);
        // Marking the node internal clears its public and system ids before linkDocument runs, so
        // no cache pool is touched for the new subset.
        doctype.setInternal(true);
        doctype.linkDocument(document);
        return doctype;
    }

    public static SchemaDocument create(AbstractSegment segment, long oid, boolean temp)
    {
        // Flag 1 is always set, and 8 is added for a temporary node, giving 9.
        int extra = 1;
        if (temp)
        {
            extra  |= 8;
        }
        SchemaDocument doc = createNode(segment, temp, 2, 11, oid, extra, 1, true);
        // The node is reserved in SessionDtdCache as soon as it exists. deserializeFrom does the same
        // for loaded nodes.
        SessionDtdCache.reserve(doc);
        return doc;
    }

    private void linkDocument(MinetraDocument document)
    {
        LibraryImpl library = document.getLibrary();
        setLink(library);
        initNamebase(library, false);
        // Without a library the subset shares the owning document's namebase. The assertion
        // expects initNamebase to have left none in place.
        if (library == null)
        {
            assert getNamebase() == null;
            setNamebase(document.getNamebase());
        }
    }

    // ----------------------------------------------------------------
    // Name
    // ----------------------------------------------------------------

    public String getPublicId()
    {
        return MinetraCatalog.decodeId(getName());
    }

    public void setPublicId(String publicId)
    {
        publicId = MinetraCatalog.encodeId(publicId);
        setName(publicId);
        // External documents share cached serializations in their library's pool, so renaming one
        // drops that pool's contents. Internal subsets are not pooled.
        if (!isInternal())
        {
            DtdCache pool = getCachePool();
            pool.clear();
        }
    }

    @Override
    public String getSchemaId()
    {
        return MinetraCatalog.decodeId(getName());
    }

    @Override
    public void setSchemaId(String publicId)
    {
        publicId = MinetraCatalog.encodeId(publicId);
        setName(publicId);
    }    

    // ----------------------------------------------------------------
    // SystemId
    // ----------------------------------------------------------------    

    public String getSystemId()
    {
        return readSystemId();
    }

    public void setSystemId(String systemId)
    {
        storeSystemId(systemId);
    }

    // returns the last path segment of the system id
    public String getSystemIdFileName()
    {
        String systemId = getSystemId();
        if (systemId != null)
        {
            // Both slash and backslash separate segments and only the last token is kept, so
            // "dtds/sub\a.dtd" gives "a.dtd". A string made only of separators yields no token and
            // is returned unchanged, as is null.
            StringTokenizer tokens = new StringTokenizer(systemId, "/\\");
            while (tokens.hasMoreTokens())
            {
                systemId = tokens.nextToken();
            }
        }
        return systemId;
    }

    public String ensurePublicId() {
        if (getPublicId() == null) {
            // Internal subsets never get a public id assigned, so they can still return null. The
            // library must be an MinetraCatalog, or the cast throws.
            if (!isInternal()) {
                MinetraCatalog catalog = (MinetraCatalog)getLibrary();
                catalog.assignPublicId(this);
            }
        }
        return getPublicId();
    }

    // ----------------------------------------------------------------
    // Cleanup
    // ----------------------------------------------------------------   

    @Override
    public void delete()
    {
        // An internal subset is unhooked from its doctype on both sides before deletion, so the
        // doctype no longer points at the deleted node.
        if (isInternal())
        {
            DocumentTypeImpl doctype = getLinkedDoctype();
            if (doctype != null)
            {
                doctype.clearInternalSubset();
                setReference((DocumentTypeImpl) null);
            }
        }
        // The node is removed from the session cache before it is deleted, which balances the
        // reserve done in create and deserializeFrom.
        SessionDtdCache.remove(this);
        super.delete();
    }    

    // ----------------------------------------------------------------
    // Persistence
    // ----------------------------------------------------------------    

    public void setInternal(boolean internal)
    {        
        // The read-only flag is set first. That makes isInternal true before setPublicId runs,
        // so clearing the ids does not touch any cache pool.
        setInternalSubset(internal);
        if (internal) setPublicId(null);
        if (internal) setSystemId(null);
    }


    // ----------------------------------------------------------------
    // Normalize
    // ----------------------------------------------------------------

    public boolean isInternal()
    {
        return isInternalSubset();
    }

    public void setDocType(DocumentTypeImpl doctype)
    {
        setReference(doctype);
    }

    public DocumentTypeImpl getDocType()
    {        
        return getLinkedDoctype();
    }

    public SchemaDocument getExternalSubset()
    {
        // Only a linked doctype can name an external subset, so an unlinked document returns null.
        DocumentTypeImpl doctype = getLinkedDoctype();
        if (doctype != null)
        {
            return doctype.findExternalSubset();
        }
        else
        {
            return null;
        }
    }

    // ----------------------------------------------------------------
    // GetDeclarations
    // ----------------------------------------------------------------    

    public boolean isEmpty()
    {
        // A document without a root, or with a root that has no children, has no declarations.
        Element root = getRootElement();
        if (root == null)
        {
            return true;
        }
        else
        {
            Node firstElement = root.getFirstChild();
            return (firstElement == null);
        }
    }

    public Iterator<ElementImpl> getDeclarations(boolean internalOnly)
    {
        Vector<ElementImpl> decls = new Vector<ElementImpl>();
        SchemaDocument dt = this;
        // Declarations of this document come first. When it is internal and internalOnly is false,
        // those of the external subset follow, so a caller that keeps the first declaration of a
        // name lets the internal subset win.
        collectDeclarations(dt, decls, internalOnly);
        return decls.iterator();
    }

    private void collectDeclarations(SchemaDocument dt, Vector<ElementImpl> decls, boolean internalOnly)
    {
        // A root element is required here. Every child of the root must be an ElementImpl, or the
        // cast throws.
        ElementImpl d = (ElementImpl) dt.getRootElement().getFirstChildNode();
        while (d != null)
        {
            decls.addElement(d);
            d = (ElementImpl) d.getNextSiblingNode();
        }
        // Recursion continues only from an internal document. A non-internal subset adds its own
        // declarations and stops there.
        if (dt.isInternal() && !internalOnly)
        {
            SchemaDocument ext = dt.getExternalSubset();
            if (ext != null)
            {
                collectDeclarations(ext, decls, internalOnly);
            }
        }
    }

    private Iterator<ElementImpl> getDeclarationsByName(String name, boolean internalOnly)
    {
        Vector<ElementImpl> decls = new Vector<ElementImpl>();
        Iterator<ElementImpl> iter = getDeclarations(internalOnly);
        while (iter.hasNext())
        {
            ElementImpl d = iter.next();
            // The match is on the full tag name, prefix included, and document order is kept.
            if (d.getTagName().equals(name))
                decls.addElement(d);
        }
        return decls.iterator();
    }

    // ----------------------------------------------------------------
    // DomLegacy
    // ----------------------------------------------------------------        

    public ASModel getASModel(boolean internalOnly)
    {
        Element root = getRootElement();
        return new ASModelImpl(root, this, internalOnly);
    }

    public void appendNotations(List<NotationNode> list, MinetraDocument document)
    {
        Iterator<ElementImpl> iter = getDeclarationsByName("notation", false);
        while (iter.hasNext())
        {
            ElementImpl decl = iter.next();
            String name = decl.getAttribute("name");
            String publicId;
            // A present attribute is kept even when it is empty. Only a missing one becomes null.
            if (decl.hasAttribute("public"))
            {
                publicId = decl.getAttribute("public");
            }
            else
            {
                publicId = null;
            }
            String systemId;
            if (decl.hasAttribute("system"))
            {
                systemId = decl.getAttribute("system");
            }
            else
            {
                systemId = null;
            }

            // create a new NotationNode
            NotationNode notation = NotationNode.create(document, name, publicId, systemId);

            // mark notation as 'specified'
            notation.setReadOnly(true);
            // add notation to the doctype
            list.add(notation);
        }
    }

    public void appendEntities(List<EntityNode> list, MinetraDocument document)
    {
        Vector<String> done = new Vector<String>();
        Iterator<ElementImpl> iter = getDeclarationsByName("ext:entity", false);
        while (iter.hasNext())
        {
            boolean hasNotationAsChild = false;
            ElementImpl decl = iter.next();

            // getAttribute gives an empty string for a missing attribute, so these values are
            // never null. Empty public and system ids are turned into null below.
            String name = decl.getAttribute("ext:name");
            String publicId = decl.getAttribute("ext:public");
            String systemId = decl.getAttribute("ext:system");
            String value = decl.getAttribute("ext:value");

            // check if this entity has a notation reference as a child
            String notation = null;
            // An ext:notation element as first child marks an unparsed entity. Its notation name
            // comes from ref, and the children are then not copied as replacement text.
            if (decl.getFirstChildNode() instanceof ElementImpl)
            {
                ElementImpl child = (ElementImpl) decl.getFirstChildNode();
                if (child.getTagName().equals("ext:notation"))
                {
                    notation = child.getAttribute("ref");
                    hasNotationAsChild = true;
                }
            }

            if (publicId.equals(""))
                publicId = null;
            if (systemId.equals(""))
                systemId = null;
            // Because getDeclarations lists internal declarations first, an internal entity
            // overrides an external one with the same name.
            if (!done.contains(name))
            { // only the first declaration of a name is used
                done.addElement(name);
                EntityNode ent = EntityNode.create(document, name, publicId, systemId, notation);
                if (decl.hasChildNodes() && !hasNotationAsChild)
                {
                    DomNode di = decl.getFirstChildNode();
                    while (di != null)
                    {
                        // Each child is imported into the target document and flagged as entity
                        // content. The sibling walk continues on the declaration tree, not on the
                        // imported node.
                        DomNode dn = document.importChild(di);
                        ent.appendChild(dn);
                        dn.markEntityContent(true);
                        di = di.getNextSiblingNode();
                    }
                }
                else if (decl.hasAttribute("ext:value"))
                { // internal entity
                    TextNode tn = document.newTextNode(value);
                    ent.appendChild(tn);
                    tn.setReadOnly(true);
                }
                // Entities, like the text inside them, are read-only once built.
                ent.setReadOnly(true);
                list.add(ent);
            }
        }
    }

    // ----------------------------------------------------------------
    // Serialize
    // ----------------------------------------------------------------

    public String serializeToString()
    {
        // DTD documents are written as DTD text. XML Schema documents as XML.
        if (isDtd())
        {
            return toDtdString();
        }
        else
        {
            return toXml();
        }
    }

    // record fields under the names used in this class

    private DocumentTypeImpl getLinkedDoctype()
    {
        return getReference();
    }

    /** The DTD text kept with the document, or null. */
    public String getStoredDtd()
    {
        return readStoredDtd();
    }

    public void storeDtd(String dtd)
    {
        setValue(dtd);
    }

    /** The kind of schema: the XML Schema namespace, or the XML recommendation for a DTD. */
    public String getSchemaType()
    {
        // This gives the same string as getStoredSchemaType, since representsXMLSchema is the
        // negation of isDtd.
        return representsXMLSchema() ? "http://www.w3.org/2001/XMLSchema" : "http://www.w3.org/TR/REC-xml";
    }

    /** Whether the document holds a DTD (and not an XML Schema). */
    public boolean hasDtd()
    {
        return !representsXMLSchema();
    }

    /** The target namespace of an XML Schema document, or null. */
    public String getTargetNamespace()
    {
        // A DTD always yields null. For a schema, a missing root or an empty or missing attribute
        // also yields null. Unlike getRootTargetNamespace, the attribute is read by its plain
        // name.
        ElementImpl root = representsXMLSchema() ? getRootElement() : null;
        String ns = root == null ? "" : root.getAttribute("targetNamespace");
        return ns.length() == 0 ? null : ns;
    }

    /** The id of the document in its catalog: its schema id. */
    public String getCatalogId()
    {
        return getSchemaId();
    }

    public boolean representsXMLSchema()
    {
        return !isDtd();
    }

    public String toDtdString()
    {
        String dtdString;
        if (isInternal())
        {
            // Internal subsets are never kept in a pool, so their text is fetched from the session
            // cache on every call.
            dtdString = SessionDtdCache.getDtd(this);
        }
        else
        {
            DtdCache pool = getCachePool();
            // External DTD text is computed once per pool. A miss fetches it from the session
            // cache and stores it for later calls.
            dtdString = pool.loadSerialization(this);
            if (dtdString == null)
            {
                dtdString = SessionDtdCache.getDtd(this);
                pool.storeSerialization(this, dtdString);
            }
        }
        return dtdString;
    }

    // ----------------------------------------------------------------
    // Runtimehandling
    // ----------------------------------------------------------------

    public DtdElementCache getDtdCache()
    {
        if (!isInternal())
        {
            // An external document uses the element cache its pool holds for it.
            DtdCache pool = getCachePool();
            return pool.getCache(this);
        }
        else
        {
            SchemaDocument external = getExternalSubset();
            DtdElementCache base = null;
            if (external != null)
            {
                DtdCache pool = getCachePool();
                base = pool.getCache(external);
            }
            // An internal subset gets a fresh cache on every call, layered over the external
            // subset's pooled cache, or over none when there is no external subset.
            return new DtdElementCache(this, base);
        }
    }

    public DtdCache getCachePool()
    {
        // An internal subset uses its external subset's library. With no external subset there is
        // no pool, and null is returned.
        SchemaDocument cat = isInternal() ? getExternalSubset() : this;
        if (cat != null)
        {
            return MinetraCatalog.getCachePoolFor(cat.getLibrary());
        }
        else
        {
            return null;
        }
    }


    // ----------------------------------------------------------------
    // Dtd_Serialize
    // ----------------------------------------------------------------    

    private static void appendCharRef(StringBuffer sb, char c)
    {
        sb.append("&#x");
        // Hex is upper-case and unpadded: 0x1F becomes "&#x1F;" and a tab becomes "&#x9;".
        sb.append(Integer.toHexString(c).toUpperCase());
        sb.append(';');
    }

    private static void appendEscaped(StringBuffer sb, String s, boolean dtd)
    {
        int n = s.length();
        for (int i = 0; i < n; i++)
        {
            char c = s.charAt(i);
            // Control characters 0x00 to 0x1F always become character references, so a newline
            // becomes "&#xA;".
            if (c <= 0x001F)
                appendCharRef(sb, c);
            else if (c <= 0x007E)
            {/* Printable ASCII */
                // In DTD mode, &, % and " are written as character references, so "a%b" becomes
                // "a&#x25;b". In attribute mode, <, & and " use the predefined entities, so "a&b"
                // becomes "a&amp;b".
                if (dtd)
                    switch (c)
                    {
                    case '&':
                    case '%':
                    case '"':
                        appendCharRef(sb, c);
                        break;
                    default:
                        sb.append(c);
                    }
                else
                    switch (c)
                    {
                    case '<':
                        sb.append("&lt;");
                        break;
                    case '&':
                        sb.append("&amp;");
                        break;
                    case '"':
                        sb.append("&quot;");
                        break;
                    default:
                        sb.append(c);
                    }
            }
            else if ((c <= 0x009F) || (c == '\u2028'))
                appendCharRef(sb, c);
            else
                sb.append(c);
        }
    }

    // ----------------------------------------------------------------
    // Dtd_Serialize
    // ----------------------------------------------------------------      

    public String toInternalDtd()
    {
        StringBuffer sb = new StringBuffer();
        // This holds the element names whose ATTLIST has already been written, so later attribute
        // declarations for the same element are skipped.
        Vector<String> alreadyDefinedAttlists = new Vector<String>();

        // A root element is required. Each of its children must be an ElementImpl.
        ElementImpl decl = (ElementImpl) getRootElement().getFirstChildNode();
        while (decl != null)
        {
            String type = decl.getTagName();
            if (type.equals("element"))
            {
                sb.append("<!ELEMENT " + decl.getAttribute("name") + " ");
                // An element declaration without a content child is written as (#PCDATA).
                if (decl.getFirstChildNode() == null)
                {
                    sb.append("(#PCDATA)");
                }
                else
                {
                    sb.append(toDtdElementContent((Element) decl.getFirstChildNode(), null));
                }
                sb.append(">\n");
            }
            else if (type.equals("attribute"))
            {
                String elementName = decl.getAttribute("ext:element");
                // All attribute declarations for one element are gathered into a single ATTLIST at
                // the first one seen, by scanning the siblings that follow it.
                if (!alreadyDefinedAttlists.contains(elementName))
                {
                    sb.append("<!ATTLIST " + elementName);
                    ElementImpl attDecl = decl;
                    boolean moreAttDecls = true;
                    while (moreAttDecls)
                    {
                        sb.append("\n    " + attDecl.getAttribute("name") + " ");

                        String attType = "";
                        if (attDecl.hasAttribute("type"))
                        {
                            attType = attDecl.getAttribute("type");
                        }

                        // A child marks an enumeration. The value attributes of its children are
                        // joined, so values a and b give "(a|b)", which replaces any type
                        // attribute.
                        if (attDecl.getFirstChildNode() != null)
                        { // ENUMERATED
                            attType = "";
                            ElementImpl enumChild = (ElementImpl) attDecl.getFirstChildNode().getFirstChildNode();
                            while (enumChild != null)
                            {
                                String value = enumChild.getAttribute("value");
                                if (attType.equals(""))
                                    attType = "(" + value;
                                else
                                    attType += "|" + value;
                                enumChild = (ElementImpl) enumChild.getNextSiblingNode();
                            }
                            attType += ")";
                        }
                        sb.append(attType);

                        String use = attDecl.getAttribute("use");
                        String defaultVal = attDecl.getAttribute("value");
                        // Only required, fixed and default are recognised. Any other use,
                        // including a missing one, is written as #IMPLIED. Fixed and default
                        // values are escaped in attribute mode.
                        if (use.equals("required"))
                            sb.append(" #REQUIRED");
                        else if (use.equals("fixed"))
                        {
                            sb.append(" #FIXED \"");
                            appendEscaped(sb, defaultVal, false);
                            sb.append('"');
                        }
                        else if (use.equals("default"))
                        {
                            sb.append(" \"");
                            appendEscaped(sb, defaultVal, false);
                            sb.append('"');
                        }
                        else
                            sb.append(" #IMPLIED");

                        // check if there are more attributes for this element to be handled now
                        moreAttDecls = false;
                        // This looks ahead for the next attribute with the same ext:element and
                        // steps over other declarations in between. The loop ends with attDecl
                        // null when none is left.
                        attDecl = (ElementImpl) attDecl.getNextSiblingNode();
                        while (!moreAttDecls && attDecl != null)
                        {
                            if (attDecl.getTagName().equals("attribute") &&
                                    attDecl.getAttribute("ext:element").equals(elementName))
                                moreAttDecls = true;
                            else
                                attDecl = (ElementImpl) attDecl.getNextSiblingNode();
                        }
                    }
                    sb.append("\n>\n");
                    alreadyDefinedAttlists.addElement(elementName);
                }
            }
            else if (type.equals("ext:entity"))
            {
                sb.append("<!ENTITY ");
                String nameValue = decl.getAttribute("ext:name");
                // A leading % marks a parameter entity, so "%ent" is written as "% ent".
                if (nameValue.startsWith("%"))
                    sb.append("% " + nameValue.substring(1));
                else
                    sb.append(nameValue);
                // The value is escaped in DTD mode, while public and system ids are copied without
                // escaping. A public id is followed by the system id only when that is non-empty.
                if (decl.hasAttribute("ext:value"))
                {
                    sb.append(" \"");
                    appendEscaped(sb, decl.getAttribute("ext:value"), true);
                    sb.append('"');
                }
                else if (decl.hasAttribute("ext:public"))
                {
                    sb.append(" PUBLIC \"" + decl.getAttribute("ext:public") + "\"");
                    if (!decl.getAttribute("ext:system").equals(""))
                        sb.append(" \"" + decl.getAttribute("ext:system") + "\"");
                }
                else
                {
                    sb.append(" SYSTEM \"" + decl.getAttribute("ext:system") + "\"");
                }
                // An ext:notation first child turns the entity into an unparsed one with an NDATA
                // clause.
                if (decl.getFirstChildNode() instanceof ElementImpl)
                {
                    ElementImpl notationReference = (ElementImpl) decl.getFirstChildNode();
                    if (notationReference.getTagName().equals("ext:notation"))
                    {
                        sb.append(" NDATA " + notationReference.getAttribute("ref"));
                    }
                }
                sb.append(">\n");
            }
            else if (type.equals("notation"))
            {
                sb.append("<!NOTATION " + decl.getAttribute("name") + " ");
                if (decl.hasAttribute("public"))
                {
                    sb.append("PUBLIC \"" + decl.getAttribute("public") + "\"");
                    if (!decl.getAttribute("system").equals(""))
                        sb.append(" \"" + decl.getAttribute("system") + "\"");
                }
                else
                {
                    sb.append("SYSTEM \"" + decl.getAttribute("system") + "\"");
                }
                sb.append(">\n");
            }
            else if (type.equals("annotation"))
            {
                // An annotation becomes a comment only when its first child itself starts with a
                // text node.
                Node ann = decl.getFirstChildNode();
                if (ann != null)
                {
                    ann = ann.getFirstChild();
                    if (ann instanceof Text)
                        sb.append("<!--" + ((Text) ann).getData() + "-->\n");
                }
            }

            decl = (ElementImpl) decl.getNextSiblingNode();
        }
        return sb.toString();
    }

    public static String toDtdElementContent(Element decl, HashMap<String, String> mapping)
    {
        // Codes for mapped names start at AA. The same two-char array is shared through the whole
        // recursion, so each new name gets the next code.
        char[] nextMapVal = new char[2];
        nextMapVal[0] = 'A';
        nextMapVal[1] = 'A';
        return buildContentModel(decl, mapping, nextMapVal);
    }

    private static String buildContentModel(Element decl, HashMap<String, String> mapping, char[] nextMapVal)
    {
        // Unmapped output puts spaces around separators. Mapped output is compact and also drops
        // the comma between sequence members.
        String SPACE = mapping == null ? " " : "";
        String s = "";
        String type = decl.getTagName();

        // toplevel
        if (type.equals("complexType"))
        {
            String content = decl.getAttribute("content");
            // A complexType with no content attribute becomes ANY.
            if (content.equals(""))
            {
                s = "ANY";
            }
            else if (content.equals("empty"))
            {
                s = "EMPTY";
            }
            else if (content.equals("mixed"))
            {
                // Mixed content lists #PCDATA and then each child's name, for example "(#PCDATA |
                // a | b)*" without a mapping.
                s += "(" + mapName("#PCDATA", mapping, nextMapVal);
                Element child = (Element) decl.getFirstChild();
                while (child != null)
                {
                    s += SPACE + "|" + SPACE + mapName(child.getAttribute("name"), mapping, nextMapVal);
                    child = (Element) child.getNextSibling();
                }
                s += ")*";
            }
            else if (content.equals("elementOnly"))
            {
                s += "(";
                // elementOnly wraps its single child particle in one more pair of brackets, so a
                // sequence of refs a and b gives "((a, b))" without a mapping.
                s += buildContentModel((Element) decl.getFirstChild(), mapping, nextMapVal);
                s += ")";
            }
        }
        // content particle
        else if (type.equals("choice") || type.equals("sequence"))
        {
            String separator = type.equals("choice") ? "|" : mapping == null ? "," : "";
            String multiplicity = getMultiplicity(decl);
            s += "(";
            // A choice or sequence needs at least one child. The first is written before the loop
            // so that separators appear only between members.
            Element child = (Element) decl.getFirstChild();
            s += buildContentModel(child, mapping, nextMapVal);
            child = (Element) child.getNextSibling();
            while (child != null)
            {
                s += separator + SPACE + buildContentModel(child, mapping, nextMapVal);
                child = (Element) child.getNextSibling();
            }
            s += ")" + multiplicity;
        }
        else if (type.equals("element"))
        {
            String multiplicity = getMultiplicity(decl);
            // With a mapping, the name becomes its code in brackets, such as "(AA)", followed by
            // the multiplicity.
            s += mapName(decl.getAttribute("ref"), mapping, nextMapVal);
            s += multiplicity;
        }
        return s;
    }

    private static String getMultiplicity(Element decl)
    {
        String min = decl.getAttribute("minOccurs");
        String max = decl.getAttribute("maxOccurs");
        // When both attributes are missing, the particle occurs exactly once and gets no suffix.
        if (min.equals("") && max.equals(""))
        {
            return "";
        }
        else
        {
            // minOccurs 0 gives * with unbounded and ? otherwise. Any other minOccurs gives + with
            // unbounded and no suffix otherwise, so minOccurs 1 with maxOccurs 3 gets no suffix.
            if (min.equals("0"))
            {
                if (max.equals("unbounded"))
                {
                    return "*";
                }
                else
                {
                    return "?";
                }
            }
            else
            {
                if (max.equals("unbounded"))
                {
                    return "+";
                }
                else
                {
                    return "";
                }
            }
        }
    }

    private static String mapName(String name, HashMap<String, String> mapping, char[] nextMapVal)
    {
        if (mapping == null)
        {
            return name;
        }
        else
        {
            // A name gets a code only the first time it is seen, and later uses reuse it.
            if (mapping.get(name) == null)
            {
                mapping.put(name, String.valueOf(nextMapVal));
                char c0 = nextMapVal[0];
                char c1 = nextMapVal[1];
                // Codes run from AA to AZ, then BA and so on. When the first letter would become Z
                // it jumps to lower-case a, so after YZ comes aA and no code starts with Z.
                if (c1 == 'Z')
                {
                    c0++;
                    if (c0 == 'Z')
                    {
                        c0 = 'a';
                    }
                    c1 = 'A';
                }
                else
                {
                    c1++;
                }
                nextMapVal[0] = c0;
                nextMapVal[1] = c1;
            }
            String mapValue = mapping.get(name);
            return "(" + mapValue + ")";
        }
    }

    public void markConfigChanged()
    {
        // Only XML Schema documents report their target namespace, and DTDs are ignored.
        if (!this.isDtd())
        {
            // The parent link must be a MinetraCatalog or the cast throws. A missing catalog or
            // owner library ends the call without effect.
            MinetraCatalog cat = (MinetraCatalog) getParentLink();
            if(cat == null)
                return;
            LibraryImpl factory = cat.getOwnerLibrary();
            if (factory == null)
                return;
            
            factory.updateSchemaTargets(cat, getSchemaId(), getRootTargetNamespace());                    
        }
    }

    public void deserializeFrom(BinaryInput input) throws IOException {
        SessionDtdCache.reserve(this);        
        super.deserializeFrom(input);
    }
        
    

    /** Reads a node of this kind from a stream (see DomNode.newInstance). */
    public DomNode deserialize18(BinaryInput in) throws IOException {
        return deserializeValue(in);
    }
}
