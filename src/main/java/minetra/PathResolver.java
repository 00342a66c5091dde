package minetra;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Resolves the library paths of executeFullPathXPointerQuery and getByPath. A path is a list of
 * child names separated by "/": from the root library when it starts with "/", otherwise from the
 * context when it is a library, or from the library that holds it. "." stays in a library and
 * ".." goes to its owner library. In a full path a "#" ends the library path, and what follows is
 * an XPointer evaluated on the child found. A step that finds nothing fails with code 1015.
 */
public class PathResolver {

    public MinetraLibraryChildIf resolvePath(AbstractLibraryNode context, String path) {
        AbstractLibraryNode current;
        if (path.startsWith("/")) {
            current = context.getSession().getDatabaseRef().getRootLibrary();
        } else if (context.getNodeType() == 201) {
            current = context;
        } else {
            current = context.getLibraryNode();
        }
        StringTokenizer steps = new StringTokenizer(path, "/");
        while (steps.hasMoreTokens()) {
            String step = steps.nextToken();
            if (current == null || current.getNodeType() != 201) {
                throw new MinetraException(MinetraException.INVALID_PATH, new Object[] { path, step });
            }
            LibraryImpl library = (LibraryImpl) current;
            if (step.equals(".")) {
                continue;
            }
            current = step.equals("..") ? library.getLibraryNode() : library.findChildByName(step);
            if (current == null) {
                throw new MinetraException(MinetraException.INVALID_PATH, new Object[] { path, step });
            }
        }
        return current;
    }

    /**
     * The library child that a version of node holds, the version named by its id (such as
     * "1.2") or else by a label. Fails with code 1015 when node is not versioned or has no such
     * version.
     */
    public static MinetraLibraryChildIf resolveVersion(MinetraLibraryChildIf node, String versionId) {
        MinetraVersionIf version = node == null ? null : node.getMinetraVersion();
        if (version != null) {
            MinetraVersionSpaceIf versionSpace = version.getVersionSpace();
            version = versionSpace.getVersionById(versionId);
            if (version == null) {
                version = versionSpace.getVersionByLabel(versionId);
            }
        }
        if (version == null) {
            throw new MinetraException(MinetraException.INVALID_PATH, new Object[] { node == null ? null : node.getName(), versionId });
        }
        return version.getAsLibraryChild();
    }

    /**
     * The locations the full path gives: the child itself when there is no "#", else the
     * locations of the XPointer after it, in document order.
     */
    public Iterator evaluate(AbstractLibraryNode context, String fullPath) {
        int hash = fullPath.indexOf('#');
        String path = hash == -1 ? fullPath : fullPath.substring(0, hash);
        MinetraLibraryChildIf target = path.length() == 0 ? context : resolvePath(context, path);
        if (hash == -1) {
            return Collections.singletonList(target).iterator();
        }
        final MinetraLocationIteratorIf locations =
            target.executeXPointerQuery(fullPath.substring(hash + 1)).getLocationSetValue();
        return new Iterator() {
            public boolean hasNext() {
                return locations.hasNext();
            }

            public Object next() {
                return locations.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
