/*
 * Keeps a set of expanded element names in a persistent chained hash table and passes elements
 * whose names are in the set to update or to a load cursor. create allocates the record as type 6,
 * binds it and inserts the names; lookups hash a name to a bucket and walk its chain. The updater
 * and loader resolve the stored names to the codes of each document's name table, sort them, and
 * binary-search each visited element's codes to find the key to index it under.
 */
package minetra;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Persistent hash table of selected element names, keyed by expanded
 * name (namespace URI and local name separated by a space).
 * This allows to query against element names despite their
 * varying namespace sets.
 */
public class ElementNameIndex extends ObjectRecord {

    public ElementNameIndex(PageHandle page, int slot) {
        super(page, slot);
    }

    public static ElementNameIndex create(AbstractNodeDocument context, String name, String[] names, int options) {
        ElementNameIndex index = allocate(context, 6, name, options);
        index.bindToContext(context);
        index.populate(names);
        return index;
    }

    private void populate(String[] strings) {
        AbstractNodeDocument librarychild = getOwningDocument();
        ensureCapacity(strings.length);
        int capacity = getCapacity();
        for (int k = 0; k < strings.length; k++) {
            // Clearing the sign bit keeps the bucket non-negative: a hash code of -5 becomes
            // 2147483643, which is bucket 11 when capacity is 16. Each new entry is pushed onto
            // the head of its chain, so a name given twice is stored twice.
            int hash = (strings[k].hashCode() & 0x7FFFFFFF) % capacity;
            PageSlot entry = PageSlot.createEntry(librarychild, strings[k]);
            PageSlot first = getChild(hash);
            entry.setRef(first);
            setChild(hash, entry);
        }
    }

    private boolean containsExpandedName(String expandedName) {
        int capacity = getCapacity();
        // Must hash exactly as populate does, or a stored name would be sought in the wrong
        // bucket.
        int hash = (expandedName.hashCode() & 0x7FFFFFFF) % capacity;

        PageSlot entry = getChild(hash);
        while (entry != null) {
            if (entry.getName().equals(expandedName)) {
                return true;
            }
            else {
                entry = entry.getRef();
            }
        }
        return false;
    }

    public boolean acceptsElement(String elementURI, String elementLocalName) {
        return containsQualifiedName(elementURI, elementLocalName);
    }

    private boolean containsQualifiedName(String elementURI, String elementName) {
        String expandedName;
        // A null namespace URI maps to the bare local name; otherwise the key is URI, one space,
        // local name, e.g. "urn:x item", the same form resolveCodes later splits at the last
        // space.
        if (elementURI == null) {
            expandedName = elementName;
        }
        else {
            expandedName = new StringBuffer().append(elementURI).append(' ').append(elementName).toString();
        }
        return containsExpandedName(expandedName);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Selected element names index");
        sb.append(" [");
        boolean first = true;
        int capacity = getCapacity();
        // Lists names bucket by bucket and in chain order within a bucket, so the order follows
        // the hashes, not insertion.
        for (int i = 0; i < capacity; i++) {
            for (PageSlot entry = getChild(i); entry != null; entry = entry.getRef()) {
                String name = entry.getName();
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                appendQuoted(sb, name);
            }
        }
        sb.append("]");
        return new String(sb);
    }

    public int getType() {
        return 6;
    }

    /**
     * disposes this Object
     */
    public void delete() {
        // The stored name entries are deleted before the record itself.
        deleteChildren();
        super.delete();
    }

    /**
     * Pairs a stored name with its codes in one name table; ordering is by local name code, then
     * namespace code, the order that binarySearch in findName relies on.
     */
    private static final class Entry implements Comparable {

        /**
         * Code for the element namespace
         */
        public int uriCode;

        /**
         * Code for the element local name
         */
        public int localCode;

        /**
         * The qualified name found in index
         */
        public String name;

        public int compareWith(Entry that) {
            if (localCode < that.localCode) {
                return -1;
            }
            if (localCode > that.localCode) {
                return 1;
            }
            if (uriCode < that.uriCode) {
                return -1;
            }
            if (uriCode > that.uriCode) {
                return 1;
            }
            return 0;
        }

        public int compareTo(Object other) {
            return compareWith((Entry) other);
        }
    }

    private abstract class Modifier extends AbstractNodeHandler {

        public final ElementNameIndex outer = ElementNameIndex.this;

        /**
         * Built from the table when the handler is created; this initializer uses outer, so it
         * must stay declared after outer or it would see null.
         */
        private Entry[] entries = buildEntries();

        /**
         * The name table the codes were last resolved against; codes are recomputed only when a
         * document brings a different one.
         */
        private NameTable lastNamebase;

        public Modifier(boolean add) {
            super(add);
        }

        private Entry[] buildEntries() {
            int capacity = outer.getCapacity();
            ArrayList<Entry> entryList = new ArrayList<Entry>(capacity);
            for (int i = 0; i < capacity; i++) {
                for (PageSlot name = outer.getChild(i); name != null; name = name.getRef()) {
                    String key = name.getName();
                    Entry entry = new Entry();
                    entry.name = key;
                    entryList.add(entry);
                }
            }
            return entryList.toArray(new Entry[entryList.size()]);
        }

        public void beginDocument(MinetraDocument document) {
            NameTable namebase = document.getNameBase();
            if (lastNamebase == null || !lastNamebase.equals(namebase)) {
                resolveCodes(namebase);
                lastNamebase = namebase;
            }
        }

        private void resolveCodes(NameTable namebase) {
            for (Entry entry : entries) {
                String key = entry.name;
                // Splitting at the last space undoes the key format: "urn:x item" gives URI
                // "urn:x" and local "item"; a key with no space gets a null URI.
                int sep = key.lastIndexOf(' ');
                String uri, local;
                if (sep == -1) {
                    uri = null;
                    local = key;
                }
                else {
                    uri = key.substring(0, sep);
                    local = key.substring(sep + 1);
                }
                entry.uriCode = namebase.codeFor(uri);
                entry.localCode = namebase.codeFor(local);
            }
            Arrays.sort(entries);
        }

        public final String findName(int uricode, int localcode) {
            Entry entry = new Entry();
            entry.uriCode = uricode;
            entry.localCode = localcode;
            // Requires beginDocument to have resolved and sorted the entries for the current name
            // table; a negative index means the element's name is not in the set, so null is
            // returned.
            int index = Arrays.binarySearch(entries, entry);
            if (index < 0) return null;
            return entries[index].name;
        }
    }

    public AbstractNodeHandler createUpdater(final boolean add) {
        return new Modifier(add) {
            public void visitElementSidebranch(ElementImpl elem, int uricode, int localcode, boolean sidebranch) {
                // Side-branch elements are skipped; others whose names are in the set are passed
                // to update with this handler's adding flag.
                if (!sidebranch) {
                    String key = findName(uricode, localcode);
                    if (key != null) {
                        ElementNameIndex.this.update(key, elem, adding);
                    }
                }
            }
        };
    }

    public AbstractNodeHandler createLoader() {
        return new Modifier(true) {
            // One cursor per loader receives every matching name and element pair of the document;
            // endDocument resets it once the document is done.
            private final PairCallback loader = ElementNameIndex.this.newCursor();

            public void visitElementSidebranch(ElementImpl elem, int uricode, int localcode, boolean sidebranch) {
                // The loader expects no side-branch elements; with assertions off such an element
                // is looked up like any other.
                assert !sidebranch;
                String key = findName(uricode, localcode);
                if (key != null) {
                    loader.accept(key, elem);
                }
            }

            public void endDocument() {
                loader.reset();
            }
        };
    }
}
