package minetra;

import org.w3c.dom.Node;

/**
 * One-argument function that imports a deep copy of its node argument into
 * the document of the query context.
 */
public class CopyFunction extends AbstractFunction {
	
  /**
   * Exactly one argument, so evaluate reads args[0] only.
   */
  public boolean acceptsArgCount(int c) {return c == 1;}

  public XPathValue evaluate(ParseLocation info,QueryContext context, XPathValue args[]) {
    // The argument is cast to Node without a check.
    return context.getTemporaryDocument().importNodeDeep((Node) args[0].asInternalNode(),true);
  }

  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 502,(short) 0);
  }

}
