/*
 * Implements the federation factory interface by forwarding each call to PageCache or
 * BootstrapFiles; an instance holds no state, and getInstance makes a new one on each call.
 */
package minetra;

import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import org.apache.xmlbeans.XmlException;

public class FederationFactoryImpl implements MinetraFederationFactoryIf {
    
    /**
     * Callers obtain instances only through getInstance.
     */
    private FederationFactoryImpl() {} // don't instantiate directly, use getInstance
    
    public MinetraPageCacheIf createPageCache(int cachePages) {
        return PageCache.create(cachePages);
    }
    
    public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword) {
        BootstrapFiles.createBootstrap(bootstrapFilename, logDirectory, pagesize, superUserPassword);
    }
    
    /**
     * IOException and XmlException from deletion are rethrown unchecked as MinetraException with
     * distinct codes.
     */
    public void deleteFederation(String bootstrapFilename) {
        try {
            BootstrapFiles.deleteDatabase(bootstrapFilename);
        } catch (IOException ioex) {
            throw new MinetraException(MinetraException.IO_ERROR, ioex);
        } catch (XmlException xmlex) {
            throw new MinetraException(MinetraException.BOOTSTRAP_FILE_ERROR, xmlex);
        }
    }
    
    /**
     * Reads a bootstrap from the channel into bootstrapFilename, passing the mapper through
     * unchanged.
     */
    public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, PathMapper mapper) {
        BootstrapFiles.readBootstrap(in, bootstrapFilename, mapper);
    }
    
    /**
     * Returns a fresh instance each time, which is harmless since the factory has no fields.
     */
    public static MinetraFederationFactoryIf getInstance() {
        return new FederationFactoryImpl();
    }

}
