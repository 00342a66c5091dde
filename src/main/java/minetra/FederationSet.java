package minetra;

import com.minetra.core.interfaces.MinetraPageCacheIf;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.SocketFactory;

public abstract class FederationSet
    implements MinetraFederationSetIf
{
    private MinetraPageCacheIf pageCache;
    private SocketFactory socketFactory;

    public FederationSet(MinetraPageCacheIf pageCache)
    {
        this.pageCache = pageCache;
    }

    /**
     * Immutable result of parseUrl, read through its static accessors.
     */
    private static final class URLInfo
    {
        private final String host;
        private final int port;
        private final boolean ssl;

        public URLInfo(String host, int port, boolean ssl)
        {
            this.host = host;
            this.port = port;
            this.ssl = ssl;
        }

        public static String getHost(URLInfo info)
        {
            return info.host;
        }

        public static int getPort(URLInfo info)
        {
            return info.port;
        }

        public static boolean isSsl(URLInfo info)
        {
            return info.ssl;
        }
    }

    public static boolean isRemoteUrl(String url)
    {
        return url.startsWith("minetra://") || url.startsWith("minetras://");
    }

    private static URLInfo parseUrl(String url)
    {
        boolean remote = url.startsWith("minetra://");
        boolean remotessl = url.startsWith("minetras://");
        if (!remote && !remotessl)
            return null;
        String address;
        if (remotessl)
            address = url.substring("minetras://".length());
        else
            address = url.substring("minetra://".length());
        int colon = address.indexOf(':');
        if (colon == -1)
            throw new IllegalArgumentException("Address " + address + " is not of the form host:port");
        String host = address.substring(0, colon);
        int slash = address.indexOf('/', colon);
        String portstring;
        if (slash == -1)
            portstring = address.substring(colon + 1);
        else
            portstring = address.substring(colon + 1, slash);
        int port;
        try
        {
            // A missing port, meaning nothing after the colon, also fails here as a non-integer.
            port = Integer.parseInt(portstring);
        }
        catch (NumberFormatException e)
        {
            throw new IllegalArgumentException("Port in " + address + " is not an integer");
        }
        return new URLInfo(host, port, remotessl);
    }

    public static FederationSet create(String federationSet, MinetraPageCacheIf pageCache)
        throws IOException
    {
        URLInfo info = parseUrl(federationSet);

        if (info == null)
            return new LocalFederationSet(federationSet, pageCache);
        else
            return new RemoteFederationClient(
                URLInfo.getHost(info),
                URLInfo.getPort(info),
                URLInfo.isSsl(info),
                pageCache
            );
    }

    public final MinetraPageCacheIf getPageCache()
    {
        return pageCache;
    }

    /**
     * Use this instead of getPageCache where a missing cache must fail at once with
     * IllegalStateException rather than return null.
     */
    public final MinetraPageCacheIf requirePageCache()
    {
        if (pageCache == null)
            throw new IllegalStateException("No page cache set on federation set");
        return pageCache;
    }

    public final SocketFactory getSocketFactory()
    {
        return socketFactory;
    }

    public void setSocketFactory(SocketFactory socketFactory)
    {
        this.socketFactory = socketFactory;
    }

    /**
     * Returns at once. Each call starts a new thread for the socket, with no pooling or limit
     * here.
     */
    public final void acceptConnection(Socket socket)
    {
        new FederationSetServerThread(this, socket).start();
    }

    public final void startListenerThread(ServerSocket serverSocket)
    {
        new FederationSetListener(this, serverSocket).start();
    }
}
