/*
 * Produces the nodes of one type code from a preorder walk of the context node's subtree, with the
 * context node included. firstMatch starts the walk, and nextNode resumes from currentNode.
 * lastPosition repeats the whole walk to count matches, then caches the total.
 */
package minetra;

public class NodeTypeNodeSet extends TypedExpression {
    public NodeTypeNodeSet(short type) throws XPathException {
        super(type);
    }

    public MinetraNode firstNode() throws XPathException {
        return this.firstMatch();
    }

    public MinetraNode firstMatch() throws XPathException {
        this.count = 0;
        // A context node of type 302 is replaced, as the walk's start, by the node its getPosition
        // returns. lastPosition does the same, so both walks cover the same nodes.
        if (this.contextNode.getNodeType() == 302) {
            this.currentNode = this.contextNode.getPosition();
        } else {
            this.currentNode = this.contextNode;
        }

        // The start node itself is tested before any step, so it can be the first match.
        while(this.currentNode != null) {
            short cType = this.currentNode.getNodeType();
            // Text matching also accepts CDATA sections.
            if (this.type == 3) {
                if (cType == 3 || cType == 4) {
                    ++this.count;
                    break;
                }
            } else if (cType == this.type) {
                ++this.count;
                break;
            }

            this.currentNode = this.nextInDocument(this.currentNode);
        }

        return this.currentNode;
    }

    public MinetraNode nextNode() throws XPathException {
        // Must follow a firstMatch that returned a node, because it resumes from currentNode.
        for(this.currentNode = this.nextInDocument(this.currentNode); this.currentNode != null; this.currentNode = this.nextInDocument(this.currentNode)) {
            short cType = this.currentNode.getNodeType();
            if (this.type == 3) {
                if (cType == 3 || cType == 4) {
                    ++this.count;
                    break;
                }
            } else if (cType == this.type) {
                ++this.count;
                break;
            }
        }

        return this.currentNode;
    }

    public int lastPosition() throws XPathException {
        // The total covers every match in the subtree, whatever the current position; -1 means it
        // has not been computed yet.
        if (this.cachedIndex != -1) {
            return this.cachedIndex;
        } else {
            this.cachedIndex = 0;

            MinetraNode cNode;
            if (this.contextNode.getNodeType() == 302) {
                cNode = this.contextNode.getPosition();
            } else {
                cNode = this.contextNode;
            }

            while(cNode != null) {
                short cType = cNode.getNodeType();
                if (this.type == 3) {
                    if (cType == 3 || cType == 4) {
                        ++this.cachedIndex;
                    }
                } else if (cType == this.type) {
                    ++this.cachedIndex;
                }

                cNode = this.nextInDocument(cNode);
            }

            return this.cachedIndex;
        }
    }

    // Next node in document order, staying within the subtree of the context node.
    private MinetraNode nextInDocument(MinetraNode aNode) throws XPathException {
        if (aNode.hasChildNodes()) {
            return (MinetraNode)aNode.getFirstChild();
        } else {
            // Climbs with getParentWithin until a sibling appears. Reaching the context node ends
            // the walk with null.
            while(!aNode.equals(this.contextNode)) {
                if (aNode.getNextSibling() != null) {
                    return (MinetraNode)aNode.getNextSibling();
                }

                aNode = aNode.getParentWithin(this.rootNode);
            }

            return null;
        }
    }

    public NodeIteratorBase cloneIterator() throws XPathException {
        // Only the type is copied; the context and root come from a later reset.
        return new NodeTypeNodeSet(this.type);
    }
}
