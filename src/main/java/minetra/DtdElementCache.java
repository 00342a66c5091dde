package minetra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Lazily loaded lookup tables for one DTD's element and attribute declarations, with an optional
 * parent cache consulted for names not found locally.
 */
public class DtdElementCache {

    /**
     * Shared empty sentinel, compared by identity in getAttributeIterator, so it must never be
     * filled.
     */
    private static final ArrayList<AttributeDecl> EMPTY = new ArrayList<AttributeDecl>();
    
    /** Indicates whether the cache content has been loaded */
    private boolean loaded = false;

    /** The DTD document itself */
    private SchemaDocument dtd;
    
    /** Maps element names to lists of AttributeDecls */
    private HashMap<String, ArrayList<AttributeDecl>> attributesByElement;
    
    /** Maps element and attribute name to an AttributeDecl */
    private HashMap<String, AttributeDecl> attributeByKey;
    
    /** Maps element names to ElementDecls */
    private HashMap<String, ElementDeclaration> elementDecls;    

    private DtdElementCache parent = null;

    /** Constructs a cache for the given DTD */
    public DtdElementCache(SchemaDocument dtdDoc) {
        dtd = dtdDoc;
        loaded = false;
    }

    public DtdElementCache(SchemaDocument dtdDoc, DtdElementCache parentCache) {
        dtd = dtdDoc;
        loaded = false;
        parent = parentCache;
    }

    /**
     * Builds all three maps in one pass on first use, and later calls do nothing.
     */
    private void ensureLoaded() {
        if (!loaded) {
            elementDecls = new HashMap<String, ElementDeclaration>();
            attributesByElement = new HashMap<String, ArrayList<AttributeDecl>>();
            attributeByKey = new HashMap<String, AttributeDecl>();

            Iterator declIterator = dtd.getDeclarations(false);
            while (declIterator.hasNext()) {
                Element declaration = (Element) declIterator.next();

                // Only element declarations with a name and attribute declarations with an
                // ext:element owner are loaded. All others are skipped.
                if (declaration.getTagName().equals("element") && declaration.hasAttribute("name")) {
                    loadElement(declaration);
                }
                if (declaration.getTagName().equals("attribute") && declaration.hasAttribute("ext:element")) {
                    loadAttribute(declaration);
                }
            }
        }
        loaded = true;
    }

    private void loadElement(Element declaration) {
        ElementDeclImpl decl = new ElementDeclImpl(declaration, dtd, false);
        ElementDeclaration cache = decl.buildDeclCache();
        elementDecls.put(decl.getObjectName(), cache);
    }

    private void loadAttribute(Element declaration) {
        DtdAttributeDecl decl = new DtdAttributeDecl(declaration, dtd, false);
        String attrName = decl.getObjectName();
        String eltName = decl.getOwnerElementName();

        // An attribute without an owner element name is not cached.
        if (eltName != null) {
            AttributeDecl cache = decl.toCacheEntry();
            // A later declaration for the same element and attribute replaces the earlier one in
            // this map, but both stay in the element's list.
            attributeByKey.put(makeKey(eltName, attrName), cache);
                    
            if (!attributesByElement.containsKey(eltName)) {
                attributesByElement.put(eltName, new ArrayList<AttributeDecl>());
            }
            ArrayList<AttributeDecl> attrList = attributesByElement.get(eltName);
            attrList.add(cache);
        }
    }

    /**
     * Element and attribute names joined by "|", for example "para|id".
     */
    private String makeKey(String eltName, String attrName) {
        return new StringBuffer().append(eltName).append("|").append(attrName).toString();
    }

    /**
     * Gets an iterator over all attribute declarations on the indicated element.
     * This method ensures the cache is filled
     *
     * @param eltName The name of the element in the DTD
     *
     * @return An iterator of AttributeDecl objects for the element. The iterator will
     *         return an empty collection if the element does not exist or has
     *         no declared attributes.
     */
    public Iterator<AttributeDecl> getAttributeIterator(String eltName) {
        ensureLoaded();
        ArrayList<AttributeDecl> localResult = getAttributeList(eltName);
        // The parent's own list is fetched directly, so only one parent level is merged here.
        ArrayList<AttributeDecl> parentResult = EMPTY;
        if (parent != null) {
            parentResult = parent.getAttributeList(eltName);
        }
        if (parentResult == EMPTY) {
            // Without parent entries the iterator runs over the cached list itself.
            return localResult.iterator();
        }
        else if (localResult == EMPTY) {
            return parentResult.iterator();
        }
        else {
            // Both sides have entries, so they are merged into a set: order is not kept and equal
            // declarations appear once.
            HashSet<AttributeDecl> mergedResult = new HashSet<AttributeDecl>(localResult);
            mergedResult.addAll(parentResult);
            return mergedResult.iterator();
        }
    }

    private ArrayList<AttributeDecl> getAttributeList(String eltName) {
        ensureLoaded();
        ArrayList<AttributeDecl> localResult = attributesByElement.get(eltName);
        if (localResult == null) {
            localResult = EMPTY;
        }
        return localResult;
    }

    /**
     * Gets a declaration for a particular attribute. The cache is
     * loaded if neccessary.
     * @param eltName The name of the element
     * @param attrName The name of the attribute
     * @return An AttributeDecl object
     */
    public AttributeDecl getAttribute(String eltName, String attrName) {
        ensureLoaded();
        String key = makeKey(eltName, attrName);
        AttributeDecl result = attributeByKey.get(key);
        // Local declarations take precedence. The parent, and in turn its parent, is asked only on
        // a miss.
        if (result == null && parent != null) {
            result = parent.getAttribute(eltName, attrName);
        }
        return result;
    }

    /**
     * Gets the declaration for an element, or null if it is unknown. If the
     * cache is not loaded yet, it will be loaded before proceeding.
     * @param eltName The name of the element
     * @return An ElementDeclaration or null
     */
    public ElementDeclaration getElement(String eltName) {
        ensureLoaded();
        ElementDeclaration result = elementDecls.get(eltName);
        if (result == null && parent != null) {
            result = parent.getElement(eltName);
        }
        return result;
    }

}
