package minetra;

/**
 * An abstract partial implementation for sequence result components with a single item.
 * <p>
 * Provides an implementation of getFlags(), and an implementation of nextValue() in
 * terms of an abstract method getValue(), returning the single item
 *
 */
public abstract class SingleItemResult extends SequenceResult{

    /**
     * Once this flag is true, nextValue returns null. Nothing here resets it, so getValue is
     * reached through nextValue at most once.
     */
    public boolean consumed = false;

    public abstract XPathValue getValue();

    public SingleItemResult(QueryContext context) { 
        super(context);
    }

    /**
     * Returns the single item on the first call and null on every later call.
     */
    public XPathValue nextValue() {
        if(consumed){ 
            return null;
        }
        consumed = true;
        return getValue();
    }
    
    public int getFlags(){ 
        return 15;
    }
    
}
