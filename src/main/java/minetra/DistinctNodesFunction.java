/*
 * Removes duplicates from the single argument's sequence lazily. Each nextValue call pulls from
 * the source and returns only values not seen before.
 */
package minetra;

import java.util.HashSet;

public class DistinctNodesFunction implements FunctionDefinition
{
  public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args)
  {
    return new DistinctNodesResult(context, ordered, args);
  }

  public boolean acceptsArgCount(int argc)
  {
    return argc == 1;
  }

  class DistinctNodesResult extends SequenceResult
  {
    private HashSet<XPathValue> seen = new HashSet<XPathValue>();
    private SequenceResult source;

    public DistinctNodesResult(QueryContext context, boolean ordered, ExpressionBase[] args)
    {
      super(context);
      // The argument is evaluated once, here at construction, with the same ordered flag.
      source = args[0].evaluate(context, ordered);
    }

    private void clearSeen()
    {
      seen.clear();
    }

    public XPathValue nextValue()
    {
      while (true) {
        XPathValue value = source.nextValue();
        if (value == null) {
          this.clearSeen();
          return null;
        }
        // add returns false for a value already in seen, so duplicates are skipped by looping. A
        // null from source ends the sequence and empties seen.
        if (seen.add(value)) {
          return value;
        }
      }
    }

    public int getFlags()
    {
      return source.getFlags() | 1;
    }

  }

  public SequenceTypeInfo getSignature()
  {
    return new SequenceTypeInfo((short) 502, (short) 1);
  }

}
