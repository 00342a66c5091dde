package minetra;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;
import com.minetra.federationset.schema.FederationSetDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

/**
 * A federation set kept in a file on this machine: its federation list and its nested federation
 * set list map names to bootstrap files and to federation set files.
 */
public final class LocalFederationSet extends FederationSet
{
    private final String filename;

    public LocalFederationSet(String filename, MinetraPageCacheIf pageCache)
    {
        super(pageCache);
        this.filename = filename;
    }

    public Map<String, String> getFederationMap()
    {
        return new FederationSetStore(filename);
    }

    public Map<String, String> getFederationSetMap()
    {
        return new FederationSetFile(filename);
    }

    /**
     * The driver of the named federation, initialised with this set's page cache on first use.
     */
    public MinetraDriverIf getFederation(String name)
    {
        String bootstrapFilename = getFederationMap().get(name);
        if (bootstrapFilename == null) {
            return null;
        }
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(bootstrapFilename);
        if (!driver.isInitialized()) {
            driver.init(requirePageCache());
        }
        return driver;
    }

    /**
     * The named nested set, local or remote as its file or URL says.
     */
    public MinetraFederationSetIf getFederationSet(String name) throws IOException
    {
        String file = getFederationSetMap().get(name);
        if (file == null) {
            return null;
        }
        return FederationSet.create(file, getPageCache());
    }

    /**
     * Writes a new federation set file with no entries; fails when the file exists.
     */
    public void createFederationSet(String newFilename) throws IOException
    {
        File file = new File(newFilename);
        if (!file.createNewFile()) {
            throw new IOException("The file " + file.getAbsolutePath() + " already exists");
        }
        FederationSetDocument document = FederationSetDocument.Factory.newInstance();
        document.addNewFederationSet();
        FileOutputStream output = new FileOutputStream(file);
        try {
            document.save(output, XmlBeansHelper.getSaveOptions());
            output.getChannel().force(true);
        } finally {
            output.close();
        }
    }

    public void deleteFederationSet(String filename) throws IOException
    {
        File file = new File(filename);
        if (!file.delete()) {
            throw new IOException("Could not delete file " + file.getAbsolutePath());
        }
    }

    public void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword)
    {
        FederationFactoryImpl.getInstance().createFederation(bootstrapFilename, logDirectory, pagesize, superUserPassword);
    }

    public void deleteFederation(String bootstrapFilename)
    {
        FederationFactoryImpl.getInstance().deleteFederation(bootstrapFilename);
    }

    public void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper)
    {
        FederationFactoryImpl.getInstance().restoreFederation(in, bootstrapFilename, mapper);
    }
}
