package minetra;

import com.minetra.error.MinetraException;

/**
 * A typeswitch case clause: variable address, type code, occurrence and expression, plus
 * the source line used in errors.
 */
public class TypeSwitchCase 
{
  /**
   * -1 until setVarAddress is called.
   */
  private int varAddress=-1;
  private short type; // type code as defined in SimpleValue
  private ExpressionBase expr;
  private int line;
  private short occurrence;
  private ExpandedName qName; // the name of a node type, or null

  public TypeSwitchCase(ParseLocation info)
  {
    line = info.getLine();
  }

  public void setVarAddress(int varAddress)
  {
    this.varAddress = varAddress;
  }

  public int getVarAddress()
  {
    return varAddress;
  }

  public void setTypeFromName(ExpandedName qName)
  {
    type = SimpleValue.typeCodeOf(qName);
    // typeCodeOf gives -1 for a name it does not know; the error cites the line captured at
    // construction.
    if (type == -1)
      throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                  "line "+line+": unknown type \""+qName.getLocalPart()+
                  "\" in treatAs");
  }

  public void setType(short type)
  {
    this.type=type;
  }

  public short getType()
  {
    return type;
  }

  public void setExpr(ExpressionBase expr)
  {
    this.expr = expr;
  }

  public ExpressionBase getExpr()
  {
    return expr;
  }

  public void setOccurrence(short occurrence)
  {
    this.occurrence = occurrence;
  }

  public short getOccurrence()
  {
    return occurrence;
  }

  public void setQName(ExpandedName qName)
  {
    this.qName = qName;
  }

  public ExpandedName getQName()
  {
    return qName;
  }
}
