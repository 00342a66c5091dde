/*
 * Decides node equality by comparing MD5 digests of node type and content. digest feeds a type
 * byte, then type-specific data: for an element, its expanded name and its attributes sorted by
 * name; text; PI name and data; comment value; doctype ids and internal DTD. When deep, it then
 * adds the digests of all children in order. Deep digests are cached in digestCache under the
 * node's numeric id for the comparator's lifetime, so a later call for the same id returns the
 * stored digest. For nodes, compare returns only 0 or 1, so it expresses equality rather than an
 * ordering.
 */
package minetra;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Compares nodes by MD5 digests of their content. Nodes with equal digests
 * compare as 0, other nodes as 1; strings are compared naturally.
 */
public class NodeDigestComparator implements Comparator<Object> {

    private final HashMap<Long, byte[]> digestCache = new HashMap<Long, byte[]>();

    public int compare(Object o1, Object o2) {
        // The branch depends on o1 alone: if o1 is a DomNode, o2 is cast to DomNode too, otherwise
        // both are cast to String. Unequal nodes give 1 in both directions.
        if (o1 instanceof DomNode) {
            if (nodesEqual((DomNode)o1, (DomNode)o2, true)) {
                return 0;
            }
            return 1;
        }else {
            return ((String)o1).compareTo((String)o2);
        }
    }
    
    /**
     * Any exception while digesting, such as an unavailable algorithm or encoding, is printed and
     * the nodes count as unequal.
     */
    public boolean nodesEqual(DomNode o1, DomNode o2, boolean deep) {
             boolean result = false;
            try {
                result = Arrays.equals(digest(o1, digestCache, deep), digest(o2, digestCache, deep));
            } catch (Exception e) {
                e.printStackTrace();
              
            }

        return result;
        
    }

    /**
     * Returns false for every object, itself included.
     */
    @Override
    public boolean equals(Object obj) {
        return false;
    }

    
    
    /**
     * The cache is read and written only for deep digests; a shallow call always recomputes and
     * stores nothing, so shallow and deep digests never mix under one id.
     */
    public byte[] digest(DomNode node, HashMap<Long,byte[]> codes, boolean deep) throws Exception {

        MessageDigest md = MessageDigest.getInstance("MD5");
        Long cps = Long.valueOf(node.getNumericId());
        
        byte[] byteArray = codes.get(cps);
        if (deep && byteArray != null) {
            return byteArray;
        }
        

        // The leading type byte keeps, for example, a text node and a comment holding the same
        // string from producing equal digests.
        md.update((byte) node.getNodeType());
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE: {

                final ElementImpl elem = (ElementImpl) node;

                updateWithLength(md, expandedName(elem));
                // Sorting by name makes attribute order irrelevant: b="1" a="2" and a="2" b="1"
                // digest the same. The count is written first as a 4-byte integer.
                Attr[] attributes = sortAttributes(getAttributeArray(elem), 0); //note that the order of attributes is irrelevant
                int len = attributes.length;
                md.update(ByteBuffer.allocate(4).putInt(len).array());
                for (int i = 0; i < len; i++) {
                    AttrImpl attr = (AttrImpl) attributes[i];
                    // Length prefixes keep field boundaries apart, so name "ab" with value "c"
                    // differs from name "a" with value "bc".
                    updateWithLength(md, expandedName(attr));
                    updateWithLength(md, attr.getValue());
                }
                
                break;
            }

            case Node.TEXT_NODE:
                // UnicodeBigUnmarked encodes as UTF-16 big-endian with no byte-order mark, two
                // bytes per char.
                md.update(((TextNode) node).getData().getBytes("UnicodeBigUnmarked"));
                break;

            case Node.CDATA_SECTION_NODE:
                md.update(((CDataSectionNode) node).getData().getBytes("UnicodeBigUnmarked"));
                break;

            case Node.ENTITY_REFERENCE_NODE:
                // The children of an entity reference are mixed in here always, and again by the
                // deep loop below when deep is true.
                for (DomNode child = node.getFirstChildNode(); (child != null); child = child.getNextSiblingNode()) {
                    md.update(digest(child, codes, true));                    //note the deepequal anyway
                }
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                md.update(node.getNodeName().getBytes("UnicodeBigUnmarked"));
                md.update(((ProcessingInstructionNode) node).getData().getBytes("UnicodeBigUnmarked"));
                break;

            case Node.COMMENT_NODE:
                md.update(node.getNodeValue().getBytes("UnicodeBigUnmarked"));
                break;
    
            case Node.DOCUMENT_TYPE_NODE: 
                md.update(node.getNodeName().getBytes("UnicodeBigUnmarked"));
                
                String publicId=((DocumentTypeImpl)node).getPublicId();
                if (publicId!=null){
                    md.update(publicId.getBytes("UnicodeBigUnmarked"));
                }
                
                String systemId=((DocumentTypeImpl)node).getSystemId();
                if (systemId!=null){
                    md.update(systemId.getBytes("UnicodeBigUnmarked"));
                }
                
                // The internal DTD is hashed as a nested node with its own deep digest.
                final SchemaDocument dtd = ((DocumentTypeImpl)node).getInternalDtd();
                if (dtd!=null){
                    md.update(digest(dtd, codes, true));
                }
                break;
            }


        // Child digests go in sibling order, so child order affects equality while attribute order
        // does not.
        if (deep) {
            for (DomNode child = node.getFirstChildNode(); child != null; child = child.getNextSiblingNode()) {
                md.update(digest(child, codes, true));
            }
            byteArray = md.digest();
            codes.put(cps, byteArray);
        } else {
            byteArray = md.digest();
        }



        return byteArray;
    }

    /**
     * Builds namespace URI + "/" + node name, for example urn:x/p:item. getNodeName includes any
     * prefix, so the same element under two different prefixes gives two different names.
     */
    public static String expandedName(final Node node) {

        String expandedName = node.getNodeName();
        if (node.getNamespaceURI() != null) {
            expandedName = node.getNamespaceURI() + "/" + expandedName;

        }
        return expandedName;
    }

    /**
     * Works in place: at each index, any later attribute with a smaller name is moved to that
     * index and the ones between are shifted right by one. It then recurses on the next index, so
     * recursion depth grows with the attribute count, and it returns the same array.
     */
    private Attr[] sortAttributes(Attr[] attributes, int index) {
        if (index < attributes.length - 1) {
            for (int i = index + 1; i < attributes.length; i++) {
                if ((attributes[i].getName().compareTo(attributes[index].getName()) < 0)) {
                    Attr att = attributes[i];
                    for (int j = i; j > index; j--) {
                        attributes[j] = attributes[j - 1];

                    }
                    attributes[index] = att;
                }
            }

            index++;
            sortAttributes(attributes, index);
        }
        return attributes;
    }

    /**
     * The byte length is written as a 4-byte big-endian integer (ByteBuffer's default order)
     * before the bytes.
     */
    private static void updateWithLength(MessageDigest md, String s) throws Exception {
        byte[] bytes = s.getBytes("UnicodeBigUnmarked");
        md.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        md.update(bytes);
    }

    private AttrImpl[] getAttributeArray(ElementImpl element) {
        NamedNodeMap map = element.getAttributes();
        int n = map.getLength();
        AttrImpl[] array = new AttrImpl[n];
        for (int i = 0; i < n; i++) {
            array[i] = (AttrImpl)map.item(i);
        }
        return array;
    }
}
