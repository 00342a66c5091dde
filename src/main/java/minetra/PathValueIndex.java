package minetra;

/**
 * Index on the values of the nodes matched by a path pattern.
 */
public class PathValueIndex extends PathValueIndexRecord {

    public PathValueIndex(PageHandle page, int slot) {
        super(page, slot);
    }

    /**
     * Parses the pattern, creates the index node, stores the tree built from the pattern and binds
     * the index to the document, in that order.
     */
    public static PathValueIndex create( AbstractNodeDocument context, String name, int options, String pattern ) {
        PathStep spec = PathStep.parse( pattern );
        PathValueIndex index = create( context, 12, name, options );
        PersistentNodeTree head = PersistentNodeTree.build( context, spec );
        index.setValue( head );
        index.bindToContext( context );
        return index;
    }

    public final<T extends TreeNode<T>> T getAdapter(NodeFactory<T> factory) {
        PersistentNodeTree head = getValue();
        return PersistentNodeTree.rebuild( head, factory );
    }

    /**
     * Returns the type of values stored in the index.
     * 
     * @return the type of values stored in the index
     */
    public int getKeyType() {
        // Walks to the last step, whose leaf type decides: the type of its innermost value, or its
        // own type without one; several values ('+') give key type 12. The parser gives every step
        // of the path the same values, and the matcher keys by the last step's.
        PathStep spec = getPathSpec();
        while( spec.getFirstChildStep() != null ) {
            spec = spec.getFirstChildStep();
        }
        while( spec.getFirstChildValue() != null ) {
            spec = spec.getFirstChildValue();
            if( spec.getNextSiblingValue() != null ) return 12;
        }
        int type = spec.getType();
        return ValueIndex.keyTypeOf( type );
    }

    public int getType() {
        return 10;
    }

    public String toString() {
        return "Path value index [" + getPathSpec() + "]";
    }

    public void delete() {
        PersistentNodeTree node = getValue();
        // The stored chain must hold at least one node. next is read before each node is deleted,
        // and the index node itself goes last.
        do {
            PersistentNodeTree next = node.getNext();
            node.delete();
            node = next;
        } while( node != null );
        super.delete();
    }

    public AbstractNodeHandler createUpdater( boolean add ) {
        // The matcher adds or removes each matched value according to add.
        return new IndexedStepMatcher( add, this ) {
            public void onMatch( Object key, ElementImpl value ) {
                PathValueIndex.this.update( key, value, adding );
            }
        };
    }

    public AbstractNodeHandler createLoader() {
        return new IndexedStepMatcher( true, this ) {
            // One cursor serves every match of this matcher and is reset at the end of each
            // document.
            private final PairCallback cursor = PathValueIndex.this.newCursor();

            public void onMatch( Object key, ElementImpl value ) {
                cursor.accept( key, value );
            }

            public void endDocument() {
                cursor.reset();
            }
        };
    }

}
