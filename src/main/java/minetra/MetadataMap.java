/*
 * Exposes a library node's metadata as a Map of strings. Each call fetches the node's current
 * HashedStringMap. Reads and removals answer false or null while that map is absent, and setValue
 * allocates and attaches one first. The plain Map methods delegate to the typed ones.
 */
package minetra;

import java.util.AbstractMap;
import java.util.Set;

/**
 * Map view on metadata items.
 */
public final class MetadataMap extends AbstractMap {

	private final AbstractLibraryNode library;
	private final boolean versionable;

	public MetadataMap(AbstractLibraryNode library, boolean versionable) {
		this.library = library;
		this.versionable = versionable;
	}

	/**
	 * The metadata map is null until the first setValue.
	 * Reads treat null as an empty map.
	 */
	private HashedStringMap getMetadata() {
		return library.getMetadataMap();
	}

	public boolean containsKey(Object key) {
		// Keys that are not Strings never match.
		if ((key instanceof String)) {
			HashedStringMap map = getMetadata();

			if (map != null)
				return map.containsKey((String) key);
		}
		return false;
	}

	public String lookup(Object key) {
		if ((key instanceof String)) {
			HashedStringMap map = getMetadata();

			if (map != null) {
				return map.getValue((String) key);
			}
		}

		return null;
	}

	public String setValue(String key, String value) {
		HashedStringMap map = getMetadata();

		if (map == null) {
			map = HashedStringMap.allocate(library);
			library.setMetadataMap(map);
		}

		// The library and the versionable flag go to each put.
		return map.put(key, value, library, versionable);
	}

	public String removeValue(Object key) {
		if ((key instanceof String)) {
			HashedStringMap map = getMetadata();

			if (map != null) {
				return map.remove((String) key, library);
			}
		}
		return null;
	}

	public ChildAttributeSet entries() {
		return new ChildAttributeSet(library, versionable);
	}

	public boolean replaceValue(String key, String value) {
		HashedStringMap map = getMetadata();
		// Returns hasValue's answer without writing anything, or false while there is no map.
		return map == null ? false : map.hasValue(key, value);
	}

	public Set entrySet() {
		return entries();
	}

	public Object remove(Object key) {
		return removeValue(key);
	}

	public Object put(Object key, Object value) {
		// Any key or value that is not a String fails with ClassCastException.
		return setValue((String) key, (String) value);
	}

	public Object get(Object key) {
		return lookup(key);
	}
}
