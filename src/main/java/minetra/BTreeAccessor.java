/*
 * Binds a session to one index root page and forwards each key lookup, removal, range scan and
 * value cursor call to that session with the root page added.
 */
package minetra;

public final class BTreeAccessor extends AbstractRecordStore {
    private final RemoteSession session;

    private final long rootPage;

    public BTreeAccessor(RemoteSession session, long rootpage) {
        this.session = session;
        this.rootPage = rootpage;
    }

    public boolean containsKey(byte[] searchKey) {
        return session.containsKey(rootPage, searchKey);
    }

    public boolean removeKey(byte[] searchKey) {
        return session.removeKey(rootPage, searchKey);
    }

    public KeyIterator openScan(byte[] min, byte[] max, boolean minkeepprefix,
            boolean maxkeepprefix, boolean lowExclusive, boolean highExclusive, boolean desc) {
        // The iterator is built holding the upper bound and direction first; initScan then
        // positions it at the lower bound, so the iterator must exist before that call.
        KeyIterator iterator = new KeyIterator(session, rootPage, max, maxkeepprefix, highExclusive, desc);
        session.initScan(iterator, rootPage, min, minkeepprefix, lowExclusive, desc);
        return iterator;
    }

    public void seekNextKey(KeyIterator iterator) {
        session.nextScan(iterator);
    }

    public KeyValueCursor openValueCursor(byte[] searchKey, int lockLevel) {
        return session.openIterator(rootPage, searchKey, lockLevel);
    }

    /**
     * Moves a cursor obtained from openValueCursor to its next value, taking locks of the given level.
     */
    public void loadNextValue(KeyValueCursor iterator, int lockLevel) {
        session.fetchNextValue(iterator, lockLevel);
    }

    public void flush() {
        // Asks the session to delete the whole index rooted at rootPage.
        session.deleteIndex(rootPage);
    }
}
