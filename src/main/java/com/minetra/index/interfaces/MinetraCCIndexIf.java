package com.minetra.index.interfaces;

import org.w3c.dom.Document;

/**
 * An index whose keys a node filter selects from the documents that are given to it.
 */
public interface MinetraCCIndexIf extends MinetraIndexIf {

    boolean indexDocument(Document document);

    boolean indexDocument(Document document, ClassLoader loader);

    void removeDocument(Document document);
}
