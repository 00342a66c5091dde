/*
 * Wraps a DTD attribute declaration held as a DOM element and serves it through the
 * abstract-schema ASAttributeDecl interface. Its name, type, use, value, enumeration and owner
 * element are read from and written to attributes and children of that element. Type names and
 * numeric data-type codes are translated through two static tables that are built on first use.
 * toCacheEntry flattens the declaration into an AttributeDecl. The static validateAttrValue
 * methods check an instance value against that entry in order: presence, fixed value, enumeration,
 * then type rules for IDs, entities, notations and name tokens. Each check returns null on success
 * and a message otherwise.
 */
package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.error.MinetraException;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.as.ASAttributeDecl;
import org.w3c.dom.as.ASDataType;
import org.w3c.dom.as.ASException;
import org.w3c.dom.as.ASObjectList;

public class DtdAttributeDecl extends ASObjectNode implements ASAttributeDecl {

    public DtdAttributeDecl(Node n, MinetraDocument d, boolean i) {
        super((short) 2, n, d, i);
    }

    public String getObjectName() {
        return getAttributeValue("name");
    }

    public void setObjectName(String name) {
        setAttributeValue("name", name);
    }

    /**
     * A missing or unlisted type name leaves code 1, which the table pairs with CDATA. For
     * example, a type of "idrefs" becomes "IDREFS" and maps to 13.
     */
    public ASDataType getDataType() {
        String typeName = getTypeName();
        short code = 1;
        if(typeName != null) {
            Hashtable types = getTypeTable(true);
            if(types.containsKey(typeName)) {
                code = ((Short) types.get(typeName)).shortValue();
            }
        }
        return new DataTypeImpl(code);
    }

    /**
     * Upper-casing lets lower-case type values match the table keys. Any value that begins with
     * NOTATION, whatever follows it, collapses to the single key "NOTATION".
     */
    private String getTypeName() {
        String ret = getAttributeValue("type");
        if(ret != null) {
            ret = ret.toUpperCase();
            if(ret.startsWith("NOTATION")) {
                ret = "NOTATION";
            }
        }
        return ret;
    }

    /**
     * Returns the type code for this attributedecl.
     * 
     * @return the type code for this attribute
     */
    public int getTypeCode() {
        // Uses the same normalized name as getDataType, so NOTATION variants and lower-case types
        // reach AttrImpl.getTypeCode in the same form. A missing type passes null.
        String type = getTypeName();
        return AttrImpl.getTypeCode(type);
    }

    /**
     * Only the nine codes in the table can be stored, and each one is written back as its
     * upper-case name. Any other code raises ASException without changing the element.
     */
    public void setDataType(ASDataType dataType) {
        Short code = new Short(dataType.getDataType());
        Hashtable types = getTypeTable(false);
        if(types.containsKey(code)) {
            String codeString = (String) types.get(code);
            setAttributeValue("type", codeString);
        } else {
            throw new ASException((short) 5000, "You cannot set this data-type in this type of schema");
        }
    }

    /**
     * Both maps are created and filled together inside getTypeTable. A non-null codeToName
     * therefore means nameToCode is ready too.
     */
    private static Hashtable<String, Short> nameToCode = null;
    private static Hashtable<Short, String> codeToName = null;

    /**
     * The method is synchronized so that a single thread fills both maps before either is
     * returned. stringIsKey picks the name-to-code map when true and the code-to-name map when
     * false.
     */
    private static synchronized Hashtable getTypeTable(boolean stringIsKey) {
        if(codeToName == null) {
            // The two arrays are parallel, paired by index. For example, 1 pairs with CDATA and 10
            // with NOTATION.
            short[] codes = new short[] {1, 11, 12, 13, 14, 15, 16, 17, 10};
            String[] names = new String[] {"CDATA", "ID", "IDREF", "IDREFS", "ENTITY", "ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION"};
            codeToName = new Hashtable<Short, String>();
            nameToCode = new Hashtable<String, Short>();
            for(int i = 0; i < codes.length; ++i) {
                codeToName.put(Autobox.valueOf(codes[i]), names[i]);
                nameToCode.put(names[i], Autobox.valueOf(codes[i]));
            }
        }
        return stringIsKey ? nameToCode : codeToName;
    }

    public String getDataValue() {
        return getAttributeValue("value");
    }

    /**
     * Setting a value on a declaration whose use reads as 0 (optional, missing or unrecognized)
     * moves it to use "default". Fixed and required uses are left as they are.
     */
    public void setDataValue(String dataValue) {
        setAttributeValue("value", dataValue);
        if(getDefaultType() == 0) {
            setDefaultType((short) 1);
        }
    }

    /**
     * Reads the first child element, expected to be the simpleType written by setEnumAttr, and
     * joins the value attribute of each of its children with "|". For example, children a, b and c
     * give "a|b|c". The result is null when there is no first child or it has no children.
     */
    public String getEnumAttr() {
        String result = null;
        Element attrNode = (Element) getRelatedNode();
        if(attrNode.getFirstChild() != null) {
            Element child = (Element) attrNode.getFirstChild().getFirstChild();
            while(child != null) {
                String nextValue = child.getAttribute("value");
                if(result == null) {
                    result = nextValue;
                } else {
                    result += "|" + nextValue;
                }
                child = (Element) child.getNextSibling();
            }
        }
        return result;
    }

    /**
     * The type attribute is dropped and only the first child is removed before a new simpleType is
     * appended, so an enumeration takes the place of a plain type. StringTokenizer skips empty
     * tokens, so "a||b" yields two enumeration elements. Tokens are counted first to size the
     * array.
     */
    public void setEnumAttr(String enumAttr) {
        Element attrNode = (Element) getRelatedNode();
        attrNode.removeAttribute("type");
        if(attrNode.hasChildNodes()) {
            attrNode.removeChild(attrNode.getFirstChild());
        }
        StringTokenizer tok = new StringTokenizer(enumAttr, "|");
        String[] tokens = new String[tok.countTokens()];
        int i = 0;
        while(tok.hasMoreTokens()) {
            tokens[i] = tok.nextToken();
            i++;
        }
        Element simpleType = createElement("simpleType");
        attrNode.appendChild(simpleType);
        createAttribute(simpleType, "base", "ENUMERATION");
        for(i = 0; i < tokens.length; ++i) {
            String currenttoken = tokens[i];
            Element enumerationElt = createElement("enumeration");
            simpleType.appendChild(enumerationElt);
            createAttribute(enumerationElt, "value", currenttoken);
        }
    }

    /**
     * Returns null when no owner element name is stored. Otherwise it returns a list that looks
     * the declaration up through getItems.
     */
    public org.w3c.dom.as.ASObjectList getOwnerElements() {
        String eltName = getAttributeValue("ext:element");
        return eltName == null ? null : new GetOwnerElementsASObjectList();
    }

    public String getOwnerElementName() {
        return getAttributeValue("ext:element");
    }

    /**
     * Only zero or one owner can be recorded. An empty list removes ext:element, a single item
     * stores its object name, and two or more raise ASException.
     */
    public void setOwnerElements(ASObjectList elts) {
        int len = elts.getLength();
        switch(len) {
            case 0:
                removeAttribute("ext:element");
                break;
            case 1:
                String elt = elts.item(0).getObjectName();
                setAttributeValue("ext:element", elt);
                break;
            default:
                throw new ASException((short) 5000, "This type of schema does not allow multiple owner elements for one attribute");
        }
    }

    /**
     * Any use value other than fixed, default or required, including "optional" and a missing
     * attribute, reads as 0.
     */
    public short getDefaultType() {
        short ret;
        String use = getAttributeValue("use");
        if("fixed".equals(use)) {
            ret = 2;
        } else if("default".equals(use)) {
            ret = 1;
        } else if("required".equals(use)) {
            ret = 3;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * This is the inverse of getDefaultType. A value outside 0 to 3 leaves the use attribute
     * unchanged.
     */
    public void setDefaultType(short t) {
        switch(t) {
            case 0:
                setAttributeValue("use", "optional");
                break;
            case 1:
                setAttributeValue("use", "default");
                break;
            case 2:
                setAttributeValue("use", "fixed");
                break;
            case 3:
                setAttributeValue("use", "required");
                break;
        }
    }

    /**
     * The entry is built from the values read at this moment through the getters above. It does
     * not hold the underlying element.
     */
    public AttributeDecl toCacheEntry() {
        short usage = getDefaultType();
        String defaultValue = getDataValue();
        int type = getTypeCode();
        String enumeration = getEnumAttr();
        String ownerElementName = getOwnerElementName();
        return new AttributeDecl(getObjectName(), ownerElementName, type, usage, defaultValue, enumeration);
    }

    /**
     * A null old value makes checkIdValue treat the attribute as new, so the rename checks are
     * skipped.
     */
    public static String validateAttrValue(Document instanceDoc, String nodeValue, Object attrDeclOrAttrDeclCache) {
        return validateAttrValue(instanceDoc, nodeValue, null, attrDeclOrAttrDeclCache);
    }

    /**
     * @param instanceDoc instance document
     * @param nodeValue   value of the node (attribute) to be checked
     * @param oldValue    old value of the attribute, or null for new nodes
     * @param attrDeclOrAttrDeclCache either an attrdecl in a grammardoc or a cache (must be translated to an attrdecl cache!)
     * @return null when the attribute is valid, a message when invalid
     */
    public static String validateAttrValue(Document instanceDoc, String nodeValue, String oldValue, Object attrDeclOrAttrDeclCache) {
        // Both accepted argument types are reduced to an AttributeDecl. Anything else, null
        // included, raises MinetraException 2.
        AttributeDecl cache = null;
        if(attrDeclOrAttrDeclCache instanceof AttributeDecl) {
            cache = (AttributeDecl) attrDeclOrAttrDeclCache;
        } else if(attrDeclOrAttrDeclCache instanceof DtdAttributeDecl) {
            cache = ((DtdAttributeDecl) attrDeclOrAttrDeclCache).toCacheEntry();
        } else {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unexpected type for 'attrDeclOrAttrDeclCache': " + (null == attrDeclOrAttrDeclCache ? "null" : attrDeclOrAttrDeclCache.getClass().getName()));
        }
        // When the entry comes from toCacheEntry, usage carries getDefaultType's codes, where 2
        // means fixed and 3 means required.
        short def = cache.getUsage();
        String fixedValue = cache.getDefaultValue();
        String enumStr = cache.getEnumeration();
        String type = cache.getTypeName();
        // check if we need the attribute
        if(nodeValue == null) {
            // An absent attribute fails only when its use is fixed or required. Every other use
            // accepts absence without further checks.
            if(def == 2 || def == 3) {
                return "attribute must be present";
            }
            // node not present, nothing to do
            return null;
        }
        // check fixed
        if(def == 2 && !nodeValue.equals(fixedValue)) {
            // The comparison is exact and case-sensitive. A fixed declaration with no default
            // value rejects every present value.
            return "does not match fixed value '" + fixedValue + "'";
        }
        // check enum
        if(enumStr != null) {
            boolean found = false;
            StringTokenizer enums = new StringTokenizer(enumStr, "|");
            // Each token must match exactly. For example, with enumeration "a|b" the value "B"
            // fails, and so does "a b".
            while(enums.hasMoreTokens() && !found) {
                if(enums.nextToken().equals(nodeValue)) {
                    found = true;
                }
            }
            if(!found) {
                return "does not match any value in enumeration '" + enumStr + "'";
            }
        }
        // check type
        String msg = null;
        // At most one branch below matches, because the names are distinct and no other one starts
        // with NOTATION. CDATA and unlisted types pass with no type check.
        if(type != null) {
            type = type.toUpperCase();
            if(type.equals("ID")) {
                msg = checkIdValue(instanceDoc, nodeValue, oldValue, false, false);
            }
            if(type.equals("IDREF")) {
                msg = checkIdValue(instanceDoc, nodeValue, oldValue, true, false);
            }
            if(type.equals("IDREFS")) {
                msg = checkIdValue(instanceDoc, nodeValue, oldValue, true, true);
            }
            if(type.equals("ENTITY")) {
                msg = checkEntityValue(instanceDoc.getDoctype(), nodeValue, false);
            }
            if(type.equals("ENTITIES")) {
                msg = checkEntityValue(instanceDoc.getDoctype(), nodeValue, true);
            }
            if(type.startsWith("NOTATION")) {
                msg = checkNotationValue(instanceDoc.getDoctype(), nodeValue);
            }
            if(type.equals("NMTOKEN")) {
                msg = checkNmtokenValue(nodeValue, false);
            }
            if(type.equals("NMTOKENS")) {
                msg = checkNmtokenValue(nodeValue, true);
            }
        }
        if(msg != null) {
            // invalid
            return msg;
        }
        // so we're ok
        return null;
    }

    /**
     * shouldExist selects the IDREF and IDREFS rule: every token must already be a document ID.
     * Without it, the ID rule applies: the value must not be a duplicate, and a renamed single ID
     * must be new and its old value unreferenced. An empty value passes only when multiple tokens
     * are allowed.
     */
    private static String checkIdValue(Document instanceDoc, String nodeValue, String oldValue, boolean shouldExist, boolean multiple) {
        if(nodeValue.equals("")) {
            return multiple ? null : "ID must be specified";
        }
        MinetraDocument doc = (MinetraDocument) instanceDoc;
        Vector docIDs = doc.getIdValues();
        Vector duplicateDocIDs = doc.getDuplicateIds();

        // The default StringTokenizer splits on spaces, tabs, newlines, carriage returns and form
        // feeds.
        StringTokenizer ids = new StringTokenizer(nodeValue);
        while(ids.hasMoreTokens()) {
            String id = ids.nextToken();
            // For single-valued types, a second token fails at the first one, before that token is
            // looked up.
            if(ids.hasMoreTokens() && !multiple) {
                // more than one id
                return "expected only one id";
            }
            if(shouldExist) {
                if(!docIDs.contains(id)) {
                    return "id does not occur in document";
                }
            } else {
                if(duplicateDocIDs.contains(id)) {
                    return "id occurs multiple times";
                }
                // id should not exist. If this is a changed id
                // check if it already exists
                if(!multiple && oldValue != null && !oldValue.equals(nodeValue)) {
                    if(docIDs.contains(nodeValue)) {
                        return "new id already in use";
                    } else if(doc.hasIdRef(oldValue)) {
                        // it is in use
                        return "cannot remove id that is in use";
                    }
                }
            }
        }
        return null;
    }

    /**
     * The doctype check comes first, so even an empty ENTITIES value fails when the document has
     * no doctype. Each name must be a declared entity.
     */
    private static String checkEntityValue(DocumentType instanceDocType, String nodeValue, boolean multiple) {
        if(instanceDocType == null) {
            return "there is no doctype";
        }
        if(nodeValue.equals("")) {
            return multiple ? null : "entity must be specified";
        }
        NamedNodeMap entities = instanceDocType.getEntities();
        StringTokenizer entNames = new StringTokenizer(nodeValue);
        while(entNames.hasMoreTokens()) {
            String entName = entNames.nextToken();
            if(entNames.hasMoreTokens() && !multiple) {
                return "only one entity name expected";
            }
            if(null == entities.getNamedItem(entName)) {
                return "entity not specified in DTD";
            }
        }
        // valid
        return null;
    }

    /**
     * Unlike the ID and entity checks, an empty value fails even when several tokens are allowed.
     * Each token must pass XmlNames.isValidNmtoken.
     */
    private static String checkNmtokenValue(String nodeValue, boolean multiple) {
        if(nodeValue.equals("")) {
            return "nmtoken must be specified";
        }
        StringTokenizer names = new StringTokenizer(nodeValue);
        while(names.hasMoreTokens()) {
            String name = names.nextToken();
            if(names.hasMoreTokens() && !multiple) {
                return "expected only one name";
            }
            if(!XmlNames.isValidNmtoken(name, true)) {
                return "characters do not match an NMToken";
            }
        }
        return null;
    }

    /**
     * The whole value is looked up as one notation name and is not split into tokens.
     */
    private static String checkNotationValue(DocumentType instanceDocType, String nodeStrValue) {
        if(instanceDocType == null) {
            return "there is no doctype";
        }
        NamedNodeMap notations = instanceDocType.getNotations();
        Node notationDecl = notations.getNamedItem(nodeStrValue);
        if(notationDecl == null) {
            return "notation not specified in DTD";
        }
        return null;
    }

    /**
     * getItems rereads ext:element each time it is called. It returns a one-element vector
     * wrapping the matching element declaration, or null when there is no name or no declaration
     * is found.
     */
    private class GetOwnerElementsASObjectList extends VectorObjectList {
        public final DtdAttributeDecl owner = DtdAttributeDecl.this;

        public Vector getItems() {
            String eltName = owner.getAttributeValue("ext:element");
            if(eltName != null) {
                Element ownerElement = owner.findElementDeclaration(eltName);
                if(ownerElement != null) {
                    Vector result = new Vector();
                    result.addElement(new ElementDeclImpl(ownerElement, owner.getOwnerDocument(), owner.internalSubsetOnly));
                    return result;
                }
            }
            return null;
        }
    }

}
