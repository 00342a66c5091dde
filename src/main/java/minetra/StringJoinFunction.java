/*
 * Joins the string values of a sequence into one string, with the separator between neighbouring
 * items but not before the first or after the last.
 */
package minetra;

public class StringJoinFunction implements FunctionDefinition
{       
    public SequenceResult evaluate( ParseLocation fi, QueryContext ctxt, boolean ordered, ExpressionBase[] exprs )
    {
      ExpressionBase exprS = exprs[0];
      ExpressionBase exprSep = exprs[1];
      
      StringBuffer result = new StringBuffer();
      SequenceResult rS = null;
      SequenceResult rSep = null;
      
      rS = exprS.evaluate(ctxt, true);
			rSep = exprSep.evaluate(ctxt, true);
      
      XPathValue separator = rSep.getValue();
      // A missing separator value counts as the empty string, so the items are then simply
      // concatenated.
      String sep = (separator == null ? "" : separator.asString());

      // The first item is appended without a separator: items a, b, c with separator "," give
      // "a,b,c", and an empty sequence gives the empty string.
      XPathValue val = rS.nextValue();
      if (val!=null) {
        result.append (val.asString());
        val = rS.nextValue();
      }
      while (val!=null) {
        result.append (sep).append(val.asString());
        val = rS.nextValue();
      }
			return new SingleValueResult(new StringValue( result.toString() ));
    }
    
    public boolean acceptsArgCount( int count )
    {
      return count == 2;
    }
	
  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo ((short) 0x013E, (short) 0x0000);
  }
}
