/*
 * Yields the context node's children through LibraryChildIterator when its node type is 201;
 * otherwise it yields the context node alone as a single result.
 */
package minetra;

public class NodeSelectFunction extends ExpressionBase
{

  public NodeSelectFunction(ParseLocation info)
  {
    super(info);
  }

  public SequenceResult evaluate(QueryContext context, boolean ordered)
  {
    if (context.getContextNode().getNodeType() == 201) {
      return new LibraryChildIterator(context);
    } else {
      return new SingleValueResult(context.getContextNode());
    }
  }

  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo((short) 502, (short) 1);
  }
}
