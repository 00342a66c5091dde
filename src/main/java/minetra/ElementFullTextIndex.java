package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.NoSuchElementException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents a Full-text (Lucene) index.
 * <P>
 * Full text index always works with a {@link org.apache.lucene.analysis.Analyzer} which is used for
 * tokenizing the content for indexing.
 * <br>
 * When no analyzer class name is set, a {@link StandardStopAnalyzer} is used.
 */
public class ElementFullTextIndex extends ElementFullTextIndexRecord implements SearchIndex {

    /** This is a pointer to the analyzer that '{@link #createAnalyzer()}' created. */
	private Analyzer analyzer = null;

	/**********************************************************************
	 * Constructor, static creator and initialization
	 **********************************************************************/
	
	/**
	 * Loads an index object that was stored in a page.
	 * @param page the page that contains the index object
	 * @param slot the slot number of the index object on the page
	 */
	public ElementFullTextIndex(PageHandle page, int slot) {
		super(page, slot);
	}


	/** 
	 * Creates a new fulltext index.
	 * <P>
	 * @param doc
	 * The document that should contain the index
	 * @param name
	 * The name that identifies the index
	 * @param options
	 * Indexing options.
	 * @param elementURI
	 * The URI of the element that identifies the parent node
	 * @param elementName
	 * The name of the element that identifies the parent node
	 * @param attributeURI
	 * The URI of the attribute to be indexed.
	 * @param attributeName
	 * The name of the attribute to be indexed.
	 * @param analyzerClassName
	 * The analyzer to use when indexing keys. If the analyzer is not set then
	 * the default analyzer is used.
	 * @return the ElementFullTextIndex instance that was created 
	 */
    
	public static ElementFullTextIndex create(AbstractNodeDocument doc,
			String name,
			int options,
			String elementURI,
			String elementName,
			String attributeURI,
			String attributeName,
			String analyzerClassName) {
		
		// 0x800000 is the same bit that indexesCaseInsensitive tests. Every index made here
		// therefore takes the nextText run traversal wherever that option is consulted.
		options |= 0x800000;
		// create the index
		ElementFullTextIndex index = create(doc, 1,
										name, options, elementName, attributeName,
										elementURI, attributeURI, analyzerClassName);
		index.bindToContext(doc);
		return index;
	}
	 

	/**********************************************************************
	 * Definition
	 **********************************************************************/
	 
	 public int getTypeMask() {
		 return 0;
	 }
	 
	/**********************************************************************
	 * Access properties
	 **********************************************************************/

    
	/**
	 * Returns a token stream that will be used to 
	 * tokenize content that will be indexed.
	 * @return org.apache.lucene.analysis.TokenStream
	 * @param content the text to tokenize
	 */
	public TokenStream tokenize(String content) {
		Reader reader = new StringReader(content);
		Analyzer analyzer = getAnalyzer();
		// The field name passed to the analyzer is null.
		return analyzer.tokenStream(null, reader);
	}
	

	/**
	 * Loads the analyzer with the given class name from the provided session.
	 * @param session the session to use for class loading. 
	 * @param analyzerClassName the name of the analyzer class
	 * @return the analyzer
	 */
	public static Analyzer loadAnalyzer(AbstractSession session, String analyzerClassName) {
		// Class-loading and access failures map to error 1201, and instantiation failures to 1202.
		// The class needs an accessible no-argument constructor. A class that is not an Analyzer
		// fails the cast with an unwrapped ClassCastException.
		try {
			Class<?> clz;
			try {
				clz = session.loadClass(analyzerClassName);
			} catch (ClassNotFoundException e) {
				throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
			}
			return (Analyzer)clz.newInstance();
		} catch (InstantiationException e) {
			throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, e);
		} catch (IllegalAccessException e) {
			throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, e);
		}
	}

	
	/**
	 * Instantiates the analyzer: the default one when no analyzer class name
	 * is set, otherwise the named Lucene {@link Analyzer}.
	 * @return the analyzer
	 */
	private Analyzer createAnalyzer() {
		
		// get analyzer for lucene
		Analyzer result = null;
		String analyzerClassName = getAnalyzerClassName();
		if (analyzerClassName == null) { // default analyzer
			result = new StandardStopAnalyzer(getOptions());
		} else {
			result = loadAnalyzer(getSession(), analyzerClassName);
		}
		return result;
	}

	
	/**
	 * Returns the Token analyzer to use.
	 */
	public Analyzer getAnalyzer() {
		// Created on first use and then kept. Later changes to the analyzer class name or the
		// options do not reach this instance.
		if (analyzer == null) {
			analyzer = createAnalyzer();
		}
		return analyzer;
	}

	
	public int getKeyCount() {
		return 1;
	}

	
	/**
	 * Returns an iterator over information about the nodes that contain the
	 * given term.
	 * @param term String
	 */
	public TermInfoIterator getTermInfo(String term) {
		MinetraNodeIteratorIf iterator = getNodesByKey(term);
		// Every hit reports frequency 1 and no positions.
		return new FullTextTermInfoIterator(iterator);
	}

	
	/**
	 * An implementation of the TermInfoIterator interface that iterates over a
	 * node iterator to provide information about each node iterated over.
	 */
	static final class FullTextTermInfoIterator implements TermInfoIterator {

    	private final MinetraNodeIteratorIf iterator;
		/**
		 * Zero until advance is first called.
		 */
		private long currentId;

		public FullTextTermInfoIterator(MinetraNodeIteratorIf itr) {
			iterator = itr;
		}

		
		/** @see TermInfoIterator */
		public boolean canAdvance() {
			return iterator.hasNext();
		}

		
		/** @see TermInfoIterator */
		public void advance() {
			// advance must precede getNodeId. It throws NoSuchElementException once the node
			// iterator is exhausted.
			if (!canAdvance()) {
				throw new NoSuchElementException();
			}
			currentId = ((DomNode) iterator.next()).getObjectId();
		}

		
		/** @see TermInfoIterator */
		public long getNodeId() {
			return currentId;
		}

		
		/** @see TermInfoIterator */
		public int getFrequency() {
			return 1;
		}

		
		/** @see TermInfoIterator */
		public byte getTypeCode() {
			return 1;
		}

		
		/**
		 * @see TermInfoIterator
		 * @throws UnsupportedOperationException because the index does not
		 *         support phrase queries.
		 */
		public int nextPosition() {
			throw new UnsupportedOperationException(
					"Phrase search for full text indexes without "
					+ "FTI_SUPPORT_PHRASES option not supported");
		}
		
		
		/** @see TermInfoIterator */
		public int getSize() {
			return iterator.size();
		}
	}

	/**
	 * Option bits tested here: phrases 0x100000, attributes 0x200000, case-insensitive 0x800000.
	 * The last one is also set by create.
	 */
	private boolean supportsPhrases() {
		return BitFlags.hasFlags(getOptions(), 1048576);
	}

	
	private boolean includesAttributes() {
		return BitFlags.hasFlags(getOptions(), 2097152);
	}
	
	
	private boolean indexesCaseInsensitive() {
		return BitFlags.hasFlags(getOptions(), 8388608);
	}
	
	

	/**********************************************************************
	 * Index Behavior
	 **********************************************************************/
	
	public String describeIndexKind() {return "Full text index";}
	
	public int getType() {return 7;}
	public int getKeyType() {return 0;}

	
	/**
	 * Returns the string representation of this index.
	 */
	public String toString() {
		String string = super.toString();
		StringBuffer sb = new StringBuffer();
		sb.append(string);
		sb.append(" [");
		appendQuoted(sb,
				getAnalyzerClassName());
		sb.append(']');				
		return sb.toString();
	}


	/**
	 * Returns the next node in the iteration that covers all descendants of
	 * top, or null once the end of that iteration has been reached. The
	 * current node of the iteration is given by current. When attributes is
	 * true, attributes of elements are visited as well.
	 * <P>
	 * The excludeAttributes flag indicates whether the current node may be
	 * entered, i.e. whether its attributes and children are visited.
	 */
	private static Node nextNode(DomNode top, Node current,
		boolean attributes, boolean excludeAttributes) {
		// With attributes on, an element's attributes come before its children. After the last
		// attribute the walk enters the owner's children.
		if(attributes) {
			switch(current.getNodeType()) {
			case Node.ELEMENT_NODE:
				// when the element is entered, its attributes
				// are visited first
				if(excludeAttributes) {
					AttrImpl result = ((ElementImpl)current).getFirstAttribute();
					if(result != null) {
						// go immediate to the first attribute
						return result;
					}
				}
				break;
			case Node.ATTRIBUTE_NODE:
				AttrImpl toJump = (AttrImpl)current;
				AttrImpl result = toJump.getNextAttr();
				if(result != null) {
					// go immediate to next attribute
					return result;
				} else {
					// continue with the children of the owner
					// of the attribute
					current = toJump.getOwnerElement();
					// Forcing entry here makes the owner's children follow its last attribute,
					// even when the caller passed false.
					excludeAttributes = true;
				}
				break;
			}
		}

		if(excludeAttributes) {
			// traverse to all descendants then (we will traverse into
			// attributes in the block for element/attribute node above)
			Node result = current.getFirstChild();
			if(result != null) {
				return result;
			}
		}
		
		// current must lie in top's subtree, because the climb stops only when it reaches top.
		while(!top.equals(current)) {
			Node result = current.getNextSibling();
			if(result != null) {
				return result;
			} else {
				// go back up to the parent then
				current = current.getParentNode();
			}
		}
		
		// reached the end of the current subtree
		return null;
	}

	
	/**
	 * Returns the next attribute, text or CDATA node that is reachable from
	 * top using nextNode(top, current, attributes, exclude), without entering
	 * the node to skip.
	 */
	private static Node nextSkipping(DomNode top, DomNode skip,
		Node current, boolean attributes) {
		
		for(;;) {
			// exclude is reset for every outer round, so nodes reached after the skipped one are
			// entered normally.
			boolean exclude = true;
			do {
				current = nextNode(top, current, attributes, exclude);
				if(current == null) {
					return null;
				}
				// do not enter the node to skip
				exclude = skip == null || !exclude || !skip.equals(current);
			} while(!exclude);
			
			// Only attribute, text and CDATA nodes are returned. Elements and other nodes are only
			// walked through.
			switch(current.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				return current;
			}
		}
	}


	/**
	 * Cursor for the in place node iteration.
	 */
	private static final class NodeRef {
		/** Reference. */
		public Node node;
		
		/** Whether the given node has been consumed. */
		public boolean consumed;

		/** Whether the node is still the starting node. */
		public boolean fresh;

		/**
		 * Creates a new NodeRef with the given (initial) current node.
		 * @param x the current node to be used for initialization.
		 */
		public NodeRef(Node x) {
			// A new ref is unconsumed, so the first advance enters the start node.
			node = x;
			fresh = true;
		}
	}

	
	/** In place node iteration. */
	private static Node advance(NodeRef ref, boolean attributes) {
		// Unlike nextNode, this walk also returns each element again on the way up, marked
		// consumed, so nextText can end a text run there. A consumed node is never entered again.
		Node current = ref.node;
		boolean exclude = ! ref.consumed;
		ref.consumed = false;
		
		if(attributes) {
			switch(current.getNodeType()) {
			case Node.ELEMENT_NODE:
				// when the element is entered, its attributes
				// are visited first
				if(exclude) {
					AttrImpl result = ((ElementImpl)current).getFirstAttribute();
					if(result != null) {
						// go immediate to the first attribute
						return result;
					}
				}
				break;
			case Node.ATTRIBUTE_NODE:
				AttrImpl toJump = (AttrImpl)current;
				AttrImpl result = toJump.getNextAttr();
				if(result != null) {
					// go immediate to next attribute
					return result;
				} else {
					// continue with the children of the owner of the
					// attribute, or with the owner itself if it has none
					Element parent = toJump.getOwnerElement();
					Node child = parent.getFirstChild();
					if (child!=null) return child;
					// An owner without children is returned consumed, so the next step goes to its
					// sibling or parent.
					ref.consumed=true;
					return parent;
				}
			}
		}

		if(exclude) {
			// traverse to all descendants then (we will traverse into
			// attributes in the block for element/attribute node above)
			Node result = current.getFirstChild();
			if(result != null) {
				return result;
			}
		}

		// Only the start node is fresh. If it has nothing to enter it is returned consumed, which
		// ends the walk in nextText.
		if(ref.fresh) {
			ref.consumed = true;
			return current;
		} else {
			Node result = current.getNextSibling();
			if(result != null) {
				return result;
			} else {
				// go back up to the parent then
				ref.consumed = true;
				// Climbing returns the parent itself, consumed, and its next sibling follows on
				// the next call.
				return current.getParentNode();
			}
		}
    }

	
	/**
	 * Advances ref to the next node, without entering the node to skip.
	 */
	private static void advanceSkipping(
		DomNode skip, NodeRef ref, boolean attributes
	) {
		// The skip node is still stored in ref.node but marked consumed, so the next advance steps
		// past it instead of entering it.
		for(;;) {
			Node result = advance(ref, attributes);
			
			ref.node = result;
			ref.fresh = false;
			
			if(skip != null && skip.equals(result)) {
				ref.consumed = true;
			} else {
				break;
			}
		}

	}

	
	/**
	 * Returns the value of the next attribute or the concatenation of the
	 * next run of text nodes below top, or null once the traversal of top
	 * has finished.
	 */
	private static String nextText(
		DomNode top, DomNode skip, NodeRef ref, boolean attributes
	) {
		// top is tested before advancing. Once the walk has climbed back to top it is consumed
		// there, and the following call returns null.
		String completeText = null;
		StringBuffer extraText = null;
		
		for(;;) {
			if(ref.consumed && top.equals(ref.node)) {
				return null;
			}
			
			advanceSkipping(skip, ref, attributes);

			switch(ref.node.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				return ref.node.getNodeValue();

			case Node.TEXT_NODE: // fall through
			case Node.CDATA_SECTION_NODE:
				String text = ref.node.getNodeValue();
				if(completeText == null) {
					completeText = text;
				} else {
					if(extraText == null) {
						// The buffer is created only when a second text node joins the run. A
						// single-node run returns its value without copying.
						extraText = new StringBuffer(completeText);
					}
					extraText.append(text);
				}				
				break;
			
			// Entity references do not end a run, so text on both sides of one is joined.
			case Node.ENTITY_REFERENCE_NODE:
				// do nothing
				break;
				
			// Any other node, including an element being entered or left, ends a pending run.
			// Adjacent text and CDATA nodes are therefore tokenized as one string, whereas
			// indexTextNodes tokenizes them separately.
			default:
				if(completeText != null) {
					return (extraText == null) ? completeText
											   : extraText.toString();
				}
			}
		}
	}
	
	public Object getIndexValue(DomNode node, int position) {
		return node;
	}
    
	// assume(position >= 0)
	private int indexText(DomNode elem,
		String text, PairCallback creator, boolean addChange, int position) {
		
		try {
		    TokenStream ts = tokenize(text);
		    Token token = ts.next();
		    while (token!=null) {					
				String key = token.termText();
				// Positions continue across calls: a run of three tokens starting at 0 returns 3,
				// and the next run starts at 3. getIndexValue ignores the position, so every key
				// points at elem rather than at the text node.
				Object indexValue = getIndexValue(elem, position++);
				// With a creator, the keys go only to it and addChange is not used.
				if(creator == null) {
					if(addChange) {
						put(key, indexValue);
					} else {
						removeEntry(key, indexValue);
					}
				} else {
					creator.accept(key, indexValue);
				}
		    	token = ts.next();
		    }
		    
			return position;
		    
		}
		catch (IOException ioe) {
			// An IOException from the token stream maps to error 2.
			throw new MinetraException(MinetraException.INTERNAL_ERROR,ioe);
		}
	}
	
	


	/**
	 * Visits every descendant text node of elem and calls indexText on it,
	 * adding or removing its keys.
	 */
	private void indexTextNodes(ElementImpl elem, boolean addChange)
	{													   
		// Each text or CDATA node is tokenized on its own, with one position counter for the whole
		// element.
		Node text = elem;
		boolean attributes = includesAttributes();
		int position = 0;
		
		while((text = nextSkipping(elem, null, text, attributes)) != null) {
			position = indexText(elem, text.getNodeValue(), null,
								 addChange, position);
		}
	}

	
	/**
	 * Visits every run of descendant text nodes of elem and calls indexText
	 * on it, adding or removing its keys.
	 */
	private void indexTextRefs(ElementImpl elem, boolean addChange)
	{
		NodeRef ref = new NodeRef(elem);
		boolean attributes = includesAttributes();
		int position = 0;
		String text;
		
		while((text = nextText(elem, null, ref, attributes)) != null) {
			position = indexText(elem, text, null, addChange, position);
		}
	}


	/**
	 * Re-indexes the text of the element if the index supports phrases,
	 * otherwise leaves it to the superclass.
	 */
	public void indexOnFinish(ElementImpl elem, DomNode locationNode, boolean startingObject) {
		// With phrase support, the case-insensitive bit chooses run-based or node-by-node
		// traversal. Both remove and then re-add the keys of elem.
		if(supportsPhrases()) {
			if(indexesCaseInsensitive()) {
				reindexTextRefs(elem, locationNode, startingObject);
			} else {
				reindexTextNodes(elem, locationNode, startingObject);
			}
		} else {
			// not phrase-aware
			super.indexOnFinish(elem, locationNode, startingObject);
		}
	}

	
	/**
	 * Removes the keys of the element text, then adds them again; the given
	 * descendant is left out of the first pass when startingObject is true,
	 * otherwise out of the second.
	 */
	private void reindexTextRefs(ElementImpl elem, DomNode bastard, boolean startingObject) {
		
		// The removal pass leaves out the located descendant only when startingObject is true. The
		// adding pass leaves it out only when startingObject is false.
		DomNode particular = (startingObject ? bastard : null);
		
		NodeRef ref = new NodeRef(elem);
		boolean attributes = includesAttributes();
		int position = 0;
		String text;
		
		while((text = nextText(elem, particular, ref, attributes)) != null) {
			position = indexText(elem, text, null, false, position);
		}
		
		particular = (startingObject ? null : bastard);
		// A new ref and position 0 are needed. The first loop leaves ref consumed at elem, which
		// would end the second loop at once, and both passes must number tokens from the same
		// origin.
		ref = new NodeRef(elem);
		position = 0;
		
		while((text = nextText(elem, particular, ref, attributes)) != null) {
			position = indexText(elem, text, null, true, position);
		}
	}


	/**
	 * Like reindexTextRefs, but visits the text nodes one by one.
	 */
	private void reindexTextNodes(ElementImpl elem, DomNode bastard, boolean startingObject) {
		
		DomNode particular = (startingObject ? bastard : null);

		Node text = elem;
		boolean attributes = includesAttributes();
		int position = 0;
		
		while((text = nextSkipping(elem, particular, text,
			attributes)) != null)
		{
			position = indexText(elem, text.getNodeValue(), null,
								 false, position);
		}

		
		//------------------------------------------------------------
		
		particular = (startingObject ? null : bastard);

		// Restarting at elem and position 0 numbers the added keys from the same origin as the
		// removed ones.
		text = elem;
		position = 0;
		
		while((text = nextSkipping(elem, particular, text,
			attributes)) != null)
		{
			position = indexText(elem, text.getNodeValue(), null,
								 true, position);
		}
	}

	
	public boolean isElementIndex() {
		return true;
	}


	@Override
	public final int getNullMode() {
		// Nonzero only for an index without an attribute name: 2 with phrase support, 1 without.
		if(getAttributeName() == null) {
			return supportsPhrases() ? 2
									 : 1;
		} else {
			return 0;
		}
	}

	
	@Override
	public final int getDefaultMode() {
		// Same as getNullMode, but it also requires the attribute option.
		if(includesAttributes() && (getAttributeName() == null)) {
			return supportsPhrases() ? 2
									 : 1;
		} else {
			return 0;
		}
	}


	@Override
	public void indexElement(ElementImpl elem, boolean addChange) {
		// Children are indexed only when adding, and only without phrase support. Text keys are
		// then added or removed.
		if(addChange) {
			indexChildren(elem);
		}

		if(indexesCaseInsensitive()) {
			indexTextRefs(elem, addChange);
		} else {
			indexTextNodes(elem, addChange);
		}
	}


	public void indexAttribute(ElementImpl elem, AttrImpl attr, boolean addChange) {
		// Each attribute value is numbered from position 0, independent of the element text.
		indexText(elem, attr.getNodeValue(), null, addChange, 0);
	}


	/**
	 * @param creator receives the keys of the element text
	 */
	@Override
	public void createForElement(PairCallback creator, ElementImpl elem) {
		// Unlike indexElement, this always walks text runs, whatever the case-insensitive option.
		// Passing addChange false has no effect because a creator is given.
		indexChildren(elem);

		NodeRef ref = new NodeRef(elem);
		boolean attributes = includesAttributes();
		int position = 0;
		String text;
		
		while((text = nextText(elem, null, ref, attributes)) != null) {
			position = indexText(elem, text, creator, false, position);
		}
	}


	@Override
	public void createForAttribute(PairCallback creator, ElementImpl elem, AttrImpl attr) {
		indexText(elem, attr.getValue(), creator, false, 0);
	}


	/**
	 * Indexes the child node of the element when phrases are not supported.
	 */
	private void indexChildren(ElementImpl top) {
		// Only the single node returned by getChildNode is checked to be the only text child.
		if(! supportsPhrases()) {
			Node child = top.getChildNode();
			if(child != null) {
				checkSingleTextChild(child);
			}
		}
	}
}
