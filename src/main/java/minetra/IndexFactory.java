/*
 * Builds indexes over a document and fills each one right after creation. Every create method
 * picks a concrete index type from its arguments and hands it to attachIndex, which dispatches on
 * the runtime type. A LibraryIndex is fed each top-level child through a fresh cursor that is
 * reset afterward. A NamedEntryOp goes through the metadata path, and anything else is cast to
 * PageSlotItem for the element path. Each create method returns the index it built.
 */
package minetra;

public class IndexFactory {
    
    /**
     * The checks run in order, so an index that is both a LibraryIndex and a NamedEntryOp takes
     * the library path. For that path the cursor is created, used for every child and only then
     * reset.
     */
    public static void attachIndex(IndexBase index, AbstractNodeDocument context ){
    	if(index instanceof LibraryIndex){
    		PairCallback creator = index.newCursor();
    		indexPointers((LibraryIndex)index, creator, context);
    		creator.reset();
    	} else if(index instanceof NamedEntryOp){
			IndexUpdater.applyMetadataIndex(context, (NamedEntryOp)index);
    	} else {
    		// Any index that is neither a LibraryIndex nor a NamedEntryOp must be a PageSlotItem,
    		// or this cast throws ClassCastException.
    		IndexUpdater.applyElementIndex(context, (PageSlotItem)index);
    	}
  	}

   	/**
   	 * Visits only the direct children of context, from firstChildNode along getNextSiblingNode
   	 * until null, and does not walk deeper descendants. A document with no children indexes
   	 * nothing.
   	 */
   	private static void indexPointers(LibraryIndex index, PairCallback creator, AbstractNodeDocument context){
    		
    	  	for(DomNode pointer = context.firstChildNode(); pointer != null; pointer = pointer.getNextSiblingNode() ){
    	  			index.indexNode(creator, pointer);  
    	  	}
    }

    /**
     * Like every create method here, this runs in two steps: it builds the index through the
     * type's factory, then attaches it, so the index is filled before the caller sees it.
     */
    public static IndexBase createIdAttributeIndex(String name, AbstractNodeDocument context, int options) {
    	IndexBase index = IdIndex.create(context, name, options);
    	attachIndex(index, context);
        return index;
    }

	public static IndexBase createLibraryIdIndex(String name, AbstractNodeDocument context, int options) {
		IndexBase index = LibraryIdIndex.create(context, name, options);
    	attachIndex(index, context);
        return index;
	}

    public static IndexBase createLibraryNameIndex(String name, AbstractNodeDocument context, int options) {
    	IndexBase index = LibraryNameIndex.create(context, name, options);
    	attachIndex(index, context);
        return index;
	}

    //add multi argument indexes
    public static IndexBase createElementAttributeIndex(String name, AbstractNodeDocument context, 
                                                    String elementURI, String elementName,
                                                    String attributeURI, String attributeName, 
                                                    int options) {
																	
        IndexBase index = ValueIndex.createValueIndex(context, name, options, 
        												elementURI, elementName,
                                                    	attributeURI, attributeName);
                                               
		attachIndex(index, context);
        return index;
	}

	//create a name index
	public static IndexBase createMultiNameIndex(String name, AbstractNodeDocument context, String[] names, int options){
  		IndexBase index;
  		// A null name list selects AllElementNameIndex. Otherwise ElementNameIndex is built over the
  		// given names.
  		if(names == null){
			index = AllElementNameIndex.createIndex(context, name, options);
    	} else {
			index = ElementNameIndex.create(context, name, names, options);
    	}
    	attachIndex(index, context);
    	return index;
	}
                                                                                                     
    public static IndexBase createAnalyzedElementIndex(String name, AbstractNodeDocument context, 
                                                    String elementURI, String elementName,
                                                    String attributeURI, String attributeName,
                                                    String analyzerClassName,  int options) {
    	IndexBase index;
		// Option bit 4194304 selects ElementPhraseFullTextIndex and its absence selects ElementFullTextIndex. The
		// options are passed on unchanged.
		if( BitFlags.hasFlags(options, 4194304) ){
       		index = ElementPhraseFullTextIndex.create3(context, name, options, elementURI, elementName,
													attributeURI,	attributeName, analyzerClassName);
       	} else {                                              																	
        	index = ElementFullTextIndex.create(context, name, options, 
        											elementURI, elementName,
                                                    attributeURI, attributeName, 
                                                    analyzerClassName);
        }                                       
		attachIndex(index, context);
        return index;
	}

	public static IndexBase createKeyedIndex(String name, AbstractNodeDocument context, String attributeName,
				int options) {
        IndexBase index = MetadataValueIndex.create(context, name, options, attributeName);

		attachIndex(index, context);
        return index;
	}
                                                                                                                                                                                                                                                                      
	/**
	 * Uses the same option bit as createAnalyzedElementIndex. When it is set, FullTextIndex is
	 * built, and otherwise MetadataFullTextIndex. The options are passed on unchanged.
	 */
	public static IndexBase createAnalyzedKeyIndex(String name, AbstractNodeDocument context, 
                                                    String attributeName,
                                                    String analyzerClassName,
                                                    int options) {
		IndexBase index;                                      
		if( BitFlags.hasFlags(options, 4194304) ){
       		index = FullTextIndex.create(context, name, options, 
													attributeName,	analyzerClassName);
       	} else {
        	index = MetadataFullTextIndex.create(context, name, options, 
													attributeName,
                                                    analyzerClassName);
       	}                                               
		attachIndex(index, context);
        return index;
	}
	
	public static IndexBase createPathIndex(String name, AbstractNodeDocument context, 
            String attributePath, int options) {
		IndexBase index = PathValueIndex.create(context, name, options, attributePath);
	    attachIndex(index, context);
        return index;
	}
	
	/**
	 * Repeats only the fill step on an existing index and creates no new index.
	 */
	public static void indexNode(AbstractNodeDocument context, IndexBase index){
		attachIndex(index, context);
	}
}
