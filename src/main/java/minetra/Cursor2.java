/*
 * Declares a cursor placed at a page and slot whose root test, writability check and copy-from are
 * left to subclasses.
 */
package minetra;

public abstract class Cursor2 extends PageNode {

    public abstract int isRoot();
    
    public abstract Cursor2 checkWritable();

    public abstract void assign(Cursor2 src);

    public Cursor2(PageHandle page, int slot) {
        super(page, slot);
    }
}
