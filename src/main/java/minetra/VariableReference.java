/*
 * Evaluates to a named variable's value, which is looked up in the context once, either by bind or
 * on the first evaluate, and then reused.
 */
package minetra;

public class VariableReference extends NodeQueryBase {

  private transient XPathObject boundValue;
  private PrefixedName variableName;

  public VariableReference(PrefixedName varName) throws XPathException {
    super();
    variableName = varName;
    boundValue = null;
  }

  public void bind() throws XPathException {
    boundValue = context.lookupVariable(variableName.getQualifiedName());
    // An unknown name raises error code 5; otherwise this expression takes the value's type.
    if (boundValue == null)
      throw new XPathException(5, "UNBOUND VARIABLE USED", variableName
          .getQualifiedName());
    setType(boundValue.getType());
  }

  public XPathObject evaluate() throws XPathException {
    if (boundValue == null)
      bind();
    return boundValue;
  }

}
