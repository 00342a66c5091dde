/*
 * Keeps, per session, a map from schema documents to DTD text, where a null value marks a document
 * whose DTD is built with toInternalDtd on demand. getDtd prefers a cached entry, then the stored
 * DTD, and reserves a document that has neither. The map is written back through storeDtd when the
 * session releases or downgrades its locks, and a downgrade also drops the map.
 */
package minetra;

import java.util.HashMap;
import java.util.Map;

public final class SessionDtdCache extends SessionLocal<HashMap<SchemaDocument, String>> {
    private static final SessionDtdCache INSTANCE = new SessionDtdCache();

    private SessionDtdCache() {
    }

    public static String getDtd(final SchemaDocument doc) {
        AbstractSession session = doc.getSession();
        final HashMap<SchemaDocument, String> map = INSTANCE.getValue(session);
        // A DTD read from storage is returned without being cached. When none is stored, reserving
        // adds a null entry, so the recursive call takes the map branch and builds and caches the
        // DTD; it recurses at most once.
        if ((map == null) || !map.containsKey(doc)) {
            final String dtd = doc.getStoredDtd();
            if (dtd == null) {
                reserve(doc);
                return getDtd(doc);
            }
            return dtd;
        } else {
            String dtd = map.get(doc);
            if (dtd == null) {
                dtd = doc.toInternalDtd();
                map.put(doc, dtd);
            }

            return dtd;
        }
    }

    public static void reserve(final SchemaDocument doc) {
        AbstractSession session = doc.getSession();
        HashMap<SchemaDocument, String> map = INSTANCE.getValue(session);
        if (map == null) {
            map = new HashMap<>();
            INSTANCE.setValue(session, map);
        }

        map.put(doc, null);
    }

    public static void remove(final SchemaDocument doc) {
        AbstractSession session = doc.getSession();
        final HashMap<SchemaDocument, String> map = INSTANCE.getValue(session);
        if (map != null) {
            map.remove(doc);
        }

    }

    public void onLockDowngrade(AbstractSession session, final boolean downgradeLocks) {
        flushDtds(session);
        clearValue(session);
    }

    public void onRelease(AbstractSession session) {
        flushDtds(session);
    }

    private void flushDtds(AbstractSession session) {
        // Read-only sessions skip storing altogether.
        if (session.getReadOnlyMode()) {
            return;
        }
        final HashMap<SchemaDocument, String> map = getValue(session);
        if (map == null) {
            return;
        }
        for (final Map.Entry<SchemaDocument, String> entry : map.entrySet()) {
            final SchemaDocument doc = entry.getKey();
            // Only documents for which isDtd is true are stored; reserved entries get a
            // freshly built DTD.
            if (doc.isDtd()) {
                String dtd = entry.getValue();
                if (dtd == null) {
                    dtd = doc.toInternalDtd();
                }
                doc.storeDtd(dtd);
            }
        }

    }
}
