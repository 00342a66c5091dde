/*
 * Reads and rewrites an XML federation set file while holding an exclusive lock, which is a
 * sibling file with the ".lock" suffix. Each public operation acquires the lock, parses the file
 * and releases the lock in a finally block. A write first copies the current file to a ".old"
 * backup and then overwrites it. Subclasses supply the actual change through the abstract
 * swapValue, which edits the parsed document and returns the previous value. IOExceptions reach
 * callers wrapped in RuntimeException.
 */
package minetra;

import com.minetra.federationset.schema.FederationSetDocument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

import org.apache.xmlbeans.XmlException;

public abstract class LockedFile extends StringMap
  {
    private final File file;
    private final File backupFile;
    private final File lockFile;

    public abstract String swapValue(FederationSetDocument doc, String key, String value);
    
    public LockedFile(String name)
    {
      this.file = new File(name);
      this.backupFile = new File(name + ".old");
      this.lockFile = new File(name + ".lock");
    }

    /**
     * createNewFile is atomic, so only one process can create the lock. Other processes poll every
     * 100 ms.
     */
    private void acquireLock() throws IOException
    {
      long start = System.currentTimeMillis();
      while(!lockFile.createNewFile()) {
        // The timeout is measured from the existing lock file's modification time, falling back to
        // the start time if that is 0. A lock older than 10 s causes an immediate exception.
        long modified = lockFile.lastModified();
        if(modified == 0)
          modified = start;
        else
          start = modified;
        if(System.currentTimeMillis() >= modified + 10000) {
          throw new IOException("Timeout creating " + lockFile.getAbsolutePath()
                                + ", abnormal shutdown?");
        }
        try
          {
            Thread.sleep(100);
          }
        catch(InterruptedException interrupted)
          {
            // The interrupt flag is restored before the interruption is rethrown as an
            // InterruptedIOException.
            Thread.currentThread().interrupt();
            InterruptedIOException exc = new InterruptedIOException("Interrupted while creating "
                                                                    + lockFile.getAbsolutePath());
            exc.initCause(interrupted);
            throw exc;
          }
      }
    }

    private void releaseLock() throws IOException
    {
      if(!lockFile.delete())
        throw new IOException("Could not delete lockfile "
                              + lockFile.getAbsolutePath());
    }

    private FederationSetDocument parseFile() throws IOException
    {
      FileInputStream input = new FileInputStream(file);
      try {
        return FederationSetDocument.Factory.parse(input);
      }
      catch(XmlException parseException) {
        IOException exc = new IOException("Illegal federation set file "
                                          + file.getAbsolutePath());
        exc.initCause(parseException);
        throw exc;
      }
      finally {
        input.close();
      }
    }
    
    public final FederationSetDocument readLocked()
    {
      try {
        acquireLock();
        try {
          return parseFile();
        }
        finally {
          releaseLock();
        }
      }
      catch(IOException ex) {
        throw new RuntimeException(ex);
      }
    }

    /**
     * Copies the whole file into the backup in one buffer, so files over Integer.MAX_VALUE bytes
     * are rejected. The backup is forced to disk before the main file is rewritten.
     */
    private void copyToBackup() throws IOException
    {
      long size = file.length();
      if(size > Integer.MAX_VALUE)
        throw new IOException("Federation set description file too large");
      int isize = (int)size;
      ByteBuffer buf = ByteBuffer.allocateDirect(isize);
      FileInputStream input = new FileInputStream(file);
      try
        {
          input.getChannel().read(buf);
        }
      finally
        {
          input.close();
        }
      buf.flip();
      FileOutputStream backup = new FileOutputStream(backupFile);
      try
        {
          backup.getChannel().write(buf);
          backup.getChannel().force(true);
        }
      finally
        {
          backup.close();
        }
    }
    
    public final String swapValue(String key, String newValue)
    {
      try {
        boolean criticalSection = false;
        acquireLock();
        try {
          FederationSetDocument doc = parseFile();
          String oldValue = swapValue(doc,key,newValue);
          copyToBackup();
          // The document is serialized to memory before the main file is opened. A save failure
          // therefore leaves the original file intact and the lock released.
          ByteArrayOutputStream content = new ByteArrayOutputStream();
          doc.save(content,XmlBeansHelper.getSaveOptions());
          // If writing the file fails while this flag is set, the lock file is not deleted. Later
          // acquireLock calls then wait out the timeout and throw, leaving the ".old" backup as
          // the last complete copy.
          criticalSection = true;
          FileOutputStream output = new FileOutputStream(file);
          try
            {
              content.writeTo(output);
              output.getChannel().force(true);
            }
          finally
            {
              output.close();
            }
          criticalSection = false;
          return oldValue;
        }
        finally {
          if(!criticalSection)
            releaseLock();
        }
      }
      catch(IOException ex) {
        throw new RuntimeException(ex);
      }
    }
}
