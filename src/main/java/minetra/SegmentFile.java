package minetra;

import com.minetra.error.MinetraException;
import com.minetra.kernel.schema.FileType;
import com.minetra.kernel.schema.SegmentType;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Represents a file in a segment
 *
 */
public final class SegmentFile
{
    private final ServerSegment segment;
    /**
     * The file on disk
     */
    private final File file;
    /**
     * The path of this file, relative to the segment
     */
    private final String path;
    /**
     * The identifier of the file.
     */
    private final int id;
    /**
     * Indicates if we open the file for reading only or read/write.
     */
    private final boolean readOnly;

    /**
     * Header page layout used below: LSN at byte 19 (8 bytes), maximum file size at 27 (8 bytes),
     * maximum page count at 35 and pages in use at 42 (7 bytes each).
     */
    private long lsn;
    private boolean deleted;
    private boolean dirty;

    private OpenFileCache.Open open;

    public SegmentFile(ServerSegment segment, File file, String path, int id, boolean readonlyFederation)
    {
        this.segment = segment;
        this.file = file;
        this.path = path;
        this.id = id;
        // A file the process cannot write is opened read-only even in a writable federation. A
        // missing temp file is opened for writing, so initHeader creates it.
        this.readOnly = readonlyFederation || !file.canWrite() && (file.exists() || !segment.isTemp());
        try
        {
            RandomAccessFile raf = openFile();
            try
            {
                // Temp segment files get a fresh header; other files only load their stored LSN.
                // The file is closed either way, and I/O errors surface as error 2006.
                if (segment.isTemp())
                    initHeader(raf);
                else
                    readHeader(raf);
            }
            finally
            {
                raf.close();
            }
        }
        catch (IOException e)
        {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public OpenFileCache.Open openFile()
    {
        String mode = readOnly ? "r" : "rw";
        try
        {
            return new OpenFileCache.Open(file, mode, this);
        }
        catch (IOException e)
        {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    private void initHeader(RandomAccessFile raf) throws IOException
    {
        long maxSize;
        // 35 is where the 8-byte size field at 27 ends; shorter files start with no maximum.
        if (raf.length() >= 35)
        {
            // Preserve the old maxSize
            raf.seek(27);
            byte[] buf = new byte[8];
            raf.read(buf);
            maxSize = PageHandle.readLong(buf, 0);
        } else
            maxSize = 0;

        int pagesize = getPageSize();
        long headerId = getHeaderId();
        byte[] headerData = new byte[pagesize];
        PageHandle.writeLong(headerData, 27, maxSize);
        // The page limit is the size rounded down to whole pages, e.g. 10000 bytes with 4096-byte
        // pages gives 2. A size of 0 stays 0, meaning no limit.
        PageHandle.writeLong56(headerData, 35, maxSize/getPageSize());
        // The count starts at 1 because the header page itself is the first page.
        PageHandle.writeLong56(headerData, 42, 1);
        segment.initSuperPageHeader(headerData, headerId);
        Page.initPageHeader(headerData, headerId);

        // Write the data from the page to disk.
        raf.seek(0);
        raf.write(headerData);
        // Truncates the file to the header page alone.
        raf.setLength(pagesize);
    }

    /**
     * Reads the header information from this file.
     * @param raf an open stream to the file
     * @throws IOException on I/O error
     */
    private void readHeader(RandomAccessFile raf) throws IOException
    {
        // 49 = 42 + 7, the end of the page count field; shorter files keep LSN 0.
        if (raf.length() >= 49)
        {
            raf.seek(19);
            byte[] buf = new byte[8];
            raf.read(buf);
            lsn = PageHandle.readLong(buf, 0);
        }
    }

    private ServerCore getServer()
    {
        return segment.getServer();
    }

    private int getPageSize()
    {
        return getServer().getPageSize();
    }

    /**
     * @return the canonical file name for this file.
     */
    public String getCanonicalPath()
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new MinetraException(MinetraException.IO_ERROR, e);
        }
    }

    public String getPath()
    {
        return path;
    }

    public int getId()
    {
        return id;
    }

    public long getLsn()
    {
        return lsn;
    }

    /**
     * Returns the number of pages allocated for this file.
     * @return the number of pages in this file
     */
    public long getNumPages()
    {
        // Reads the count from the cached header page, not from the file length.
        ServerCore server = getServer();
        long headerId = getHeaderId();
        Page headerPage = server.getPageCache().getPage(server, headerId);
        byte[] headerData = headerPage.getData();

        return PageHandle.readLong56(headerData, 42);
    }

    public synchronized long getMaxFileSize()
    {
        ServerCore server = getServer();
        long headerId = getHeaderId();
        Page headerPage = server.getPageCache().getPage(server, headerId);
        byte[] headerData = headerPage.getData();

        return PageHandle.readLong(headerData, 27);
    }

    private void writeHeader(TransactionSession session, long lsn, long maxFileSize)
    {
        long maxPages = maxFileSize / getPageSize();
        long headerId = getHeaderId();
        Page headerPage;
        headerPage = session.getStore().getPage(session.getEngine(), headerId, lsn);

        // An LSN of 0 means a new change: it is logged and the returned LSN is used. A nonzero LSN
        // is a replay and is not logged again. Temp segments are never logged.
        if (lsn == 0 && !segment.isTemp())
            lsn = session.logPageValue(headerId, maxFileSize);
        byte[] headerData = headerPage.getData();

        PageHandle.writeLong(headerData, 27, maxFileSize);
        PageHandle.writeLong56(headerData, 35, maxPages);
        headerPage.setPendingLsn(lsn);
        headerPage.commit();
    }

    public synchronized void setMaxFileSize(TransactionSession session, long maxFileSize)
    {
        writeHeader(session, 0, maxFileSize);
    }

    /**
     * Replay path: the LSN comes from the log, so it must be nonzero and the segment persistent.
     */
    public void setMaxFileSizeAt(TransactionSession session, long lsn, long maxFileSize)
    {
        assert !segment.isTemp();
        assert lsn != 0;
        writeHeader(session, lsn, maxFileSize);
    }

    /**
     * Describe this segment on a segment description.
     * @param segmentDesc the segment to add new files to.
     */
    public void describeSegment(SegmentType segmentDesc)
    {
        FileType fileDesc = segmentDesc.addNewFile();
        fileDesc.setPath(path);
        fileDesc.setId(id);
    }

    public ServerSegment getSegment()
    {
        return segment;
    }

    public long getHeaderId()
    {
        // File id in the bits above 34, page number in the low 34 bits. The long cast is needed,
        // since an int shifted by 34 moves only 2 places. Example: id 3 gives 51539607552, and its
        // first data page is one more.
        return (long)id <<34;
    }

    private void resetHeader(TransactionSession session, long lsn)
    {
        long headerId = getHeaderId();
        Page headerPage;
        headerPage = session.getStore().getPageForUpdate(session.getEngine(), headerId, lsn);
        // A zero LSN logs a page free; replays pass the logged LSN instead. The LSN is kept in the
        // field and written at byte 19, where readHeader finds it.
        if (lsn == 0)
        {
            assert !segment.isTemp();
            lsn = session.logPageFree(headerId);
        }
        this.lsn = lsn;
        byte[] headerData = headerPage.getData();
        // Set the maximum of the file to zero (no maximum) and the number of pages in use to 1; the header is not counted there
        PageHandle.writeLong(headerData, 27, 0);
        PageHandle.writeLong56(headerData, 35, 0);
        PageHandle.writeLong56(headerData, 42, 1);
        PageHandle.writeLong(headerData, 19, lsn);
        headerPage.setPendingLsn(lsn);
        headerPage.commit();
    }

    /**
     * Effectively marks all pages of this file as free.
     */
    public void createHeader(TransactionSession session)
    {
        // Temp files are skipped; initHeader already wrote their header.
        if (!segment.isTemp())
            resetHeader(session, 0);
    }

    /**
     * Clears the file's contents.
     */
    public void resetFile(TransactionSession session, long lsn)
    {
        assert !segment.isTemp();
        assert lsn != 0;
        try
        {
            // truncate the file
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try
            {
                // Make sure there are no pages in the file anymore, so we can be sure
                // that the header page has been resetted to 0 pages
                raf.setLength(0);
            }
            finally
            {
                raf.close();
            }
        }
        catch (IOException ioe)
        {
            throw new MinetraException(MinetraException.IO_ERROR, ioe);
        }

        // and mark it as free
        resetHeader(session, lsn);
    }

    /**
     * Returns 0 when checkLimit is on, a maximum is set and the file already holds maxPages pages.
     * Otherwise the new id is headerId plus the current count, e.g. count 1 gives headerId + 1.
     */
    public long allocatePage(TransactionSession session, boolean checkLimit)
    {
        long headerId = getHeaderId();
        Page headerPage = session.getStore().getPage(session.getEngine(), headerId);
        byte[] headerData = headerPage.getData();
        long currentPages = PageHandle.readLong56(headerData, 42);
        // if a maximum is set and we reached it, fail
        if (checkLimit)
        {
            long maxFileSize = PageHandle.readLong(headerData, 27);
            if (maxFileSize != 0)
            {
                long maxPages = PageHandle.readLong56(headerData, 35);
                if (currentPages >= maxPages)
                    return 0;
            }
        }
        // The header is fetched again for update and its data re-read before the new count is
        // written.
        headerPage = session.getStore().getPageForUpdate(session.getEngine(), headerId);
        headerData = headerPage.getData();
        currentPages = PageHandle.readLong56(headerData, 42);
        // try to log it
        long pageid = headerId+currentPages;
        // Temp segments are not logged; their pending LSN is 0.
        long lsn = segment.isTemp() ? 0 : session.logPageAllocFree(pageid);
        PageHandle.writeLong56(headerData, 42, currentPages+1);
        headerPage.setPendingLsn(lsn);
        headerPage.commit();

        return pageid;
    }

    public void updatePageCount(TransactionSession session, long lsn, long pageid)
    {
        assert !segment.isTemp();
        long headerId = getHeaderId();
        Page headerPage = session.getStore().getPage(session.getEngine(), headerId, lsn);

        // Applied only when the record is newer than the header's pending LSN, so replaying it
        // twice changes nothing. The count becomes the page index plus 1, e.g. page headerId + 5
        // gives 6.
        if (lsn > headerPage.getPendingLsn())
        {
            byte[] headerData = headerPage.getData();
            long currentPages = pageid - headerId;
            assert currentPages > 0 : lsn;
            PageHandle.writeLong56(headerData, 42, currentPages + 1);
            headerPage.setPendingLsn(lsn);
        }
        headerPage.commit();
    }

    /**
     * Marks this file as being dirty.
     */
    public void markDirty()
    {
        dirty = true;
    }

    /**
     * Returns true once per markDirty and clears the flag; temp files never report dirty.
     */
    public boolean consumeDirty()
    {
        if (dirty && !segment.isTemp())
        {
            dirty = false;
            return true;
        }
        return false;
    }

    /**
     * Opens a <code>RandomAccessFile</code> on this file in <code>"r"</code>
     * (read-only) mode. The caller is responsible for closing it.
     *
     * @return the opened file, or <code>null</code> if this file was deleted
     */
    public synchronized RandomAccessFile openReadStream()
            throws IOException
    {
        if (deleted)
            return null;

        return new RandomAccessFile(file, "r");
    }

    /**
     * Delete this file.
     */
    public synchronized void delete()
    {
        // The flag is set under the same lock as openReadStream, so no read stream is opened after
        // this.
        deleted = true;
        file.delete();
    }

    public OpenFileCache.Open getOpen()
    {
        return open;
    }

    public void setOpen(OpenFileCache.Open open)
    {
        this.open = open;
    }
}
