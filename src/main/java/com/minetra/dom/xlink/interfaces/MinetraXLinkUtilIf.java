/*
 * Declares helpers for XLink processing. They generate a URI for a node and resolve a reference
 * string into linked resources through a DOMImplementation. They also find links, linking nodes
 * and linked resources around a context node, and expand a linking document against a resolution
 * document.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.error.MinetraException;

import java.net.MalformedURLException;
import java.util.Iterator;

import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public interface MinetraXLinkUtilIf {

  String generateURI(Node node);

  Iterator resolveLinkedResources(String refString, DOMImplementation impl) throws MalformedURLException, SAXException;

  /**
   * Adds a context node to the resolution, and, like the shorter overload, can fail with
   * MalformedURLException or SAXException.
   */
  Iterator resolveLinkedResources(String refString, DOMImplementation impl, Node contextNode) throws MalformedURLException, SAXException;

  Iterator getLinks(Node contextNode);

  Iterator getNodesLinkingTo(Node contextNode, Node doc);

  Iterator getResourcesLinkedBy(Node contextNode);

  Document expandDocument(Document xLinkingDocument, Document xLinkResolution, boolean isIncludeIgnored);

  /**
   * Only the validating overloads declare MinetraException, while the three-argument form declares
   * none.
   */
  Document expandDocument(Document xLinkingDocument, Document xLinkResolution, boolean isIncludeIgnored, boolean isValidating) throws MinetraException;

  /**
   * Adds a DOMErrorHandler to the validating expansion.
   */
  Document expandDocument(Document xLinkingDocument, Document xLinkResolution, boolean isIncludeIgnored, boolean isValidating,
      DOMErrorHandler errorHandler) throws MinetraException;

}
