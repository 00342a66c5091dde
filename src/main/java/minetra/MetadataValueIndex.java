package minetra;

/**
 * An index on metadata values.
 */
public final class MetadataValueIndex extends MetadataValueIndexRecord
{
	/** For instantiation from a page get. */
	public MetadataValueIndex(PageHandle page, int id)
	{
		super(page, id);
	}

	/** Creates a metadata value index. */
	public static MetadataValueIndex create(AbstractNodeDocument doc, String local, 
			int flags, String suffixes)
	{
		MetadataValueIndex index = create(doc, 9, local, flags, suffixes);
		index.bindToContext(doc);
		return index;
	}

	 /** The value type bits of the options. */
    public int getTypeMask() { return getOptions() & 0xff00; }
	
	private Object toKey(final String name)
	{
		if(name == null)
			{
			return null;
			}
		final int type = getTypeMask();
		return ValueIndex.convertValue(name, type);
	}
	
	public void apply(PairCallback creator, String key, AttributeEntry item)
	{
		creator.accept(toKey(key), item);
	}

	public void addEntry(AttributeEntry entry, boolean isAdd)
	{
		Object key = toKey((String) entry.getValue());
		if(key == null)
		{
			return;
		}
		if(isAdd)
		{
			put(key, entry);
		}
		else
		{
			removeEntry(key, entry);
		}
	}

	/**
	 * Returns Stored object type.
	 * 
	 * @return The Stored object type.
	 */
	public int getType()
	{
		return 8;
	}

	/**
	 * The type of the key.
	 */
	public int getKeyType()
	{
		int index = getTypeMask();
		return ValueIndex.keyTypeOf(index);
	}

	/**
	 * Returns a string representation of this index.
	 * 
	 * @return A string representation of this index.
	 */
	public String toString()
	{
		return("Metadata value index [" + getKeyName() + "]");
	}
}
