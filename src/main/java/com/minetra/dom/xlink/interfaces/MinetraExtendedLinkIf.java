/*
 * Declares an XLink extended link element that exposes its role and iterators over its arcs,
 * resources and locators, and over link elements filtered by role, arcrole and title.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;

import org.w3c.dom.Element;

public interface MinetraExtendedLinkIf extends MinetraXLinkIf, Element, MinetraNodeIf {

  String getRole();

  Iterator getArcs();

  Iterator getResources();

  Iterator getLocators();

  Iterator getLinkElements(String role, String arcrole, String title);

}
