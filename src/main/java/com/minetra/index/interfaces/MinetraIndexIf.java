package com.minetra.index.interfaces;

import com.minetra.core.interfaces.MinetraLockingContextIf;
import com.minetra.core.interfaces.MinetraNamedItemIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;

import org.w3c.dom.Node;

/**
 * Represents an index
 *
 */
public interface MinetraIndexIf extends MinetraNamedItemIf, MinetraLockingContextIf {

    /**
     * No special options are set
     */
    int NO_OPTIONS = 0;

    /**
     * The keys are sorted
     */
    int KEY_SORTED = 1 << 0;

    /**
     * The keys are unique
     */
    int UNIQUE_KEYS = 1 << 2;

    /**
     * The index supports concurrency
     */
    int CONCURRENT = 1 << 4;

    /**
     * Type mask
     */
    int TYPE_MASK = 0xff << 8;

    /**
     * The type of the keys is String
     */
    int TYPE_STRING = 0 << 8;

    /**
     * The type of the keys is Integer
     */
    int TYPE_INT = 1 << 8;

    /**
     * The type of the keys is Long
     */
    int TYPE_LONG = 2 << 8;

    /**
     * The type of the keys is Float
     */
    int TYPE_FLOAT = 3 << 8;

    /**
     * The type of the keys is Double
     */
    int TYPE_DOUBLE = 4 << 8;

    /**
     * The type of the keys is Datetime
     */
    int TYPE_DATE_TIME = 5 << 8;

    /**
     * The type of the keys is Date
     */
    int TYPE_DATE = 6 << 8;

    /**
     * The type of the keys is Time
     */
    int TYPE_TIME = 7 << 8;

    /**
     * The type of the keys is yearMonthDuration
     */
    int TYPE_YEAR_MONTH_DURATION = 13 << 8;

    /**
     * The type of the keys is dayTimeDuration
     */
    int TYPE_DAY_TIME_DURATION = 14 << 8;

    /**
     * Get all content of an element, even if it is stored in other indexes
     */
    int FTI_GET_ALL_TEXT = 1 << 20;

    /**
     * Include attributes in an element with getAllText
     */
    int FTI_INCLUDE_ATTRIBUTES = 1 << 21;

    /**
     * Support phrases in queries
     */
    int FTI_SUPPORT_PHRASES = 1 << 22;

    /**
     * Adjusts everything to lower case
     */
    int FTI_SA_ADJUST_TO_LOWERCASE = 1 << 29;

    /**
     * Filter out english stop words
     */
    int FTI_SA_FILTER_ENGLISH_STOP_WORDS = 1 << 30;

    /**
     * Index type of the node filter index.
     */
    int NODE_FILTER_INDEX = 0;

    /**
     * Index type of the library id index.
     */
    int LIBRARY_ID_INDEX = 1;

    /**
     * Index type of the library name index.
     */
    int LIBRARY_NAME_INDEX = 2;

    /**
     * Index type of the id attribute index.
     */
    int ID_ATTRIBUTE_INDEX = 3;

    /**
     * Index type of the value index.
     */
    int VALUE_INDEX = 4;

    /**
     * Index type of the element name index
     */
    int ELEMENT_NAME_INDEX = 5;

    /**
     * Index type of the selected element names index
     */
    int SELECTED_ELEMENT_NAMES_INDEX = 6;

    /**
     * Index type of the fulltext index
     */
    int FULL_TEXT_INDEX = 7;

    /**
     * Index type of the value index for meta data
     */
    int METADATA_VALUE_INDEX = 8;

    /**
     * Index type of the full text index for meta data
     */
    int METADATA_FULL_TEXT_INDEX = 9;

    /**
     * Index type of the path value index.
     */
    int PATH_VALUE_INDEX = 10;

    /**
     * Gets the type for this index.
     *
     * @return the type for this index.
     */
    int getType();

    /**
     * Gets an iterator on all the keys in this index.
     *
     * @return an iterator on all the keys in this index.
     */
    MinetraIndexKeyIteratorIf getKeys();

    /**
     * Gets an iterator on all the keys from the specified <code>key</code> in
     * this index.
     *
     * @param key the key from which to start iterating.
     * @return an iterator on all the keys from the specified <code>key</code>
     *         in this index.
     */
    MinetraIndexKeyIteratorIf getKeysFrom(Object key);

    /**
     * Gets an iterator on all the keys in this index in descending order.
     *
     * @return an iterator on all the keys in this index.
     */
    MinetraIndexKeyIteratorIf getKeysDescending();

    /**
     * Gets an iterator on all the keys from the specified <code>key</code> in
     * this index in descending order.
     *
     * @param key the key from which to start iterating.
     * @return an iterator on all the keys from the specified <code>key</code>
     *         in this index.
     */
    MinetraIndexKeyIteratorIf getKeysDescendingFrom(Object key);

    /**
     * Gets an iterator on all the nodes associated with the given
     * <code>key</code>.
     *
     * @param key the key for which to get an iterator of associated nodes.
     * @return an iterator on all the nodes associated with the given key.
     */
    MinetraNodeIteratorIf getNodesByKey(Object key);

    /**
     * Gets a node associated with the given <code>key</code>.
     *
     * @param key the key for which to get the node.
     * @return a node associated with the given key.
     */
    Node getNodeByKey(Object key);

    /**
     * Gets the options for this index.
     *
     * @return the options for this index.
     */
    int getOptions();

    /**
     * Gives an indication of whether or not this index is a sorted index.
     *
     * @return <code>true</code> when this index is sorted, <code>false</code>
     *         otherwise.
     */
    boolean isKeySorted();
}
