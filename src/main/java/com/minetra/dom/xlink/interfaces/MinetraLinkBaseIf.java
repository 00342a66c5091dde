/*
 * Declares a document that collects links, which can be listed all at once or filtered by role, by
 * title or by both.
 */
package com.minetra.dom.xlink.interfaces;

import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.util.Iterator;

public interface MinetraLinkBaseIf extends MinetraDocumentIf {

  Iterator getLinks();

  Iterator getLinksByRole(String roleName);

  Iterator getLinksByTitle(String titleName);

  Iterator getLinksBy(String roleValue, String titleValue);

}
