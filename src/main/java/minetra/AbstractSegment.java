/*
 * Defines a segment whose public interface methods forward to abstract hooks: getDatabase returns
 * getOwningDatabase, addFile returns createFile, and getDefaultFile returns fetchDefaultFile. The
 * forwarding methods are final, so subclasses change behaviour only by implementing the hooks. The
 * hooks return the package's own types, while callers of the interface see the interface types.
 */
package minetra;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFileIf;
import com.minetra.core.interfaces.MinetraSegmentIf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

public abstract class AbstractSegment implements MinetraSegmentIf {

    public abstract AbstractSession getSession();

    public abstract DatabaseNode getOwningDatabase();

    public abstract ServerSegment getSegment();

    public abstract void write(DataOutputStream output) throws IOException;

    public abstract boolean isInMemory();

    public abstract FileLengthSource createFile(String filename, long maxSize);

    public abstract FileLengthSource fetchDefaultFile();

    public final MinetraDatabaseIf getDatabase() {
        return getOwningDatabase();
    }

    public abstract Iterator<? extends FileLengthSource> getFiles();

    public final MinetraFileIf addFile(String filename, long maxSize) {
        return createFile(filename, maxSize);
    }

    public final MinetraFileIf getDefaultFile() {
        return fetchDefaultFile();
    }

}
