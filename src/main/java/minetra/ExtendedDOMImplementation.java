/*
 * Joins the core DOM and Load/Save implementation interfaces and adds access to a catalog.
 */
package minetra;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.ls.DOMImplementationLS;

public interface ExtendedDOMImplementation extends DOMImplementation, DOMImplementationLS {

  public MinetraCatalog getCatalog();
}
