/*
 * Implements the public federation operations on top of three hooks a subclass supplies: the
 * session from getImpl and the create and get database operations. Most public entries first call
 * ensureOpen, which asks the session to check its connection, and only then delegate. The hooks
 * therefore normally run on a connected session. Both name-and-password createDatabase forms end
 * in createDatabaseChecked, which rejects a null name or password before calling the hook. The
 * config-file form hands its work to a DatabaseConfigLoader instead. Remote connection queries go
 * to the session's server.
 */
package minetra;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.error.Assert;

import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketAddress;
import java.util.List;

import org.xml.sax.SAXException;

public abstract class AbstractFederation implements MinetraFederationIf
{
    public abstract AbstractSession getImpl();

    public abstract DatabaseNode createDatabaseImpl(String databaseName, String dbaPassword, String path, long maxSize);

    public abstract DatabaseNode getDatabaseImpl(String name);

    private PageStore getRemoteManager()
    {
        return getImpl().getServer();
    }

    public final void ensureOpen()
    {
        getImpl().checkConnected();
    }

    final public MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword)
    {
        // A null path and a maximum size of 0 are passed on unchanged; what they mean is up to
        // createDatabaseImpl.
        return createDatabase(databaseName, dbaPassword, null, 0L);
    }

    final public DatabaseNode createDatabaseChecked(String databaseName, String dbaPassword, String path, long maxSize)
    {
        // The connection check runs before the null checks, so on a closed federation its error is
        // raised even when the arguments are null.
        ensureOpen();
        Assert.paramNotNull(databaseName, "databaseName");
        Assert.paramNotNull(dbaPassword, "dbaPassword");
        return createDatabaseImpl(databaseName, dbaPassword, path, maxSize);
    }

    final public MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword, String path, long maxSize) {
        return createDatabaseChecked(databaseName, dbaPassword, path, maxSize);
    }

    final public MinetraDatabaseIf createDatabase(String databaseName, String dbaPassword, String configFile, PrintStream out) throws SAXException, IOException
    {
        // Parsing the config file can raise SAXException or IOException, and both pass straight to
        // the caller.
        return new DatabaseConfigLoader(out).loadDatabase(this, databaseName, dbaPassword, configFile);
    }

    final public MinetraDatabaseIf getDatabase(String name)
    {
        ensureOpen();
        return getDatabaseImpl(name);
    }

    final public String getSchemaVersion()
    {
        return FederationDriver.version5Name;
    }

    final public void replicateFully(String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper)
    {
        ensureOpen();
        BackupRestore.replicate(getImpl(), bootstrapFilename, mapper);
    }

    final public List<SocketAddress> getRemoteConnections()
    {
        ensureOpen();
        return getRemoteManager().getAddresses();
    }

    final public boolean closeRemoteConnection(SocketAddress address)
    {
        // Here the null check comes before ensureOpen, the reverse of the order in
        // createDatabaseChecked.
        Assert.paramNotNull(address, "address");
        ensureOpen();
        return getRemoteManager().isListeningOn(address);
    }
}
