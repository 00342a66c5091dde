package minetra;

import java.util.Date;
import java.util.Hashtable;

/**
 * Cache for several DTD-related objects.
 *
 * Stores both DtdElementCaches and DTD serializations for several DTDs. The
 * objects are stored per DTD by its id; an entry is current while the public
 * id and last-modified date of the DTD still match.
 */
public class DtdCache {

    /** Maps a DTD id to cached versions of the DTD */
    private Hashtable<Long, DTDEntry> entries = null;

    /**
     * Stored on the entry for the DTD's id without a currency check, which only loadSerialization
     * makes.
     */
    public void storeSerialization(SchemaDocument doc, String serialization) {
        DTDEntry entry = getOrCreateEntry(doc);
        DTDEntry.setSerialization(entry, serialization);
    }

    /**
     * Returns null when nothing was stored or when the DTD's public id or last-modified date no
     * longer match the entry.
     */
    public String loadSerialization(SchemaDocument doc) {
        DTDEntry entry = getOrCreateEntry(doc);
        String result = null;
        if (DTDEntry.isCurrent(entry, doc)) {
            result = DTDEntry.getSerialization(entry);
        }
        return result;
    }

    public DtdElementCache getCache(SchemaDocument doc) {
        DTDEntry entry = getOrCreateEntry(doc);
        return DTDEntry.getCache(entry, doc);
    }

    /** Private method that either creates and registers a new DTDEntry, or returns the existing one. */
    private DTDEntry getOrCreateEntry(SchemaDocument doc) {
        // The table is created on first use, and clear keeps it and only empties it.
        if (entries == null) {
            entries = new Hashtable<Long, DTDEntry>();
        }
        Long id = new Long(doc.getId());
        DTDEntry entry = entries.get(id);
        if (entry == null) {
            // A new entry captures the DTD's public id and last-modified date at this moment, and
            // later checks compare against them.
            entry = new DTDEntry(doc);
            entries.put(id, entry);
        }
        return entry;
    }

    /** Clears the DTD cache */
    public void clear() {
        if (entries != null) {
            entries.clear();
        }
    }

     /** Data we store per DTD */
    private static class DTDEntry {
        private String publicId;
        private String serialization;
        private Date lastModified;
        private DtdElementCache cache;

        /** Constructs a DTD entry for the given DTD, without a serialization */
        private DTDEntry(SchemaDocument doc) {
            publicId = doc.getPublicId();
            lastModified = doc.getLastModified();
            serialization = null;
        }

        /** Assigns a serialization to this DTD entry */
        private void assignSerialization(String serialization) {
            this.serialization = serialization;
        }

        /**
         * Returns the element cache; it is dropped and rebuilt when the entry
         * no longer represents the provided DTD.
         */
        private DtdElementCache resolveCache(SchemaDocument doc) {
            if (!isCurrentFor(doc)) {
                cache = null;
            }
            if (cache == null) {
                cache = new DtdElementCache(doc);
            }
            return cache;
        }

        /** Private method to return the serialization of a DTD */
        private String readSerialization() {
            return serialization;
        }

        /** Checks whether this DTD Entry is current for the passed DTD */
        private boolean isCurrentFor(SchemaDocument doc) {
            boolean publicIdMatches;
            // Two null public ids count as a match, and the dates are then compared with equals.
            if (publicId == null) {
                publicIdMatches = doc.getPublicId() == null;
            }
            else
            {
                publicIdMatches = publicId.equals(doc.getPublicId());
            }
            return publicIdMatches ? lastModified.equals(doc.getLastModified()) : false;
        }


        /** Sets the DTD serialization of an entry */
        public static void setSerialization(DTDEntry entry, String serialization) {
            // These static helpers forward to the private instance methods of the entry.
            entry.assignSerialization(serialization);
        }

        /** Returns whether a DTD entry is still current */
        public static boolean isCurrent(DTDEntry entry, SchemaDocument doc) {
            return entry.isCurrentFor(doc);
        }

        /** Returns the serialized DTD stored in an entry, or null */
        public static String getSerialization(DTDEntry entry) {
            return entry.readSerialization();
        }

        /** Returns the DtdElementCache of an entry, building it when needed */
        public static DtdElementCache getCache(DTDEntry entry, SchemaDocument doc) {
            return entry.resolveCache(doc);
        }
    }

}
