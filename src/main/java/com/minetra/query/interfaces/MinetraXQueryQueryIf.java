package com.minetra.query.interfaces;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;

/**
 * Interface for compiled queries
 */
public interface MinetraXQueryQueryIf {

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param value the associated value
     */
    public void setVariable(String localName, Object value);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param value the associated value
     */
    public void setVariable(String uri, String localName, Object value);

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param value the associated value
     */
    public void setVariable(String localName, boolean value);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param value the associated value
     */
    public void setVariable(String uri, String localName, boolean value);

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param value the associated value
     */
    public void setVariable(String localName, double value);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param value the associated value
     */
    public void setVariable(String uri, String localName, double value);

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param value the associated value
     */
    public void setVariable(String localName, float value);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param value the associated value
     */
    public void setVariable(String uri, String localName, float value);

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param value the associated value
     */
    public void setVariable(String localName, long value);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param value the associated value
     */
    public void setVariable(String uri, String localName, long value);

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param value the associated value
     */
    public void setVariable(String localName, int value);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param value the associated value
     */
    public void setVariable(String uri, String localName, int value);

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param sequence the associated value (an iterator of items)
     */
    public void setVariable(String localName, Iterator sequence);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param sequence the associated value (an iterator of items)
     */
    public void setVariable(String uri, String localName, Iterator sequence);

    /**
     * Set a variable in this query
     *
     * @param localName variable name (no namespace)
     * @param value the associated value (an array of items)
     */
    public void setVariable(String localName, Object[] value);

    /**
     * Set a variable in this query
     *
     * @param uri (namespace URI) or null
     * @param localName variable name
     * @param value the associated value (an array of items)
     */
    public void setVariable(String uri, String localName, Object[] value);

    /**
     * Set a function so the query can use it
     *
     * @param localName function name (no namespace)
     * @param fun the function definition
     */
    public void setFunction(String localName, MinetraXQueryExtensionFunctionIf fun);

    /**
     * Set a function so the query can use it
     *
     * @param uri function name (namespace URI) or null
     * @param localName function name
     * @param fun the function definition
     */
    public void setFunction(String uri, String localName, MinetraXQueryExtensionFunctionIf fun);

    /**
     * Execute the query
     *
     * @return result sequence
     */
    public Iterator<? extends MinetraXQueryValueIf> execute();

    /**
     * Execute the query with the specified context
     *
     * @param contextNode the context node
     * @return result sequence
     */
    public Iterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf contextNode);

    /**
     * Set the document in which newly created nodes are created.
     *
     * @param doc the creation document
     */
    public void setCreationDocument(MinetraDocumentIf doc);

}
