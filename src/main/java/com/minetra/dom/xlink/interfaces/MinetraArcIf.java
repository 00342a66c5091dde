/*
 * Declares an XLink arc element with an arc role, from and to labels, and iterators over the
 * resources at each end.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import java.util.Iterator;

import org.w3c.dom.Element;

public interface MinetraArcIf extends MinetraLinkBehaviourIf, MinetraXLinkIf, Element, MinetraNodeIf {

  String getArcRole();

  String getFrom();

  String getTo();

  Iterator getStartingResources();

  Iterator getEndingResources();
}
