package com.minetra.federationset.interfaces;

import com.minetra.core.interfaces.MinetraPageCacheIf;

import java.io.IOException;

import minetra.FederationSet;

/**
 * Opens and creates federation sets: a file on this machine, or a server's federation set by its
 * URL (minetra://host:port).
 */
public final class MinetraFederationSetFactory {

    private MinetraFederationSetFactory() {
    }

    /**
     * Writes a new federation set file with no entries.
     */
    public static void createFederationSet(String file) throws IOException {
        FederationSet.create(file, null).createFederationSet(file);
    }

    /**
     * The federation set of the file or URL; its federations share the given page cache.
     */
    public static MinetraFederationSetIf getFederationSet(String file, MinetraPageCacheIf cache) throws IOException {
        return FederationSet.create(file, cache);
    }
}
