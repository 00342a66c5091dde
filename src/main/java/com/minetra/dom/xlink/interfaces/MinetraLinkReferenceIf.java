/*
 * Declares a reference with an href whose resources are fetched on request and can fail with URL
 * or SAX errors.
 */
package com.minetra.dom.xlink.interfaces;

import java.net.MalformedURLException;
import java.util.Iterator;

import org.xml.sax.SAXException;

public interface MinetraLinkReferenceIf {

  String getHRef();

  Iterator getReferencedResources() throws MalformedURLException, SAXException;

}
