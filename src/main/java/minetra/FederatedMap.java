/*
 * Adapts a remote federation client to the StringMap API: each read fetches the whole settings map
 * for the store kind a subclass returns from getStoreKind, each write sends one key/value setting,
 * and IOExceptions are rethrown wrapped in RuntimeException.
 */
package minetra;

import java.io.IOException;
import java.util.Map;

/**
 * StringMap whose entries are read from and written to a federation client.
 */
public abstract class FederatedMap extends StringMap {
    
    private final RemoteFederationClient federation;
    
    public abstract byte getStoreKind();

    public FederatedMap(RemoteFederationClient federationSet) {
        federation = federationSet;
    }

    public final Map<String, String> backingMap() {
        try {
            // Nothing is cached here, so every call goes back to the federation client.
            return federation.getSettings(getStoreKind());
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    public final String swapValue(String k, String v) {
        try {
            return federation.setSetting(getStoreKind(), k, v);
        } catch(IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }
}
