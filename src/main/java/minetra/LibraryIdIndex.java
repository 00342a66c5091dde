package minetra;

import com.rc.retroweaver.runtime.Autobox;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

public class LibraryIdIndex extends LibraryIdIndexRecord {

    public LibraryIdIndex(PageHandle page, int slot) {
        super(page, slot);
    }

    public static LibraryIdIndex create(AbstractNodeDocument context, String name , int options) {
        LibraryIdIndex index = createRecord(context, 4, name, options);
        // Bound to the context before it is returned to the caller.
        index.bindToContext(context);
        return index;
    }

    public int getKeyType() {
        return 2;
    }

    /**
     * Key is the node's library-child id boxed as a Long. A node that is not an
     * MinetraLibraryChildIf fails the cast.
     */
    public Long libraryChildIdOf(DomNode node) {
        return Autobox.valueOf(((MinetraLibraryChildIf)node).getId());
    }

    public String toString() {
        return "Library id index";
    }

	public int getType() {
		return 1;
	}

    public Object keyOf(DomNode node) {
        return libraryChildIdOf(node);
    }
}
