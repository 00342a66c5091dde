/*
 * Represents a point: a position inside a container node, given by an index. The index counts
 * characters for character-data containers and children for all other containers. The constructor
 * checks the index against that range and records which way it counts in locationType.
 * lastDescendant and nextPoint use the kind and index to find the node just before and the node
 * just after the point, and each caches any non-null result. As a node, a point reports type 301
 * and answers most DOM navigation calls with null, an empty string or false, so tree walks do not
 * pass through it.
 */
package minetra;

import com.minetra.dom.interfaces.MinetraPointIf;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ContainerPoint implements MinetraNode, MinetraPointIf {

    /**
     * The node the index counts within; this class has no setter for it or for index.
     */
    private DomNode container;
    private int index;

    /**
     * 0 when the index counts characters, 1 when it counts children; getKind returns it.
     */
    private short locationType;

    /**
     * Filled on the first non-null result and reused afterwards, so a null result is computed
     * again on every call.
     */
    private DomNode lastCache = null;
    private DomNode nextCache = null;

    public ContainerPoint(DomNode container, int index)
            throws XPathException {
        // The index may equal the length or child count, which places the point after the last
        // character or child. For a string value of length 4, indexes 0 through 4 are accepted.
        if (index < 0) {
            throw new XPathException(22,
                    "INVALID POINT: INDEX MUST BE GREATER THAN OR EQUAL TO ZERO");
        }
        int t = container.getNodeType();
        this.container = container;
        this.index = index;

        // Points in character data count characters, all others count children
        switch (t) {
            case Node.ATTRIBUTE_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.COMMENT_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.TEXT_NODE:
            case Node.DOCUMENT_TYPE_NODE:
            case Node.NOTATION_NODE:
            case 202:
                this.locationType = 0;
                String s = container.getStringValue();
                if (index > s.length()) {
                    throw new XPathException(22,
                            "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHARACTERS");
                }
                break;

            default:
                this.locationType = 1;
                if (index > container.getChildCount()) {
                    throw new XPathException(22,
                            "INVALID POINT: INDEX MUST BE LESS THAN OR EQUAL TO NUMBER OF CHILDREN");
                }
                break;
        }
    }

    public DomNode getNodeRef() {
        return container;
    }

    public int getIndex() {
        return index;
    }

    public ContainerPoint getPosition() {
        return null;
    }

    public short getKind() {
        return locationType;
    }

    /**
     * Returns the node that ends just before the point. For a child point at index 0 this is the
     * element's last attribute, or else its last namespace node, or else the container itself. At
     * an index n above 0 it is the nth child. A character point returns its container.
     */
    public DomNode lastDescendant() {

        if (lastCache != null)
            return lastCache;

        DomNode container = this.getNodeRef();
        if (this.getKind() == 1) {
            final int index = this.getIndex();

            if (index == 0) {
                if (container.getNodeType() == Node.ELEMENT_NODE) {
                    if (((ElementImpl)container).hasAttributes()) {
                        NamedNodeMap map = ((ElementImpl)container).getAttributes();
                        int length = map.getLength();
                        lastCache = (DomNode)map.item(length - 1);
                        return lastCache;
                    }

                    final Iterator i = ((ElementImpl)container).namespaceIterator();

                    if(i.hasNext()) {
                        NamespaceNode lastNS = null;
                        while(i.hasNext()) {
                            lastNS = (NamespaceNode) i.next();
                        }

                        lastCache = lastNS;
                        return lastCache;
                    }
                }

                lastCache = container;
                return lastCache;
            }

            if (container.hasChildNodes()) {
                DomNode child = container.firstChildNode();
                // Steps index−1 times from the first child; for example, index 3 steps twice and
                // ends on the third child.
                for (int i = 1; i < index; i++) {
                    child = child.nextSiblingNode();
                    if (child == null) {
                        break;
                    }
                }

                lastCache = child;
                return lastCache;
            } else {
                return null;
            }
        } else {
            lastCache = container;

            return lastCache;
        }
    }

    /**
     * Returns the first node at or after the point. For a child point this is the child at
     * zero-based position index. Past the last child it is the next node outside the container.
     * Every other case takes the node following the container.
     */
    public DomNode nextPoint() {
        if (nextCache != null)
            return nextCache;

        final DomNode container = this.getNodeRef();
        final Node sentinel;
        // sentinel is the container itself for a document node and the container's root node
        // otherwise; both fallback calls to followingNode receive it.
        if(container.getNodeType() == Node.DOCUMENT_NODE) {
            sentinel = container;
        }
        else {
            sentinel = container.getRootNode();
        }

        if (this.getKind() == 1) {
            final int index = this.getIndex();

            if (container.hasChildNodes()) {
                nextCache = container.firstChildNode();
                // Takes index steps from the first child. When index equals the child count the
                // last step yields null: with three children and index 3, the result is null.
                for (int i = 0; i < index; i++) {
                    nextCache = nextCache.nextSiblingNode();
                }

                // The next node is then the container's next sibling, or else the next sibling of
                // the nearest ancestor below the document node. If there is none, null is
                // returned. A document container returns null directly.
                if (nextCache == null && container.getNodeType() != Node.DOCUMENT_NODE) {
                        // if there is no more node pointed to by index,
                        // then we can use the nextSibling of container
                        if (container.nextSiblingNode() != null) {
                            nextCache = container.nextSiblingNode();
                            return nextCache;
                        }

                        DomNode t = container.parentDomNode();
                        while (t != null && t.getNodeType() != Node.DOCUMENT_NODE) {
                            if (t.nextSiblingNode() != null) {
                                nextCache = t.nextSiblingNode();
                                return nextCache;
                            }
                            t = t.parentDomNode();
                        }
                    }
                return nextCache;
            } else {
                // A child point in an empty container continues with the node following the
                // container, as character points do below.
                nextCache = container.followingNode(sentinel);
                return nextCache;
            }
        } else {
            nextCache = container.followingNode(sentinel);
            return nextCache;
        }
    }

    @Override
    public short getNodeType() {
        // AncestorIterator tests for this type to recognise a point.
        return 301;
    }

    @Override
    public Node getParentNode() {
        return null;
    }

    @Override
    public boolean hasChildNodes() {
        return false;
    }

    @Override
    public Node getFirstChild() {
        return null;
    }

    @Override
    public Node getPreviousSibling() {
        return null;
    }

    @Override
    public Node getNextSibling() {
        return null;
    }

    @Override
    public NamedNodeMap getAttributes() {
        return null;
    }

    @Override
    public Document getOwnerDocument() {
        return null;
    }

    @Override
    public String getLocalName() {
        return null;
    }

    @Override
    public String getNamespaceURI() {
        return null;
    }

    @Override
    public String getXPathName() {
        return null;
    }

    @Override
    public Element getNextSameNameSibling() {
        return null;
    }

    @Override
    public Node getFirstChildElementNamed(int nodeOrder, int attributeOrder) {
        return null;
    }

    public DomNode getRecord() {
        return null;
    }

    public String getXPathStringValue() throws XPathException {
        return "";
    }

    public String getStringValue() {
        return getXPathStringValue();
    }

    /**
     * Two points are equal when their containers are equal by equals and their indexes match;
     * locationType and the caches are not compared.
     */
    public boolean equals(Object other) {
        if (other == null)
            return false;

        if (other == this)
            return true;

        if (other instanceof ContainerPoint) {
            ContainerPoint oPoint = (ContainerPoint)other;

            if (oPoint.getNodeRef().equals(this.getNodeRef()) &&
                    oPoint.getIndex() == this.getIndex())
                return true;

        }
        return false;
    }

    /**
     * A collapsed range that starts and ends at this point.
     */
    public Range getNodeRange() throws XPathException {
        return new Range(this, this);
    }

    public MinetraNode getNavigationParent() {
        return null;
    }

    /**
     * Returns null, which is why AncestorIterator starts a point's upward walk from getNodeRef
     * instead.
     */
    public MinetraNode getParentWithin(MinetraNode root) {
        return null;
    }

    public short getLocationType() {
        return getNodeType();
    }

    public Node getContainerNode() {
        return this.getNodeRef();
    }

    public NameTable getNameBase() {
        return null;
    }
}
