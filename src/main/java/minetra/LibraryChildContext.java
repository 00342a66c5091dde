package minetra;

/**
 * The context of a child in its library: its previous and next sibling among the library's
 * children and its node in the library's balanced tree of children, which orders them.
 * SiblingLink is its record layout.
 */
public final class LibraryChildContext extends SiblingLink {

    public LibraryChildContext(PageHandle page, int slot) {
        super(page, slot);
    }
}
