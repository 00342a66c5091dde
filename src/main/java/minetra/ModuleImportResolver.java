/*
 * Resolves the location of an imported module into its source text, either by walking libraries in
 * the database or by reading a URL. Each call to resolveImport extends a chain of ModuleImport
 * records holding the namespaces of the imports in progress, and rejects a namespace already in
 * the chain. The chain is kept in currentImport, which callers can read and reset.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.StringTokenizer;

public class ModuleImportResolver {
    private ModuleImport currentImport;

    private final DomNode context;

    public ModuleImportResolver (DomNode context_) {
        context = context_;
    }

    public ModuleImport getCurrentImport() { return currentImport; }
    public void setCurrentImport(ModuleImport mod_) {
        currentImport = mod_;
    }

    //the location is either a path in the database (optionally prefixed with "minetra:")
    //or a URL whose content is fetched directly.
    public String resolveImport(String namespace, String location) {
        // A namespace already on the chain means the module is imported twice, or it imports
        // itself directly or through other modules.
        if (currentImport != null) {
            if (currentImport.containsNamespace(namespace)) {
                throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, "duplicate and/or cyclic module import");
            } else {
                currentImport = currentImport.chain(namespace);
            }
        } else {
            currentImport = new ModuleImport(namespace, null);
        }
        
        int colonPos = location.indexOf(':'); //check for a protocol
        if (colonPos != -1 && location.lastIndexOf('/', colonPos) < 0) {
            if (location.substring(0,colonPos).equals("minetra")) {
                return resolveLocalPath(location.substring(colonPos+1));
            } else {
                //try to directly fetch the given url.
                return fetchModuleText(location);
            }
        } else {
            //try to resolve it to a local path
            return resolveLocalPath(location);
        }
    }

    private String resolveLocalPath(String location) {
        
        LibraryImpl top;
        if (location.startsWith("/")) {
            //absolute, start from root
            top = context.getSession().getDatabaseRef().getRootLibrary();
        } else {
            // relative to the context library, or to the library of the context's document
            top = context.getNodeType() == 201 ? (LibraryImpl) context : context.getDocumentFallback().getLibraryNode();
        }

        AbstractLibraryNode current = top;
        StringTokenizer pathTok = new StringTokenizer (location, "/");
        String currToken = null;
        // Each step first requires the current node to be a readable library; the node reached by
        // the last token is not checked this way and is returned as text.
        while (pathTok.hasMoreTokens() && top != null && current != null) {
            if (current.getNodeType() != 201 || !current.isReadable()) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in module import: " + currToken +
                                         " in path (\""+location+"\") is not a library or not accessible");
            }
            top = (LibraryImpl)current;

            // A "." token stays put, ".." moves to the library returned by getLibraryNode, and any
            // other token looks up a child by name; a lookup that finds nothing ends the loop.
            currToken = pathTok.nextToken();
            //check '.'
            if (currToken.equals(".")) continue;
            //check super
            if (currToken.equals("..")) {
                current = top.getLibraryNode();
            } else {
                current = top.findChildByName(currToken);
            }
        }

        if (current == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Error in module import: " +
                                     location + " could not be found");
        } else {
            return current.asString();
        }
    }

    private String fetchModuleText(String url_) {
        try {
            StringBuffer result = new StringBuffer();
            URL url = new URL(url_);
            // The whole stream is read as UTF-8 in 2048-character chunks and the reader is closed
            // on exit; any failure, including a malformed URL, is wrapped with the URL in the
            // message.
            try (Reader isr = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
                char[] buf = new char[2048];
                int bc = 0;
                while ((bc = isr.read(buf)) != -1) {
                    result.append(buf, 0, bc);
                }
                return result.toString();
            }

        } catch (Exception e) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, e,
                                     "Encountered an exception while trying to retrieve a module from "+url_);
        }
    }

    public boolean hasImport() { return (currentImport != null); }
    
    /**
     * A link in the chain of imports in progress, pointing to the import that started it; chain
     * adds a new link and containsNamespace scans from this link back to the first one.
     */
    static class ModuleImport {
        public ModuleImport(String namespace_, ModuleImport parent_) {
            namespace = namespace_;
            parentImport = parent_;
        }

        public ModuleImport chain(String namespace_) {
            return new ModuleImport(namespace_, this);
        }

        public boolean containsNamespace(String namespace_) {
            ModuleImport curr = this;
            while (curr != null) {
                if (curr.namespace.equals(namespace_)) {
                    return true;
                } else {
                    curr = curr.parentImport;
                }
            }
            return false;
        }

        private ModuleImport parentImport;
        private String namespace;
    }
}
