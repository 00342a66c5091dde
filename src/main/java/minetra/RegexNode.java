/*
 * Builds regex syntax-tree nodes, each tagged with a numeric type code that the factory methods
 * below assign. The base accessors throw an internal error naming the type, and each subclass
 * overrides only those that fit its data: a value, children, one child, a mask, a range or a
 * literal. Sequences are formed by linking nodes through next.
 */
package minetra;

import java.util.Vector;

public class RegexNode
{
  public static int counter = 0;
  
  /**
   * Numeric kind set by the factories, such as 1 for charNode and 11 for unionNode; the
   * internal-error messages print it.
   */
  public int type;

  public RegexNode( int t )
  {
    type = t;
  }

  /**
   * Default for leaves is no children; among the shown classes only UnionOp reports more.
   */
  public int                 childCount()            
  { return 0;  }

  /**
   * Asking a node for data its kind lacks raises an internal error instead of returning a default.
   */
  public RegexNode                 childAt(int i)         
  { throw new RuntimeException( "Internal Error: type=" + type ); }

  public RegexNode                 child()                 
  { throw new RuntimeException( "Internal Error: type=" + type ); }

  public int                 value()                 
  { throw new RuntimeException( "Internal Error: type=" + type ); }

  public int                 mask()                  
  { throw new RuntimeException( "Internal Error: type=" + type ); }

  public RangeToken                range()                 
  { throw new RuntimeException( "Internal Error: type=" + type ); }

  public String              literal()               
  { throw new RuntimeException( "Internal Error: type=" + type ); }

  static class CharOp extends RegexNode 
  {
    public int value;
    
    public CharOp( int t, int v )
    {
      super( t );

      value = v;
    } 
    public int value()
    { return value; }
  }

  static class UnionOp extends RegexNode
  {
    public Vector<RegexNode> children;
    
    public UnionOp( int t, int k )
    {
      
      super( t );
      // The initial capacity k is only a size hint, and add can grow past it.
      children = new Vector( k );
    }

    public void add( RegexNode o ) { children.addElement( o ); }
    
    public int childCount() { return children.size(); }
    public RegexNode childAt( int i)  { return (RegexNode)children.elementAt(i); }
  } 
 
  static class ChildOp extends RegexNode
  {
    public RegexNode child;

    public ChildOp( int t )
    {
      super( t );
    }

    public void setChild( RegexNode o ) { child = o; }
    
    public RegexNode child() { return child; }
  }

  static class ModifierOp extends ChildOp
  {
    public int add;
    public int mask;
    
    public ModifierOp( int t, int a, int m )
    {
      super( t );
      add = a; 
      mask = m;
    }

    /**
     * For groupNode this returns the group id, because the id is stored as add with mask -1.
     */
    public int value() { return add; }
    public int mask() { return mask; }
  }

  static class RangeOp extends RegexNode
  {
    public RegexToken token;

    public RangeOp( int t, RegexToken x )
    {
      super( t );
      
      token = x;
    }
    /**
     * The stored token is cast here, so a token that is not a RangeToken fails with
     * ClassCastException.
     */
    public RangeToken range() { return (RangeToken) token; }
  }

  static class StringOp extends RegexNode
  {
    public String literal;
  
    public StringOp( int t, String s )
    {
      super( t );
      literal = s;
    }
    public String  literal() { return literal; }
  }

  static class ConditionOp extends RegexNode
  {
    /**
     * ConditionOp overrides no accessor, so callers read these fields directly; value() or child()
     * would throw.
     */
    public int refNo;
    public RegexNode conditionFlow;
    public RegexNode yesFlow;
    public RegexNode noFlow;

    public ConditionOp( int type, int refno, RegexNode conditionflow, RegexNode yesflow, RegexNode noflow )
    {
      super( type );

      refNo = refno;
      conditionFlow = conditionflow;
      yesFlow = yesflow;
      noFlow = noflow;
    }   
  }

  /**
   * Link to the following node in a sequence; the factories that take a next argument set it, and
   * the others leave it null.
   */
  public RegexNode next;

  // Node types are passed as numeric codes.
  public static RegexNode newEmpty()
  { return new RegexNode( 0 ); }

  public static CharOp charNode( int i )
  { return new CharOp( 1, i ); }

  public static CharOp charClassNode( int index )
  { return new CharOp( 5, index ); }

  /**
   * Uses type 15, not the plain char node's 1, and chains next at creation.
   */
  public static CharOp charNodeWithNext( int i, RegexNode next )
  {
    CharOp op = new CharOp( 15, i );
    op.next = next;
    return op;
  }

  public static UnionOp unionNode( int size )
  { return new UnionOp( 11, size ); }

  public static ChildOp groupNode( int id )
  { return new ModifierOp( 7, id, -1 ); }
    
  public static ChildOp boundaryNode()
  { return (ChildOp)new ChildOp( 8 ); }

  /**
   * Greediness is carried only by the type code: 10 when nongreedy, 9 otherwise.
   */
  public static ChildOp repeatNode( boolean nongreedy )
  { return new ChildOp( nongreedy ? 10 : 9 ); }

  public static RangeOp rangeNode( RegexToken token )
  { return new RangeOp( 3, token ); }

  /**
   * The caller supplies the type code, so one helper serves every branch kind that shares the
   * child-plus-next layout.
   */
  public static ChildOp branchNode( int type, RegexNode next, RegexNode branch )
  {
    ChildOp op = new ChildOp( type );
    op.setChild( branch );
    op.next = next;
    return op;
  }

  public static CharOp backReferenceNode( int refno )
  { return new CharOp( 16, refno ); }

  public static StringOp stringNode( String str )
  { return new StringOp( 6, str ); }
  
  public static ChildOp loopNode( RegexNode next, RegexNode branch )
  {
    ChildOp op = new ChildOp( 24 );
    op.setChild( branch );
    op.next = next;
    return op;
  }

  /**
   * Type 25 carries the flags to add and the mask, plus the branch they apply to and the node that
   * follows.
   */
  public static ModifierOp flagNode( RegexNode next, RegexNode branch, int add, int mask )
  {
    ModifierOp op = new ModifierOp( 25, add, mask );
    op.setChild( branch );
    op.next = next;
    return op;
  }

  public static ConditionOp conditionNode( RegexNode next, int ref, RegexNode conditionflow, RegexNode yesflow, RegexNode noflow )
  {
    ConditionOp op = new ConditionOp( 26, ref, conditionflow, yesflow, noflow );
    op.next = next;
    return op;
  }
}
