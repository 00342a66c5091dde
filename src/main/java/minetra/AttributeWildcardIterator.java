package minetra;

import org.w3c.dom.NamedNodeMap;

/**
* A navigational NodeIteratorBase implementation for an iterator on a node
* that returns the nodes of its attributes (if any). Nodes without an
* attribute map return null.
*/
public class AttributeWildcardIterator extends NodeIteratorBase {
	
	private transient NamedNodeMap attributes ;
	private int index;
	
	public AttributeWildcardIterator() throws XPathException {}
	
 	/** Gives the first node of this NodeIteratorBase. 
 	* @return the first node of this NodeIteratorBase 
 	*/ 
   	public MinetraNode firstNode() throws XPathException {
   		return firstMatch();
   	}
   	
	/**
	* Gives the first node of this NodeIteratorBase.
	*
	* @return the first MATCHING node of this NodeIteratorBase
	*/
	public MinetraNode firstMatch() throws XPathException {
        count = 0;
		index=0;
		// The map is kept so nextNode can continue from it. nextNode needs a prior firstMatch that
		// found a non-null map.
		attributes = contextNode.getAttributes() ;
		if( attributes == null ) {
			currentNode = null;
			return currentNode ;
		}
		// The body returns on the first pass, so this only takes item 0 when the map is not empty.
		for (int i=0; i < attributes.getLength(); i++) {
            index = i;
			currentNode = (MinetraNode) attributes.item(i);
			count++;
			return currentNode;
		}
		//no attributes at all
		currentNode = null;
		return currentNode ;
	}
	
	/**
	* Gives the next node from this NodeIteratorBase, the next attribute.
	*
	* @return the next MATCHING node of this NodeIteratorBase
	*/
	public MinetraNode nextNode() throws XPathException {
		// index is the position of the last attribute returned, so count is always index + 1.
		int i = index + 1 ;
		if( i < attributes.getLength() ) {
            index = i;
            currentNode = (MinetraNode)attributes.item( i ) ;
            count++;
			return currentNode ;
		} else {
			//no more attributes
			currentNode = null ;
			return currentNode ;
		}
	}
	
	/**
	* Gives the last position of this NodeIteratorBase.
	*
	* @return the last position
	*/
    public int lastPosition() throws XPathException  {
   		if (cachedIndex!=-1)    //return cached
   			return cachedIndex;
        cachedIndex = 0;
        // This local map shadows the field, so computing the length leaves the iteration state of
        // firstMatch and nextNode untouched.
        NamedNodeMap attributes = contextNode.getAttributes() ;
        if( attributes == null ) {
            cachedIndex = 0;
            return cachedIndex;
        }
		cachedIndex = attributes.getLength();
   		return cachedIndex;
    }
	
	/**
	* Clones this NodeIteraotrBase for iteration in a circular path.
	*
	* @return a clone of this NodeIteratorBase
	*/
	public NodeIteratorBase cloneIterator() throws XPathException {
		return new AttributeWildcardIterator();
	}
}
