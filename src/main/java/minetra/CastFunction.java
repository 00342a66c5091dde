/*
 * A one-argument function returning its argument's string form as a StringValue, tagged with the
 * result type given at construction, or using type code 318 in its signature when none was given.
 */
package minetra;

public class CastFunction 
	extends AbstractFunction
{

  /**
   * -1 means no result type was given; the no-argument constructor sets it.
   */
  private short resultType;
  
  public CastFunction()
  {
  	resultType = -1;
  }
  
  public CastFunction(short resultType)
  {
  	this.resultType = resultType;
  }
  
  public boolean acceptsArgCount(int nargs)
  {
    return nargs == 1;
  }
    
  public XPathValue evaluate(ParseLocation fun, QueryContext context, XPathValue[] args)
  {
  	if (resultType == -1)
    	return new StringValue(args[0].asString());
	else
    	return new StringValue(args[0].asString(), resultType);
  }

  public SequenceTypeInfo getSignature()
  {
  	if (resultType == -1)
    	return new SequenceTypeInfo((short) 318, (short) 0); 
	else
    	return new SequenceTypeInfo(resultType, (short) 0); 
  }

}
