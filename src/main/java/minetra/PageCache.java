package minetra;

import com.minetra.core.interfaces.MinetraPageCacheIf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * The page frames that the buffer managers of one or more federations share, up to a number of
 * pages. Frames are kept in least recently used order; when there are more than the cache
 * holds, trim evicts the oldest frames that are neither pinned, locked nor dirty. The buffer
 * managers synchronize on this object and wait on it for the flusher.
 */
public final class PageCache implements MinetraPageCacheIf {

    private final int cachePages;

    /** The frames in the cache, least recently used first. */
    private final LinkedHashSet<Page> active = new LinkedHashSet<Page>();

    private PageCache(int cachePages) {
        this.cachePages = cachePages;
    }

    public static PageCache create(int cachePages) {
        if (cachePages <= 0) {
            throw new IllegalArgumentException("cache pages must be positive: " + cachePages);
        }
        return new PageCache(cachePages);
    }

    public int getCachePages() {
        return cachePages;
    }

    /**
     * Add a frame as the most recently used one.
     */
    public synchronized void addActive(Page page) {
        active.remove(page);
        active.add(page);
    }

    /**
     * Make a frame the most recently used one, adding it when it is not in the cache.
     */
    public synchronized void promote(Page page) {
        addActive(page);
    }

    /**
     * Bring back a frame that was evicted but is still wanted.
     *
     * @return true when the frame was not in the cache and was added again
     */
    public synchronized boolean reclaimFromWash(Page page) {
        if (active.contains(page)) {
            return false;
        }
        active.add(page);
        return true;
    }

    /**
     * Take a frame out of the cache.
     */
    public synchronized void retire(Page page) {
        active.remove(page);
    }

    /**
     * Take a frame out of the cache if nothing uses it any more.
     */
    public synchronized void discardIfCollectable(Page page) {
        if (page.isCollectable()) {
            active.remove(page);
        }
    }

    /**
     * A session is done with the frame that it wrote: it becomes the most recently used one.
     */
    public synchronized void releaseToSession(AbstractSession session, Page page) {
        if (!page.isDiscarded()) {
            addActive(page);
        }
    }

    /**
     * Drop a pin of the frame; an unpinned frame may be evicted.
     */
    public synchronized void unpin(Page page) {
        page.unpin();
        // flushPagesBefore() waits on the cache until the flusher has written what it queued.
        notifyAll();
    }

    /** Below this number of frames an overfull cache is not scanned again (see trim). */
    private int nextScanSize;

    /**
     * Evict the least recently used frames that nothing uses until the cache holds no more than
     * its number of pages. When frames in use (a large transaction's dirty pages) keep the cache
     * too full, it is scanned again only after it has grown by an eighth, not for every new frame.
     *
     * @return true when the cache is still too full, so the caller should wait for the flusher
     */
    public synchronized boolean trim() {
        if (active.size() <= cachePages || active.size() < nextScanSize) {
            return false;
        }
        for (Iterator<Page> it = active.iterator(); it.hasNext() && active.size() > cachePages; ) {
            Page page = it.next();
            if (page.isCollectable()) {
                it.remove();
                page.evict();
            }
        }
        boolean full = active.size() > cachePages;
        nextScanSize = full ? active.size() + Math.max(16, active.size() / 8) : 0;
        return full;
    }

    /**
     * Iterate over a copy of the frames, so that the caller may evict while iterating.
     */
    public synchronized Iterator<Page> pageIterator() {
        return new ArrayList<Page>(active).iterator();
    }
}
