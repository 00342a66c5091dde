/*
 * Runs one XSLT stylesheet over a node and gives the result in one of three forms: a new document
 * made through the given DOMImplementation, text written to a Writer, or a returned string.
 */
package com.minetra.util.interfaces;

import java.io.Writer;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Applies an XSLT stylesheet to a node.
 */
public interface MinetraTransformerIf {

	public Document transformToDocument(DOMImplementation docCreator, Node xmlSource, Document xslSource);

	public void transformToStream(Node xmlSource, Document xslSource, Writer result);

	public String transformToString(Node xmlSource, Document xslSource);
}
