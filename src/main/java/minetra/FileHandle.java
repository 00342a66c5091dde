/*
 * Wraps a segment file for one transaction session. Sizes come from the file, the page size comes
 * from the session's store, and segment access and size limits pass the session along.
 */
package minetra;

import com.minetra.core.interfaces.MinetraSegmentIf;

public final class FileHandle extends FileLengthSource
{
  private final TransactionSession session;
  private final SegmentFile file;

  public FileHandle( SegmentFile f, TransactionSession s )
  {
    file = f; 
    session=s;
  }
  /**
   * The store of the session.
   **/
  private PageStore getContext()
  {
    return session.getServer();
  }
  public long getLength()
  { return file.getHeaderId(); }

  public int hashCode()
  {
    return file.hashCode();
  }

  public boolean equals(Object o)
  {
    if (o instanceof FileHandle)
    {
      FileHandle ref=(FileHandle) o;
      // Handles are equal only when both the file and the session are the same objects; hashCode
      // uses only the file, which equal handles always share.
      return (ref.file==file && ref.session==session);
    }
    return false;
  }

  public String getFileName()
  {
    return file.getCanonicalPath();
  }
  
  public MinetraSegmentIf getSegment()
  {     
    return new LocalSegment(file.getSegment(), session);
  }

  public long getMaxFileSize()
  {
    return file.getMaxFileSize();
  }

  public void setMaxFileSize(long maxFileSize)
  {
    file.setMaxFileSize(session, maxFileSize);
  }

  public long getCurrentFileSize()
  {
     long pages=file.getNumPages();
     // Size in bytes is the page count times the page size, e.g. 10 pages of 4096 bytes give
     // 40960.
     return pages*getContext().getPageSize();
  }
}
