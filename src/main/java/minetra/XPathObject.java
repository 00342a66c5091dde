/*
 * Base type for XPath values: each subtype reports a type code, converts itself to a boolean, a
 * node sequence, a number or a string, and answers six comparisons. Each comparison comes in a
 * general form taking any XPathObject and in one form for each operand kind: boolean, node set,
 * number and string. Arithmetic is shared by all subtypes and works only through toNumber.
 */
package minetra;

public abstract class XPathObject extends ComparisonOperators
{
  //metadata functions
  public abstract short getType() ;
  
  //type coercion functions
  public abstract boolean toBoolean() throws XPathException;
  public abstract NodeIteratorBase toSequence() throws XPathException;
  public abstract double toNumber() throws XPathException;
  public abstract String toStringValue() throws XPathException;
  
  //binary operator functions
  public abstract boolean isEqualTo(XPathObject value) throws XPathException;
  public abstract boolean isLessThan(XPathObject value) throws XPathException;
  public abstract boolean isLessThanOrEqualTo(XPathObject value) throws XPathException;
  public abstract boolean isGreaterThan(XPathObject value) throws XPathException;
  public abstract boolean isGreaterThanOrEqualTo(XPathObject value) throws XPathException;
  public abstract boolean isNotEqualTo(XPathObject value) throws XPathException;

  /**
   * Equality variants per operand kind; the other five comparisons below follow the same four-way
   * pattern.
   */
  public abstract boolean isEqualToBoolean(BooleanObject value) throws XPathException;
  public abstract boolean isEqualToNodeSet(NodeSetValue value) throws XPathException;
  public abstract boolean isEqualToNumber(NumberValue value) throws XPathException;
  public abstract boolean isEqualToString(XPathString value) throws XPathException;
  
  public abstract boolean isLessThanBoolean(BooleanObject value) throws XPathException;
  public abstract boolean isLessThanNodeSet(NodeSetValue value) throws XPathException;
  public abstract boolean isLessThanNumber(NumberValue value) throws XPathException;
  public abstract boolean isLessThanString(XPathString value) throws XPathException;
  
  public abstract boolean isLessThanOrEqualToBoolean(BooleanObject value) throws XPathException;
  public abstract boolean isLessThanOrEqualToNodeSet(NodeSetValue value) throws XPathException;
  public abstract boolean isLessThanOrEqualToNumber(NumberValue value) throws XPathException;
  public abstract boolean isLessThanOrEqualToString(XPathString value) throws XPathException;
  
  public abstract boolean isGreaterThanBoolean(BooleanObject value) throws XPathException;
  public abstract boolean isGreaterThanNodeSet(NodeSetValue value) throws XPathException;
  public abstract boolean isGreaterThanNumber(NumberValue value) throws XPathException;
  public abstract boolean isGreaterThanString(XPathString value) throws XPathException;
  
  public abstract boolean isGreaterThanOrEqualToBoolean(BooleanObject value) throws XPathException;
  public abstract boolean isGreaterThanOrEqualToNodeSet(NodeSetValue value) throws XPathException;
  public abstract boolean isGreaterThanOrEqualToNumber(NumberValue value) throws XPathException;
  public abstract boolean isGreaterThanOrEqualToString(XPathString value) throws XPathException;
  
  /**
   * Both operands are converted with toNumber and combined with double arithmetic, so results
   * follow Java double rules rather than raising errors.
   */
  public double add(XPathObject value) throws XPathException
    { return toNumber() + value.toNumber();} 
    
  public double subtract(XPathObject value) throws XPathException
    { return toNumber() - value.toNumber();} 

  public double multiply(XPathObject value) throws XPathException
    { return toNumber() * value.toNumber();} 

  /**
   * Division by zero gives Infinity or NaN instead of an exception: 1 divided by 0 is Infinity,
   * and 0 divided by 0 is NaN.
   */
  public double divide(XPathObject value) throws XPathException
    { return toNumber() / value.toNumber();} 

  /**
   * Java's % on doubles keeps the sign of the dividend: 5 modulo -3 is 2, and -5 modulo 3 is -2.
   */
  public double modulo(XPathObject value) throws XPathException
    { return toNumber() % value.toNumber();} 

    
}
