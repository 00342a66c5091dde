package minetra;

public class NodeBeforeFunction extends AbstractFunction {


    public boolean acceptsArgCount(int count) {
        return count == 2;
    }


    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        // A missing argument yields null rather than false. Otherwise the result is true when the
        // first precedes the second in document order.
        if(args[0] == null || args[1] == null) {
            return null;
        }
        return BooleanValue.valueOf(DocumentOrder.compare(args[0],args[1]) < 0);
    }


    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301,(short) 3);
    }

}
