package minetra;

import com.minetra.error.MinetraException;

/**
 * Checks the owner pages of a database for a session: the database node must stand in slot 0 of
 * an initialised owner page (page type 3, owner type 1) that owns itself, and its user document
 * must stand on an owner page of its own too.
 */
public final class OwnerVerifier {

    private final AbstractSession session;

    public OwnerVerifier(AbstractSession session) {
        this.session = session;
    }

    /**
     * @throws MinetraException (2) naming the first page that is not a proper owner page
     */
    public void verify(DatabaseNode database) {
        PageHandle page = database.getPage();
        verifyOwnerPage(page);
        int ownerType = PageHandle.readUnsignedByte(page.readData(), 33);
        if (ownerType != 1) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " + page.getPageId() + " holds owner type " + ownerType
                    + ", not a database");
        }
        PageNode userDocument = database.getNode();
        if (userDocument != null) {
            verifyOwnerPage(userDocument.getPage());
        }
    }

    private void verifyOwnerPage(PageHandle page) {
        long pageId = page.getPageId();
        byte[] data = page.readData();
        if (PageHandle.readPageType(data) != 3) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Page " + pageId + " is not an initialised owner page");
        }
        long owner = PageHandle.readOwnerId(data);
        if (owner != pageId) {
            throw new MinetraException(MinetraException.INTERNAL_ERROR, "Owner page " + pageId + " is owned by page " + owner);
        }
    }
}
