/*
 * Evaluates its one argument expression, counts the items in the resulting sequence and returns
 * that count as a single integer value.
 */
package minetra;

public class CountFunction implements FunctionDefinition {
   @Override
   public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args) {
      SequenceResult result = args[0].evaluate(context, false);
      long n = result.count();
      return new SingleValueResult(new IntegerValue(n));
   }

   @Override
   public boolean acceptsArgCount(int argc) {
      return argc == 1;
   }

   @Override
   public SequenceTypeInfo getSignature() {
      return new SequenceTypeInfo((short)305, (short)0);
   }
}
