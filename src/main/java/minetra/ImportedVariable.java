/*
 * Reads a variable declared in another namespace's sub-context. The variable's values are exposed
 * as a sequence result.
 */
package minetra;

public class ImportedVariable extends ExpressionBase
{
  public final int varAddress;
  public final String namespace;

  public ImportedVariable(ParseLocation info,
                          String namespace, int varAddress)
  {
    super(info);
    this.varAddress = varAddress;
    this.namespace = namespace;
  }

  /**
   * The variable is looked up once, when the result is created, using the namespace and address
   * fixed at construction. Each nextValue call returns the item at the running index and then
   * increments it.
   */
  class ImportedVarRes extends SequenceResult
  {
    public DeclaredVariable vars;
    public int index;
    
    public ImportedVarRes(QueryContext context)
    {
      super(context);
      vars = context.getSubContext(namespace).getDeclaredVar(varAddress);
    }
    
    public XPathValue nextValue()
    {
      return vars.get(index++);
    }

    /**
     * Reports the variable's item count.
     */
    public int getFlags()
    {
      return vars.size();
    }
  }

  public SequenceResult evaluate(QueryContext context,
                                 boolean ordered)
  {
    return new ImportedVarRes(context);
  }

  public SequenceTypeInfo resultType()
  {
    return SequenceTypeInfo.ANY;
  }
  
}
