/*
 * Extends the DOM Node contract with helpers that find children by name or type and step through a
 * tree in document order. It runs a MinetraFunctionIf job over nodes in several traversal orders,
 * and it runs XQuery, XPath and XPointer queries. It also recognises links and produces XML text.
 */
package com.minetra.dom.interfaces;

import com.minetra.query.interfaces.MinetraQueryResultIf;
import com.minetra.query.interfaces.MinetraXQueryParam;
import com.minetra.query.interfaces.MinetraXQueryQueryIf;
import com.minetra.query.interfaces.MinetraXQueryValueIf;
import com.minetra.xpath.interfaces.MinetraXPathContextIf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.ls.LSSerializer;

public interface MinetraNodeIf extends Node {

  // additional node types
  short LIBRARY_NODE = 201;
  /**
   * Like LIBRARY_NODE, these codes sit far above the standard DOM node types, which run from 1 to
   * 12, so they cannot collide with them.
   */
  short NAMESPACE_NODE = 202;
  short BLOB_NODE = 203;

  Node getFirstChildElementByName(String name);

  Node getFirstChildElementByNameNS(String ns, String name);

  Node getFirstChildByType(short nodeType);

  /**
   * Both document-order steps take a root node argument alongside this node.
   */
  Node getNextNodeInDocOrder(Node aRoot);

  Node getPreviousNodeInDocOrder(Node aRoot);

  boolean hasAncestor(Node anyAncestor);

  MinetraTreeWalkerIf getElementsByTagNameWalker(String tagName);

  MinetraTreeWalkerIf getElementsByTagNameWalkerNS(String namespace, String localName);

  /**
   * Each traversal method takes the same job type, so one function object can be reused across
   * child, ancestor, document-order, reverse, attribute, all-node and breadth-first walks.
   */
  void apply(MinetraFunctionIf job);

  void traverseChildren(MinetraFunctionIf job);

  void traverseAncestors(MinetraFunctionIf job);

  void traverseDocumentOrder(MinetraFunctionIf job);

  void traverseReverseDocumentOrder(MinetraFunctionIf job);

  void traverseAttributesDocumentOrder(MinetraFunctionIf job);

  void traverseAllNodesDocumentOrder(MinetraFunctionIf job);

  void traverseBreadthFirst(MinetraFunctionIf job);

  MinetraXQueryQueryIf createXQuery(String queryString);

  Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query);

  Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraDocumentIf contextNode);

  /**
   * These overloads take MinetraXQueryParam arrays and are deprecated, unlike the forms above and
   * createXQuery.
   */
  @Deprecated
  Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] parameters);

  @Deprecated
  Iterator<? extends MinetraXQueryValueIf> executeXQuery(String query, MinetraXQueryParam[] parameters, MinetraDocumentIf contextNode);

  /**
   * XPath and XPointer queries return a MinetraQueryResultIf instead of an iterator, and each has
   * an overload taking a context of the type createXPathContext produces.
   */
  MinetraQueryResultIf executeXPathQuery(String query);

  MinetraQueryResultIf executeXPathQuery(String query, MinetraXPathContextIf context);

  MinetraQueryResultIf executeXPointerQuery(String query);

  MinetraQueryResultIf executeXPointerQuery(String query, MinetraXPathContextIf context);

  MinetraXPathContextIf createXPathContext();

  boolean isLink();

  String getLinkType();

  String toXml();

  /**
   * Writes to a Writer instead of returning a String, with a flag for whitespace display.
   */
  void toXml(Writer writer, boolean displayWhitespace) throws IOException;

  /**
   * Serializes this node using the given serializer.
   *
   * @param ls
   *            the serializer used for the serialization
   * @return a reader for the serialized text.
   */
  Reader toXml(LSSerializer ls);

  /**
   * Exposes on every node the schema type accessor that DOM defines for Attr and Element.
   */
  TypeInfo getSchemaTypeInfo();

}
