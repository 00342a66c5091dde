/*
 * Returns the items of the first argument minus the one at the 1-based position given by the
 * second argument, which is read once when evaluation starts.
 */
package minetra;

public class RemoveFunction implements FunctionDefinition {

  public boolean acceptsArgCount(final int argc) {
    return argc == 2;
  }

  public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, final ExpressionBase[] args) {
    return new RemoveResult(context, args);
  }

  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 350, (short) 1);
  }

  class RemoveResult extends SequenceResult {
    private SequenceResult sourceIter; // sequence from original query;
    private SequenceResult countIter;
    private int count; // position of the item to remove
    private int seen;

    public RemoveResult(final QueryContext context, final ExpressionBase[] args){
      super(context);
      sourceIter = args[0].evaluate(context, true);
      countIter = args[1].evaluate(context, true);
      count = countIter.getValue().asInt();
      seen = 0;
    }

    public XPathValue nextValue() {
      XPathValue value;
      do{
        value = sourceIter.nextValue();
      } while(value != null && ++seen == count);
      return value;
    }

    public int getFlags() {
      return sourceIter.getFlags();
    }
  }
}
