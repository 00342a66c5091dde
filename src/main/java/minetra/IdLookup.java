/*
 * Evaluates to a NodeSetValue of the nodes under rootNode that collectById matches against a fixed
 * id string.
 */
package minetra;

import java.util.LinkedList;

public class IdLookup extends NodeQueryBase {

  private String idValue;

  public IdLookup(String arg) throws XPathException {
    idValue = arg;
  }

  private final String getIdValue() {
    return idValue;
  }

  private LinkedList findMatches() throws XPathException {
    // Each evaluate builds a new list, so results are not kept between calls.
    LinkedList results = new LinkedList();

    IdFunctionNodeSet.collectById(rootNode, getIdValue(), results);
    return results;
  }

  public XPathObject evaluate() throws XPathException {
    return new NodeSetValue(new ListSequence(findMatches()));
  }

}
