package minetra;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Per-session table of node addresses to release, one array per type 0 to 2. In each array the
 * live addresses are packed at the front and any remaining slots hold -1.
 */
public final class ExternalNodeRegistry extends SessionLocal<long[][]> {
    private static final ExternalNodeRegistry INSTANCE = new ExternalNodeRegistry();

    private long[][] getSessionTable(AbstractSession session) {
        long[][] externalNodes = getValue(session);
        if (externalNodes == null) {
            // Created lazily, with one null slot per type.
            externalNodes = new long[][] {
                    null,
                    null,
                    null
            };
            setValue(session, externalNodes);
        }
        return externalNodes;
    }

    private long[][] sessionTableOf(DomNode node) {
        AbstractSession session = node.getSession();
        return getSessionTable(session);
    }

    private void addEntry(DomNode node, int type) {
        long[][] externalNodes = sessionTableOf(node);
        long ps = node.getAddress();
        // The first entry gets a one-slot array with no -1 padding.
        if (externalNodes[type] == null) {
            externalNodes[type] = new long[] {ps};
        }
        else if (externalNodes[type][externalNodes[type].length - 1] == -1) {
            int i;
            for (i = externalNodes[type].length - 1; i > 0 && externalNodes[type][i - 1] == -1; i--);
            externalNodes[type][i] = ps;
        }
        else {
            // The array is full, so double its length and pad the new tail with -1. For example, a
            // full length-2 array becomes length 4 with one slot left free.
            final int len = externalNodes[type].length;
            long[] n = new long[len * 2];
            System.arraycopy(externalNodes[type], 0, n, 0, len);
            n[len] = ps;
            Arrays.fill(n, len + 1, n.length, -1);
            externalNodes[type] = n;
        }
    }

    /**
     * Registers the node so that it will be released together with the
     * other registered nodes of its session.
     *
     * @param node  a node to be released
     * @param type  the kind of node, from 0 to 2
     */
    public static void register(DomNode node, int type) {
        INSTANCE.addEntry(node, type);
    }

    private void removeEntry(DomNode node, int type) {
        final long[][] externalNodes = sessionTableOf(node);
        if (externalNodes[type] == null) return;
        final long ps = node.getAddress();

        int i;
        // Only the first matching address is removed, so an address registered twice stays
        // registered once.
        for (i = 0; i < externalNodes[type].length; i++) {
            if (externalNodes[type][i] == ps) break;
        }

        if (i == externalNodes[type].length) return;

        int e;
        // Find the last live slot, move its address into the hole and clear that slot. This keeps
        // live entries packed but not in order.
        for (e = externalNodes[type].length - 1; externalNodes[type][e] == -1; e--);

        externalNodes[type][i] = externalNodes[type][e];
        externalNodes[type][e] = -1;
    }

    /**
     * Unregisters a previously registered node.
     *
     * @param node  the node to be unregistered
     * @param type  the kind of node, from 0 to 2
     */
    public static void unregister(DomNode node, int type) {
        INSTANCE.removeEntry(node, type);
    }

    private void releaseAllNodes(AbstractSession session) {
        final long[][] externalNodes = getSessionTable(session);
        // Type 0 addresses are reopened as document nodes and the others as plain nodes. Slots are
        // zeroed as they are released and the arrays dropped, so a second call finds nothing. A
        // release that deletes its node unregisters it, which moves the last live address into the
        // slot: that slot is read again. A release that fails (a cut remote connection) drops the
        // rest too: the next transaction would release pages that others hold by then.
        try {
        for (int type = 0; type < 3; type++) {
            if (externalNodes[type] != null) {
                for (int i = 0; i < externalNodes[type].length; i++) {
                    long ps = externalNodes[type][i];
                    if (ps == -1) break;
                    if (ps != 0) {
                        DomNode node;
                        if (type == 0) {
                            node = DomNode.openDocumentNode(session, ps);
                        }
                        else {
                            node = DomNode.openNode(session, ps);
                        }
                        node.releaseExternalReference();
                        if (externalNodes[type][i] == ps) {
                            externalNodes[type][i] = 0;
                        } else {
                            i--;
                        }
                    }
                }
                externalNodes[type] = null;
            }
        }
        } finally {
            Arrays.fill(externalNodes, null);
        }
    }

    /**
     * Registrations do not outlive a lock downgrade or the release of the session.
     */
    public void onLockDowngrade(AbstractSession session, boolean acquiredReadPermit) {
        releaseAllNodes(session);
    }

    public void onRelease(AbstractSession session) {
        releaseAllNodes(session);
    }

    /**
     * Creates a new iterator over a set of registered nodes
     * of a specific type.
     *
     * @param session  the session to resolve nodes with
     * @param type  the kind of node, from 0 to 2
     * @return the new iterator over the registered nodes
     */
    public static Iterator<DomNode> iterate(final AbstractSession session, final int type) {
        // The iterator keeps the array it found, so an array replaced by a later register call is
        // not seen while iterating.
        final long[] externalNodes = INSTANCE.getSessionTable(session)[type];
        if (externalNodes == null) {
            return EmptyCollections.emptyIterator();
        }
        return new Iterator<DomNode> () {
            public int index = 0;

            public boolean hasNext() {
                return index < externalNodes.length && externalNodes[index] != -1;
            }

            public DomNode nextNode() {
                long ps = externalNodes[index++];
                if (type == 0) {
                    return DomNode.openDocumentNode(session, ps);
                }
                else {
                    return DomNode.openNode(session, ps);
                }
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }

            public DomNode next() {
                return nextNode();
            }
        };
    }
}
