/*
 * Maintains a key index over DOM documents in three B-tree maps: key to node, document to the
 * last-modified time it was indexed at, and (document, key) pairs to node. indexDocument loads a
 * node filter class by name, walks the document with it and stores every non-empty key in both key
 * maps. removeDocument uses the (document, key) map to find and delete a document's entries. The
 * time map lets indexDocument skip a document whose last-modified time is unchanged and re-index
 * one that changed; lookups, locking, segment and authority all go through the first map.
 */
package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;
import com.minetra.index.interfaces.MinetraIndexNodeFilterIf;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A B-Tree Index on Node keys using an MinetraIndexNodeFilterIf to iterate over documents.
 */
public final class NodeKeyIndex extends TypedNode implements com.minetra.index.interfaces.MinetraCCIndexIf {
	public NodeKeyIndex(PageHandle iPage, int iSlot) {
        super(iPage, iSlot);
    }

    /**
     * The three maps read by indexing and lookups are attached in bindSegment, not here.
     */
    public static NodeKeyIndex create(AbstractNodeDocument context, String nodeFilter, String name, boolean sortKeys) {
        NodeKeyIndex node = (NodeKeyIndex) createNode(context, 7, name, nodeFilter, sortKeys);
        node.bindToContext(context);
        return node;
    }

    /**
     * Each map records this index as its owner.
     */
    private BTree createSubIndex(AbstractSegment iSegment, int keyType, int valueType) {
        BTree newMap = BTree.create(iSegment, keyType, valueType);
        newMap.setOwnerIndex(this);
        return newMap;
    }

    public void bindSegment(AbstractNodeDocument context, AbstractSegment iSegment) {
        // Creates the key-to-node, document-to-time and document-key-to-node maps
        attachTo(context);
        setFirstLink(createSubIndex(iSegment, 0, 0));
        setSecondLink(createSubIndex(iSegment, 5, 3));
        setThirdLink(createSubIndex(iSegment, 6, 0));
    }

    /**
     * Option value 1 means keys are sorted, 0 that they are not.
     */
    public int getOptions() {
        return getSortKeys() ? 1 : 0;
    }

    /**
     * Range search on the key-to-node map; bounds, wildcard, exclusivity and direction flags pass
     * through unchanged.
     */
    public MinetraIndexKeyIteratorIf openKeyIterator(Object lowerKey, Object upperKey, boolean useStartWildCard, boolean useEndWildCard, boolean lowerExclusive, boolean upperExclusive, boolean descending) {
        Index keyNodeMap = (Index) getFirstLink();
        return keyNodeMap.search(lowerKey, upperKey, useStartWildCard, useEndWildCard, lowerExclusive, upperExclusive, descending);
    }

    public MinetraNodeIteratorIf getNodesByKey(Object iKey) {
        Index keyNodeMap = (Index) getFirstLink();
        // openIterator yields every node stored under the key, while getNodeByKey uses find for a
        // single node.
        return keyNodeMap.openIterator(iKey, 0);
    }

    public Node getNodeByKey(Object iKey) {
        Index keyNodeMap = (Index) getFirstLink();
        return (Node) keyNodeMap.find(iKey, 0);
    }

    public boolean indexDocument(org.w3c.dom.Document document) {
        return indexDocument(document, null);
    }

    /**
     * A new filter is created on each call through its public no-argument constructor; with no
     * loader the session loads the class, otherwise Class.forName initializes it in the given
     * loader. Each reflection failure maps to its own MinetraException code.
     */
    private MinetraIndexNodeFilterIf newNodeFilter(ClassLoader loader) {
        String filterName = getNodeFilterClassName();
        try {
            Class filterClass;
            if (loader == null) {
                filterClass = getSession().loadClass(filterName);
            } else {
                filterClass = Class.forName(filterName, true, loader);
            }
            return (MinetraIndexNodeFilterIf) filterClass.newInstance();
        } catch (ClassNotFoundException x) {
            throw new MinetraException(MinetraException.USER_CLASS_NOT_FOUND, x, filterName);
        } catch (InstantiationException x) {
            throw new MinetraException(MinetraException.USER_CLASS_INSTANTIATION_FAILED, x);
        } catch (IllegalAccessException x) {
            throw new MinetraException(MinetraException.USER_CLASS_ILLEGAL_ACCESS, x);
        }
    }

    /**
     * The first nextNode call offers the document node itself to the filter and returns it when
     * acceptNode gives 1; every other call, and a rejected document, falls through to the base
     * walker.
     */
    private DomTreeWalker createTreeWalker(Document document, MinetraIndexNodeFilterIf filter) {
        return new DomTreeWalker(document, -1L, filter, false) {
            private boolean started = false;

            public Node nextNode() {
                if (!started) {
                    started = true;
                    if (filter.acceptNode(document) == 1) {
                        return document;
                    }
                }
                return super.nextNode();
            }
        };
    }

    /**
     * Synchronized with removeDocument so a document's entries are not changed by two threads at
     * once. Example: indexed at time T and still at T returns false untouched; modified to T2, the
     * old entries are removed, T2 is stored and the document is walked again, returning true.
     */
    public synchronized boolean indexDocument(org.w3c.dom.Document document, ClassLoader loader) {
        Index keyNodeMap = (Index) getFirstLink();
        Index documentTimeMap = (Index) getSecondLink();
        Index documentKeyMap = (Index) getThirdLink();
        MinetraDocument minetraDocument = (MinetraDocument) document;
        java.util.Date timeStamp = (java.util.Date) documentTimeMap.find(document, 0);
        java.util.Date lastModified = minetraDocument.getLastModified();
        if (timeStamp != null) {
            if (lastModified.equals(timeStamp)) {
                return false;
            } else {
                removeDocument(document);
            }
        }
        // Remember the time stamp of the document we indexed.
        documentTimeMap.storeEntry(minetraDocument, lastModified, true);

        // The filter is built only after the new time stamp is stored, so a filter loading failure
        // leaves the time stored with no keys.
        MinetraIndexNodeFilterIf filter = newNodeFilter(loader);
        // One DocumentString is reused for the whole walk, with its key reassigned before each
        // store.
        DocumentString ds = new DocumentString();
        ds.doc = minetraDocument;

        DomTreeWalker treeWalker = createTreeWalker(document, filter);
        Node node;
        while ((node = (Node) treeWalker.nextNode()) != null) {
            // A node whose filter returns null keys is skipped, as are null and empty strings
            // among its keys.
            Vector keys = filter.getKeys(node);
            if (keys == null)
                continue;
            for (int i = 0; i < keys.size(); i++) {
                String keyString = (String) keys.get(i);
                if ((keyString == null) || keyString.equals("")) {
                    continue;
                }
                // Put Node in btree
                ds.key = keyString;
                // The (document, key) entry is what lets removeDocument find this node later; the
                // key-to-node entry serves lookups.
                documentKeyMap.storeEntry(ds, node, false);
                keyNodeMap.storeEntry(keyString, node, false);
            }
        }
        return true;
    }

    /**
     * Starts a range search at (document, "") with no upper bound and stops at the first entry of
     * another document, so it reads this document's entries as one run.
     */
    public synchronized void removeDocument(org.w3c.dom.Document document) {
        Index keyNodeMap = (Index) getFirstLink();
        Index documentTimeMap = (Index) getSecondLink();
        Index documentKeyMap = (Index) getThirdLink();
        MinetraDocument minetraDocument = (MinetraDocument) document;
        DocumentString emptystring = new DocumentString();
        emptystring.doc = minetraDocument;
        emptystring.key = "";
        IndexKeyIteratorBase keys = documentKeyMap.search(emptystring, null, false, false, false, false, false);
        DocumentString ds;
        while (keys.hasNext()) {
            ds = (DocumentString) keys.next();
            // If this key belongs to another document we're done
            if (!ds.doc.equals(minetraDocument)) {
                break;
            }
            // Now remove all keys for this document
            BaseNodeIterator nodes = (BaseNodeIterator) keys.getNodes();
            // Deletes only the (key, node) pairs of this document, so nodes of other documents
            // under the same key stay.
            while (nodes.hasNext()) {
                Node n = (Node) nodes.next();
                keyNodeMap.deleteEntry(ds.key, n);
            }
        }
        // Finally remove the DocumentKeyMap key itself
        documentKeyMap.removeValuesUnderPrefix(emptystring);
        // Dropping the time stamp makes the next indexDocument index the document from scratch.
        documentTimeMap.removeValuesOf(minetraDocument);
    }

    public int getType() {
        return 0;
    }

    /**
     * Determines if this index allows prefix queries cheaply
     */
    public boolean isKeySorted() {
        return getSortKeys();
    }

    /**
     * The three maps are deleted before the index node itself.
     */
    public void delete() {
        getFirstLink().delete();
        getSecondLink().delete();
        getThirdLink().delete();
        super.delete();
    }

    /**
     * Struct combining a document and a key for Map iteration.
     */
    static class DocumentString {
        public MinetraDocument doc;

        public String key;

        public DocumentString() {
        }
    }

    /**
     * Only the key-to-node map receives the lock mode.
     */
    public void lock(int lockType) {
        getFirstLink().setLockMode(lockType);
    }

    public com.minetra.core.interfaces.MinetraSegmentIf getSegment() {
        return getFirstLink().getSegment();
    }

    public com.minetra.core.interfaces.MinetraAuthorityIf getAuthority() {
        return getFirstLink();
    }
}
