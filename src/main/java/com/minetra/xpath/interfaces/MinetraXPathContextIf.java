package com.minetra.xpath.interfaces;

import org.w3c.dom.Node;

/**
 * The context of an XPath query: its node, and named values such as namespace prefixes.
 */
public interface MinetraXPathContextIf {

  Node getNode();

  String getAttribute(String name);

  void setAttribute(String name, String value);

  void clear();

  String getProperty(String name);
}
