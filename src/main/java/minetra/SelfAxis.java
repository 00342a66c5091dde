package minetra;

import org.w3c.dom.Node;

/**
*
*  A NodeIteratorBase that iterates over the context node itself, if it
*  is an element.
*
*
*/
public class SelfAxis extends NodeIteratorBase {

        public SelfAxis() throws XPathException {
        }

        /**
        *  Returns the first node of this NodeIteratorBase.
        *
        *
        *  @return			the first node of this NodeIteratorBase
        */
        public MinetraNode firstNode() throws XPathException {
                return firstMatch();
        }

        /**
        *  Gives the first node of this NodeIteratorBase.
        *
        *
        *  @return			the first MATCHING node of this NodeIteratorBase
        */
        public MinetraNode firstMatch() throws XPathException {
                count=0;
        	currentNode = contextNode;
                // Only an element matches; for any other node type the iteration is empty and
                // count stays 0.
                if(currentNode.getNodeType()==Node.ELEMENT_NODE)
                        count++;
                else
                        currentNode = null;
                return currentNode;
        }

        /**
        *  Gives the next node from this NodeIteratorBase. There is
        *  never a next node.
        *
        *
        *  @return					the next MATCHING node of this NodeIteratorBase
        */
        public MinetraNode nextNode() throws XPathException {

                // The self axis yields at most one node, so iteration always ends after the first.
                currentNode = null;


                return currentNode;
        }

        /**
        *  Gives the last position of this NodeIteratorBase.
        *
        *  @return					the last position
        */
        public int lastPosition() throws XPathException {
                // Same caching rule as the other axes: the result is 1 for an element and 0
                // otherwise, matching what firstMatch yields.
                if(cachedIndex!=-1)
                	return cachedIndex;
                cachedIndex = 0;
                MinetraNode cNode = contextNode;
                if(cNode.getNodeType()==Node.ELEMENT_NODE)
                        cachedIndex = 1;
                return cachedIndex;
        }

        /**
        *  Clones this NodeIteraotrBase for iteration in a circular path.
        *
        *  @return					a clone of this NodeIteratorBase
        */
        public NodeIteratorBase cloneIterator() throws XPathException {
                // Returns a fresh iterator with no position or count.
                return new SelfAxis();
        }
}
