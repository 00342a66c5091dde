package minetra;

public class ByteConstructor extends AbstractFunction
{

   public boolean acceptsArgCount(final int nargs)
   {
      return (nargs == 1);
   }

   public XPathValue evaluate(final ParseLocation pInfo, final QueryContext context, final XPathValue [] args)
   {
      // The argument's string form becomes an IntegerValue tagged 309, the same code the signature
      // declares. Keep the two in step.
      return  new IntegerValue(args[0].asString(), (short) 309);
   }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 309, (short) 0);
    }
}
