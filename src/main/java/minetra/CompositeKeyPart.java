package minetra;

/**
 * Base for cursors placed at a slot of a page.
 */
public abstract class CompositeKeyPart extends PageNode {

    public abstract int getKeyType();
    
    public abstract CompositeKeyPart getNextPart();

    public abstract void assign(CompositeKeyPart src);

    public CompositeKeyPart(PageHandle page, int slot) {
        super(page, slot);
    }
}
