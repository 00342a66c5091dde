package com.minetra.index.interfaces;

import java.util.Iterator;
import java.util.ListIterator;

/**
 * This interface offers functionality to operate on a list of indexes.
 */
public interface MinetraIndexListIf {
   /**
    * Gets the index with given name from this list.
    *
    * @param name the name of the index to retrieve.
    * @return The index with the specified name
    */
   MinetraIndexIf getIndex(String name);

   /**
    * Gets an iterator on the collection of indexes in this list.
    *
    * @return an iterator on the indexes in this list.
    * @see #listIterator
    */
   Iterator<? extends MinetraIndexIf> iterator();

   /**
    * Gets a list iterator on the collection of indexes in this list.
    *
    * @return an iterator on the indexes in this list.
    * @see #iterator
    */
   ListIterator<? extends MinetraIndexIf> listIterator();

   /**
    * Adds a node filter index to this list.
    *
    * @param indexName the name for the new index.
    * @param path for the new index.
    * @return the CC index
    */
   MinetraCCIndexIf addNodeFilterIndex(String indexName, String path);

   /**
    * Adds a node filter index to this list.
    *
    * @param indexName the name for the new index.
    * @param path for the new index.
    * @param options for the new index.
    * @return the CC index
    */
   MinetraCCIndexIf addNodeFilterIndex(String indexName, String path, int options);

   /**
    * Adds an index for id-attributes to the list.
    *
    * @param indexName the name for the new index.
    * @return the index
    */
   MinetraIndexIf addIdAttributeIndex(String indexName);

   /**
    * Adds an index for id-attributes to the list.
    *
    * @param indexName the name for the new index.
    * @param options to be used for the index.
    * @return the index
    */
   MinetraIndexIf addIdAttributeIndex(String indexName, int options);

   /**
    * Adds a value index to this list.
    *
    * @param indexName the name for the new index.
    * @param xpPath the xpath for the new index.
    * @param xpVersion the xpath version to use.
    * @param xpNsPrefix the xpath name space prefixes.
    * @param xpNsURI the xpath name space URIs.
    * @return the index.
    */
   MinetraIndexIf addValueIndex(String indexName, String xpPath,
                              String xpVersion, String xpNsPrefix,
                              String xpNsURI);

   /**
    * Adds a value index to this list. To specify multiple options, use the
    * bitwise or operator (<tt>options1 | options2</tt>).
    * <p>
    * Example of an index for date times:
    * <code>i.addValueIndex(<i>indexname</i>, ..., KEY_SORTED | TYPE_DATE_TIME)</code>
    * </p>
    *
    * @param indexName the name for the new index.
    * @param xpPath the xpath for the new index.
    * @param xpVersion the xpath version to use.
    * @param xpNsPrefix the xpath name space prefixes.
    * @param xpNsURI the xpath name space URIs.
    * @param options for the new index.
    * @return the index.
    */
   MinetraIndexIf addValueIndex(String indexName, String xpPath,
                              String xpVersion, String xpNsPrefix,
                              String xpNsURI, int options);

   /**
    * Adds a fulltext index to this list.
    *
    * @param indexName the name for the new index.
    * @param xpPath the xpath for the new index
    * @param xpVersion the xpath version to use
    * @param xpNsPrefix the xpath name space prefixes
    * @param xpNsURI the xpath name space URIs
    * @param tokenizer the tokenizer to use
    * @param options the options, see the FTI_* constants
    * @return the index.
    */
   MinetraIndexIf addFullTextIndex(String indexName, String xpPath,
                                 String xpVersion, String xpNsPrefix,
                                 String xpNsURI, String tokenizer,
                                 int options);

   /**
    * Adds an index on element names to the list.
    *
    * @param indexName the name for the new index.
    * @return the index.
    */
   MinetraIndexIf addElementNameIndex(String indexName);

   /**
    * Adds an index on element names to the list.
    *
    * @param indexName the name for the new index.
    * @param options for the index to create.
    * @return the index.
    */
   MinetraIndexIf addElementNameIndex(String indexName, int options);

   /**
    * Adds an index on the selected element names to the list.
    *
    * @param indexName the name for the new index.
    * @param namesToKeep Names of elements to be included in the index.
    * @return the index.
    */
   MinetraIndexIf addElementNameIndex(String indexName, String[] namesToKeep);

   /**
    * Adds an index on the selected element names to the list.
    *
    * @param indexName the name for the new index.
    * @param namesToKeep Names of elements to be included in the index.
    * @param options for the index to create.
    * @return the index.
    */
   MinetraIndexIf addElementNameIndex(String indexName, String[] namesToKeep, int options);

   /**
    * Adds an index for library names to this list.
    *
    * @param indexName the name for the new index.
    * @return the index
    */
   MinetraIndexIf addLibraryNameIndex(String indexName);

   /**
    * Adds an index for library names to this list.
    *
    * @param indexName the name for the new index.
    * @param options for the new index.
    * @return the index
    */
   MinetraIndexIf addLibraryNameIndex(String indexName, int options);

   /**
    * Adds an index for library ids to this list.
    *
    * @param indexName the name for the new index.
    * @return the index
    */
   MinetraIndexIf addLibraryIdIndex(String indexName);

   /**
    * Adds an index for library ids to this list.
    *
    * @param indexName the name for the new index.
    * @param options for the new index.
    * @return the index
    */
   MinetraIndexIf addLibraryIdIndex(String indexName, int options);

   /**
    * Adds a value index on meta data.
    *
    * @param name    The name of the index.
    * @param xpPath  The xPath for the index.
    * @param options The options for the index.
    * @return the index
    */
   MinetraIndexIf addMetadataValueIndex(String name, String xpPath, int options);

   /**
    * Adds a full-text index on meta data.
    *
    * @param name          The name of the index.
    * @param xpPath        The xPath for the index.
    * @param tokenizerName The name of the tokenizer.
    * @param options       The options for the index.
    * @return the index
    */
   MinetraIndexIf addMetadataFullTextIndex(String name, String xpPath,
                                         String tokenizerName, int options);

   /**
    * Adds an index on paths.
    *
    * @param name    The name of the index.
    * @param path    The path for the index.
    * @param options The options for the index.
    * @return the index
    */
   MinetraIndexIf addPathValueIndex(String name, String path, int options);

   /**
    * Removes the specified <code>index</code> from this list.
    *
    * @param index the index to remove.
    */
   void removeIndex(MinetraIndexIf index);

   /**
    * Gets the number of indexes in this list.
    *
    * @return the number of indexes in this list.
    */
   int size();
}
