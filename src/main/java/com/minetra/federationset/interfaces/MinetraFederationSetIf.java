package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

/**
 * A set of federations and nested federation sets, each under a name that maps to its bootstrap
 * or federation set file. A server can serve all of them on one socket.
 */
public interface MinetraFederationSetIf {

    /**
     * The federations of this set: name to bootstrap file. Changes to the map are stored.
     */
    Map<String, String> getFederationMap();

    /**
     * The nested federation sets: name to federation set file. Changes to the map are stored.
     */
    Map<String, String> getFederationSetMap();

    /**
     * The initialised driver of the named federation, or null when the set has no such name.
     */
    MinetraDriverIf getFederation(String name);

    /**
     * The named nested federation set, or null when the set has no such name.
     */
    MinetraFederationSetIf getFederationSet(String name) throws IOException;

    void createFederationSet(String newFilename) throws IOException;

    void deleteFederationSet(String filename) throws IOException;

    void createFederation(String bootstrapFilename, String logDirectory, int pagesize, String superUserPassword)
            throws IOException;

    void deleteFederation(String bootstrapFilename) throws IOException;

    void restoreFederation(ReadableByteChannel in, String bootstrapFilename, MinetraFederationFactoryIf.PathMapper mapper)
            throws IOException;

    void startListenerThread(ServerSocket serverSocket);

    void acceptConnection(Socket socket);
}
