package minetra;

/**
 * Represents an ID attribute index.
 */
public class IdIndex extends PageStoredObject {
	
	/**********************************************************************
	 * Constructors
	 **********************************************************************/

	/**
	 * Loads an index object that was stored in a page.
	 * @param page the page that contains the index object
	 * @param slot the slot number of the index object on the page
	 */
	public IdIndex(PageHandle page, int slot) {
		super(page, slot);
	}

	
	/**
	 * Creates a new ID index object in the context of the provided
	 * document, attaches it to that document and returns it.
	 * @param index
	 * The name of the index to be created.
	 * @param doc
	 * The document that should contain the index.
	 * @param options
	 * Indexing options.
	 * @return the IdIndex instance that was created
	 */
	public static IdIndex create(AbstractNodeDocument doc, String index, int options) {
		// The new object is bound to doc, with its B-tree, before it is returned.
		IdIndex idIndex = (IdIndex)create(doc, 8, index, options);
		idIndex.bindToContext(doc);
		return idIndex;
	}
	
	/**********************************************************************
	 * Definition
	 **********************************************************************/
	public String toString() {return "ID attribute index";}
	public int getType() {return 3;}

	
	/** Returns true if the given attribute is an ID attribute. */
	private static boolean isIdAttribute(AttrImpl attr) {
		// Only attributes of attribute type 1 are indexed. The key is the attribute value and the
		// indexed node is the owner element.
		return attr.getAttrType() == 1;
	}

	/**
	 * Creates a handler that adds or removes the ID attributes of the
	 * visited elements.
	 */
	public AbstractNodeHandler createUpdater(boolean addChange) {

		return new Modifier(addChange) {
			public void visitAttribute(ElementImpl element,
				int uriCode, int eltNameCode,
				AttrImpl attrInfo, int attrUriCode, int attrNameCode,
				boolean variousMode)
			{
				// Calls with variousMode true are ignored here, while createLoader asserts they
				// never occur.
				if(! variousMode) {
					if(isIdAttribute(attrInfo)) {
						IdIndex.this.update(attrInfo.getValue(), element, adding);
					}
				}
			}
		};
	}
	
	/**
	 * Creates a handler that passes the ID attributes of the visited
	 * elements to a callback of this index.
	 */
	public AbstractNodeHandler createLoader() {
		return new Modifier(true) {
			
			// One callback per handler, reset at the end of each document.
			private PairCallback callback = newCursor();
			
			public void visitAttribute(ElementImpl node,
				int uriCode, int eltNameCode,
				AttrImpl attr, int attrUriCode, int attrCode,
				boolean variousMode)
			{
				assert ! variousMode;
				if(isIdAttribute(attr)) {
					callback.accept(attr.getValue(), node);
				}
			}
			
		    public void endDocument() {
				callback.reset();
		    }
		};
	}

	private abstract class Modifier extends AbstractNodeHandler {
		public Modifier(boolean addChange) {
			super(addChange);
		}
		/**
		 * Final, so every handler of this index reports itself as attribute-aware.
		 */
		public final boolean isAttributeAware() {
			return true;
		}	
	}
}
