package com.minetra.query.interfaces;

import com.rc.retroweaver.runtime.Autobox;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * Class representing a named parameter for assigning a value to a variable bound to the static or dynamic context of a {@link MinetraXQueryQueryIf XQuery}.
 * @deprecated
 */
@Deprecated
public class MinetraXQueryParam {

    /**
     * Stored as given and handed out by getSequence, so the caller and the query share one
     * iterator; it can be read only once, and a second read sees only what is left.
     */
    private final Iterator sequence;
    private final String uri;
    private final String localName;

    /**
     * Create a new parameter with a given sequence
     * @param localname Variable name (no namespace)
     * @param sequence The associated value
     */
    public MinetraXQueryParam(String localname, Iterator sequence) {
        // A null URI means the variable has no namespace.
        this(null, localname, sequence);
    }

    /**
     * Create a new parameter with a given sequence
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param sequence The associated value
     */
    public MinetraXQueryParam(String uri, String localname, Iterator sequence) {
        this.uri = uri;
        this.localName = localname;
        this.sequence = sequence;
    }

    /**
     * Create a new parameter with a given value (value must be an Array of objects)
     * @param localname Variable name (no namespace)
     * @param sequence The associated value
     */
    public MinetraXQueryParam(String localname, Object[] sequence) {
        this(null, localname, sequence);
    }

    /**
     * Create a new parameter with a given value (value must be an Array of objects)
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param sequence The associated value
     */
    public MinetraXQueryParam(String uri, String localname, Object[] sequence) {
        // Arrays.asList wraps the array without copying, so element changes made before the query
        // reads it are seen. An empty array gives an empty sequence, and a null array throws
        // NullPointerException.
        this(uri, localname, Arrays.asList(sequence).iterator());
    }

    /**
     * Create a new parameter with the given value
     * @param localname Variable name (no namespace)
     * @param value The associated value
     */
    public MinetraXQueryParam(String localname, Object value) {
        this(null, localname, value);
    }

    /**
     * Create a new parameter with the given value (an iterator is used as the sequence itself)
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param value The associated value
     */
    public MinetraXQueryParam(String uri, String localname, Object value) {
        // Only an Iterator is used as the sequence itself. Any other value, including null or an
        // array typed as Object, becomes a sequence of exactly one item.
        this(uri, localname, (value instanceof Iterator) ? ((Iterator) value)
                : Collections.singleton(value).iterator());
    }

    /**
     * Create a new parameter with the given value
     * @param localname Variable name (no namespace)
     * @param value The associated value
     */
    public MinetraXQueryParam(String localname, boolean value) {
        // Overload resolution picks the (String, String, boolean) constructor, because the null
        // literal fits the uri parameter.
        this(null, localname, value);
    }

    /**
     * Create a new parameter with the given value
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param value The associated value
     */
    public MinetraXQueryParam(String uri, String localname, boolean value) {
        // Primitives are boxed and then go through the Object constructor, so each becomes a
        // one-item sequence.
        this(uri, localname, Autobox.valueOf(value));
    }

    /**
     * Create a new parameter with the given value
     * @param localname Variable name (no namespace)
     * @param value The associated value
     */
    public MinetraXQueryParam(String localname, float value) {
        this(null, localname, value);
    }

    /**
     * Create a new parameter with the given value
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param value The associated value
     */
    public MinetraXQueryParam(String uri, String localname, float value) {
        this(uri, localname, new Float(value));
    }

    /**
     * Create a new parameter with the given value
     * @param localname Variable name (no namespace)
     * @param value The associated value
     */
    public MinetraXQueryParam(String localname, double value) {
        this(null, localname, value);
    }

    /**
     * Create a new parameter with the given value
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param value The associated value
     */
    public MinetraXQueryParam(String uri, String localname, double value) {
        this(uri, localname, new Double(value));
    }

    /**
     * Create a new parameter with the given value
     * @param localname Variable name (no namespace)
     * @param value The associated value
     */
    public MinetraXQueryParam(String localname, long value) {
        this(null, localname, value);
    }

    /**
     * Create a new parameter with the given value
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param value The associated value
     */
    public MinetraXQueryParam(String uri, String localname, long value) {
        this(uri, localname, new Long(value));
    }

    /**
     * Create a new parameter with the given value
     * @param localname Variable name (no namespace)
     * @param value The associated value
     */
    public MinetraXQueryParam(String localname, int value) {
        this(null, localname, value);
    }

    /**
     * Create a new parameter with the given value
     * @param uri The namespace of the variable
     * @param localname Variable name the local name
     * @param value The associated value
     */
    public MinetraXQueryParam(String uri, String localname, int value) {
        this(uri, localname, new Integer(value));
    }

    /**
     * Get the namespace URI (or null)
     * @return The URI
     */
    public String getUri() {
        return uri;
    }

    /**
     * Get the local name
     * @return The local name
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Get the associated value
     * @return The value
     */
    public Iterator getSequence() {
        return sequence;
    }

}
