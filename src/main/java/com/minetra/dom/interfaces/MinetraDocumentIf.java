/*
 * Combines the library-child contract with the DOM Document, abstract-schema and traversal views.
 * It adds ID-attribute creation, doctype id fixup, encoding and XML-version accessors, an error
 * handler, configuration access, normalization and validation.
 */
package com.minetra.dom.interfaces;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMErrorHandler;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.as.DocumentAS;
import org.w3c.dom.traversal.DocumentTraversal;

public interface MinetraDocumentIf extends MinetraLibraryChildIf, Document, DocumentAS, DocumentTraversal {

  Attr createIDAttribute(String qualifiedName) throws DOMException;

  Attr createIDAttributeNS(String namespaceURI, String localName) throws DOMException;

  boolean fixupDoctypeIds(String qualifiedName);

  String getXmlEncoding();

  String getEncoding();

  void setXmlEncoding(String xmlEncoding);

  void setEncoding(String encoding);

  void setErrorHandler(DOMErrorHandler errorHandler);

  DOMConfiguration getDomConfig();

  DOMConfiguration getConfig();

  void normalizeDocument();

  String getXmlVersion();

  void setXmlVersion(String xmlVersion);

  /**
   * Reports validation as a boolean result, separately from normalizeDocument.
   */
  boolean validateDocument();
}
