package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.traversal.DocumentTraversal;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface MinetraLibraryIf extends MinetraLibraryChildIf, DOMImplementation, DOMImplementationLS, DocumentTraversal {

  // library options:
  short LOCK_WITH_PARENT = 0x0001;

  /**
   * Option bits combine with OR, so LOCK_WITH_PARENT | DOCUMENTS_DO_NOT_LOCK_WITH_PARENT ==
   * 0x0005.
   */
  short DOCUMENTS_DO_NOT_LOCK_WITH_PARENT = 0x0004;

  // parser flags:
  int PARSER_NO_VALIDATION = 0x0001;

  /**
   * Parser flags are single bits to OR together, so PARSER_NAMESPACES_ENABLED | PARSER_NORMALIZE
   * == 0x000A.
   */
  int PARSER_NAMESPACES_ENABLED = 0x0002;

  int PARSER_KEEP_WHITESPACES = 0x0004;

  int PARSER_NORMALIZE = 0x0008;

  int PARSER_IGNORE_PUBLIC_ID = 0x0010;

  /**
   * This is an alias with the same bit as PARSER_IGNORE_PUBLIC_ID, so setting either one sets both
   * and they cannot be told apart.
   */
  int PARSER_IGNORE_CATALOG = PARSER_IGNORE_PUBLIC_ID;

  int PARSER_OMIT_ENTITY_REFERENCES = 0x0020;

  int PARSER_PSVI = 0x0040;

  MinetraLibraryIf createLibrary();

  /**
   * options takes the library option bits defined above.
   */
  MinetraLibraryIf createLibrary(int options);

  /**
   * Create a new empty document with the PSVI attached.
   *
   * @param namespaceURI
   *            the namespace URI of the document element, or null
   * @param qualifiedName
   *            the name of the document element (may be prefixed)
   * @param doctype
   *            the doctype of the document
   * @return the new document
   */
  MinetraDocumentIf createDocumentPSVI(String namespaceURI, String qualifiedName, DocumentType doctype);

  MinetraCatalogIf getCatalog();

  boolean hasLocalCatalog();

  void addLocalCatalog();

  void removeLocalCatalog();

  MinetraLibraryChildIf get(long id);

  MinetraLibraryChildIf get(long id, int depth);

  MinetraLibraryChildIf get(String path);

  MinetraLibraryChildIf get(String path, int flags);

  int getNumChildren();

  MinetraDatabaseIf getDatabase();

  MinetraNodeIf importNode(Node node, boolean deep);

  MinetraLibraryChildIf adoptNode(Node node);

  MinetraDocumentIf parseDocument(URL url) throws SAXException;

  /**
   * flags takes the PARSER_* bits, and the overloads without flags leave the defaults to the
   * implementation.
   */
  MinetraDocumentIf parseDocument(URL url, int flags) throws SAXException;

  MinetraDocumentIf parseDocument(InputSource source) throws SAXException;

  MinetraDocumentIf parseDocument(InputSource source, int flags) throws SAXException;

  LSParser createLSParser();

  boolean nameExists(String name);

  MinetraBlobNodeIf createBlob();

  // versioning:

  Iterator<? extends MinetraVersionSpaceIf> getVersionSpaces();

  MinetraVersionSpaceIf importVersionSpace(MinetraVersionSpaceIf externalVersionSpace);

  String getChildSegmentId();

  void setChildSegmentId(String childSegmentId);

  /**
   * Reads a stream, as the counterpart of serialize on MinetraLibraryChildIf.
   */
  MinetraLibraryChildIf deserialize(final InputStream in) throws IOException;
}
