/*
 * Maintains a full-text index whose values are 10 bytes: an 8-byte entry id followed by a 2-byte
 * term position. indexTerms tokenizes a key with Lucene and adds, removes or hands on each term
 * with its value. Lookups go through the delegate index, and the wrapper iterators and the
 * term-info iterator turn each stored id back into a library node via addPage.
 */
package minetra;

import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * A schema object that defines a full-text index, built from the terms of an
 * analyzer.
 */
public final class FullTextIndex extends SchemaRecord
{
    public FullTextIndex(PageHandle page, int slot)
    {
	super(page, slot);
    }

    /**
     * Low-level method to insert a new FullTextIndex directly in the schema
     * tree.
     *
     * @return A FullTextIndex object.
     */

    public static FullTextIndex create(AbstractNodeDocument context, String name, int options, String keyName,
            String analyzerClassName)
    {
	FullTextIndex index = createFullTextIndex(context, 11, name, options, keyName, analyzerClassName);
	index.bindToContext(context);
	return index;
    }

    public int getValueType()
    {
	return 4;
    }

    public int getValueSize()
    {
	return 10;
    }

    /**
     * Stores each term of the key with the entry id and the term position.
     */
    public void indexTerms(AttributeEntry entry, String key, PairCallback creator, boolean add)
    {
	try
	{
	    TokenStream ts = tokenize(key);
	    // Positions count tokens from 0, so the third term of a key is stored with position 2.
	    int position = 0;
	    // 8 bytes entry id followed by a 2 byte position
	    byte[] value = new byte[10];
	    // The entry id is written once; only the position bytes change per term, so each put,
	    // removal or callback gets the same array with a new position.
	    PageHandle.writeLong(value, 0, entry.getObjectId());
	    for (Token t = ts.next(); t != null; t = ts.next())
	    {
		String term = t.termText();
		PageHandle.writeShort(value, 8, position++);
		// With no creator the terms go straight into this index, added or removed by the add flag;
		// with a creator the flag is ignored and each pair is passed to it.
		if (creator == null)
		{
		    if (add)
			put(term, value);
		    else
			removeEntry(term, value);
		}
		else
		    creator.accept(term, value);
	    }
	}
	catch (IOException ioe)
	{
	    throw new MinetraException(MinetraException.INTERNAL_ERROR, ioe);
	}
    }

    /**
     * Maps a stored id to a library node: loads the page named by the id, reads that page's owner
     * id and returns the node at slot 0 of the owner's page.
     */
    private static AbstractLibraryNode addPage(AbstractSession session, long metadataOid)
    {
	PageHandle metadataPage = loadPage(session, metadataOid);
	long owner = metadataPage.getOwnerId();
	return AbstractLibraryNode.ofPage(session.getPage(owner), 0);
    }

    @Override
    public MinetraNodeIteratorIf iterateNodes(Object key, int lockType)
    {
	return new NodeIteratorWrapper(getSession(), getDelegate().openIterator(key, lockType), lockType);
    }

    @Override
    public MinetraIndexKeyIteratorIf openKeyIterator(Object start, Object end, boolean startPrefix, boolean endPrefix,
            boolean startExclusive, boolean endExclusive, boolean descending)
    {
	return new KeyIteratorWrapper(getSession(), getDelegate().search(start, end, startPrefix, endPrefix,
	        startExclusive, endExclusive, descending));
    }

    /**
     * @param term (not null)
     * @param list (not null)
     */
    private void collectTerm(String term, List<PositionedNodeId> list)
    {
	// groupPostings gathers the raw postings of the term into list as node ids with positions.
	BaseNodeIterator indexValues = getDelegate().openIterator(term, 0);
	ElementPhraseFullTextIndex.groupPostings(indexValues, list);
    }

    @Override
    public TermInfoIterator getTermInfo(String term)
    {
	List<PositionedNodeId> nodesAndPositions = new ArrayList<PositionedNodeId>();
	collectTerm(term, nodesAndPositions);
	return new ElementPhraseFullTextIndex.ExtendedFullTextTermInfoIterator(nodesAndPositions)
	{
            // The session is captured when the iterator is built, so getNodeId can resolve ids
            // through addPage.
            private final AbstractSession session = getSession();

            @Override
            public long getNodeId()
            {
                final long entryOid = super.getNodeId();
                // The grouped id is the stored entry id; addPage turns it into the owning node's
                // object id.
                return addPage(session, entryOid).getObjectId();
	    }
        };
    }

    /**
     * An MinetraNodeIteratorIf that wraps a BaseNodeIterator from the underlying
     * index and transforms it back to the keys used by the caller.
     */
    private static final class NodeIteratorWrapper extends BaseNodeIterator
    {
        private final AbstractSession session;

        private final BaseNodeIterator iterator;

        public NodeIteratorWrapper(AbstractSession s, BaseNodeIterator itr, int lockType)
        {
            super(lockType);
            session = s;
            iterator = itr;
        }

        @Override
        public Object nextRaw()
        {
            // Only the first 8 bytes, the entry id, are read; the 2-byte position is dropped.
            final byte[] bytes = (byte[]) iterator.nextRaw();
            long metadataOid = PageHandle.readLong(bytes, 0);
            return addPage(session, metadataOid);
        }

        @Override
        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        @Override
        public int size()
        {
            return iterator.size();
        }
    }

    /**
     * An MinetraIndexKeyIteratorIf that wraps a NodeIteratorWrapper around the
     * iterator returned by the underlying index.
     */
    private static final class KeyIteratorWrapper extends IndexKeyIteratorBase
    {
        private final AbstractSession session;

        private final IndexKeyIteratorBase iterator;

        public KeyIteratorWrapper(AbstractSession s, IndexKeyIteratorBase itr)
        {
            session = s;
            iterator = itr;
        }

        @Override
        public BaseNodeIterator getNodesAt(int lockType)
        {
            // Each key's node set is wrapped like the results of iterateNodes.
            return new NodeIteratorWrapper(session, iterator.getNodesAt(lockType), lockType);
        }

        public boolean hasNext()
        {
            return iterator.hasNext();
        }

        public Object next()
        {
            return iterator.next();
        }
    }
}
