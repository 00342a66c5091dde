/*
 * Base class for index objects stored in a page slot. forSlot reads the slot's type code and
 * createIndex builds the matching subclass, so callers get a concrete index without knowing its
 * class. Subclasses supply naming, ownership, segment binding and one range iterator,
 * openKeyIterator, which all four key-listing methods call with fixed flags. writeExtra and
 * readExtra must stay mirrored on the same stream, and readExtra ends by calling bindSegment, the
 * same hook bindToContext uses.
 */
package minetra;

import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.io.IOException;

public abstract class BaseIndex extends PageNode implements MinetraIndexIf
{
	public BaseIndex(PageHandle page, int slot)
	{
		super(page, slot);
	}

	public abstract BaseIndex readIndex(BinaryInput deserializer) throws IOException;

	/**
	 * Maps a type code from 0 to 12 to its index class. forSlot passes in the type read from
	 * the slot, so existing codes must keep their class. Any other code raises error 2 naming the
	 * page and slot.
	 */
	public static BaseIndex createIndex(PageHandle page, int slot, int type)
	{
		switch(type)
		{
			case 0 : return new ValueIndex(page, slot);
			case 1 : return new ElementFullTextIndex(page, slot);
			case 2 : return new ElementPhraseFullTextIndex(page, slot);
			case 3 : return new LibraryNameIndex(page, slot);
			case 4 : return new LibraryIdIndex(page, slot);
			case 5 : return new AllElementNameIndex(page, slot);
			case 6 : return new ElementNameIndex(page, slot);
			case 7 : return new NodeKeyIndex(page, slot);
			case 8 : return new IdIndex(page, slot);
			case 9 : return new MetadataValueIndex(page, slot);
			case 10 : return new MetadataFullTextIndex(page, slot);
			case 11 : return new FullTextIndex(page, slot);
            case 12 : return new PathValueIndex(page, slot);
			default : throw new MinetraException(MinetraException.INTERNAL_ERROR, "Unknown index type " + type + " (page: " + page.getPageId() + " slot: " + slot + ")");
		}
	}

	public static BaseIndex forSlot(PageHandle page, int slot)
	{
		// slotType only reads the stored code; an unknown code is reported by createIndex, not
		// here.
		int type = slotType(page, slot);
		return createIndex(page, slot, type);
	}

	public final void bindToContext(AbstractNodeDocument context)
	{
		// Final, so every context binding reaches bindSegment with the context's child segment;
		// subclasses change bindSegment instead.
		bindSegment(context, context.getChildSegment());
	}

	public abstract void bindSegment(AbstractNodeDocument context, AbstractSegment newSegment);
	public abstract String readName();
	public abstract void writeName(String name);
	public abstract AbstractNodeDocument getParentNode();

	public String getName()
	{
		return readName();
	}

	public void setName(String name)
	{
		// The check runs before writeName, so a name it rejects is never written.
		Assert.paramNotEmpty(name, "name");
		writeName(name);
	}

	public <T extends TreeNode<T>> T getAdapter(NodeFactory<T> factory)
	{
		// Returns null by default, so getPathSpec returns null unless a subclass overrides this.
		return null;
	}

	public final PathStep getPathSpec()
	{
		return this.<PathStep>getAdapter(PathStep.PATH_FACTORY);
	}

	public abstract MinetraIndexKeyIteratorIf openKeyIterator(Object from, Object to, boolean fromInclusive, boolean toInclusive, boolean excludeUndefined, boolean ignoreUnrelated, boolean inDescendingOrder);

	// KeyIteratorIf ------------------------

	public final MinetraIndexKeyIteratorIf getKeys()
	{
		// Unbounded ascending scan: both bounds null and every flag false. The other three key
		// methods differ from this call only in the from key and the last, descending, argument.
		return openKeyIterator(null, null, false, false, false, false, false);
	}

	public final MinetraIndexKeyIteratorIf getKeysFrom(Object key)
	{
		// Only the lower bound is set; fromInclusive stays false here, as it does in
		// getKeysDescendingFrom.
		return openKeyIterator(key, null, false, false, false, false, false);
	}

	public final MinetraIndexKeyIteratorIf getKeysDescending()
	{
		return openKeyIterator(null, null, false, false, false, false, true);
	}

	public final MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key)
	{
		return openKeyIterator(key, null, false, false, false, false, true);
	}
    
    public abstract AbstractNodeDocument getOwningDocument();

	public abstract void attachTo(AbstractNodeDocument p);

	/**
	 * Writes only the segment id; readExtra must read the same string back, then rebinds to the
	 * owner returned by getOwningDocument.
	 */
	public void writeExtra(BinaryWriter serializer) throws IOException
	{
		serializer.writeString(getSegment().getId());
	}

	public void readExtra(BinaryInput deserializer) throws IOException
	{
		// Reads back the id written by writeExtra; any field added there must be read here at the
		// same position.
		String segmentId = deserializer.readString();
		AbstractSegment segment = deserializer.lookupById(segmentId);
		// The owner comes from the subclass, not the stream, so getOwningDocument must already
		// return the right document when readExtra runs.
		AbstractNodeDocument owner = getOwningDocument();
		bindSegment(owner, segment);
	}

}
