/*
 * The first argument is atomized and scanned once, and pickBetter keeps the running best in opt.
 * The min flag fixed at construction chooses the direction. When a second argument is present, it
 * is evaluated once before the scan and turned into a collator by SchemaValues.getCollator.
 * Otherwise a null collator is passed to greaterThan. An empty input gives a SingleValueResult
 * holding null.
 */
package minetra;

import com.ibm.icu.text.Collator;

/**
 * Returns the largest or, when min is set, the smallest item of the first argument's atomized
 * sequence. A second argument supplies the collator.
 */
public class MinMaxFunction implements FunctionDefinition {
    
 private final boolean min;
    
    public MinMaxFunction(boolean min) {
        this.min = min;
    }
    
   @Override
   public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered,
            ExpressionBase[] args) {

         ExpressionBase collArg = null;
         
        if (args.length == 2) {
            collArg = args[1];
        }
                
        Collator collator;
        if (collArg == null) {
            collator = null;
        } else {
            SequenceResult collResult = collArg.evaluate(context, true);
            XPathValue collValue = collResult.getValue();
            collator = SchemaValues.getCollator(collValue, context);
        }
        SequenceResult result = args[0].evaluate(context, false).atomize();
        XPathValue opt = null;
        XPathValue value;
        while ((value = result.nextValue()) != null) {
            opt = pickBetter(opt, value, collator);
        }
        
        return new SingleValueResult(opt);
}
    @Override
    public boolean acceptsArgCount(int argc) {
        return argc == 1 || argc == 2;
    }
    
    /**
     * Only a strictly better value replaces opt, so ties keep the earlier item. For 3, 5, 5 the
     * maximum returned is the first 5, and for 2, 1, 1 the minimum is the first 1.
     */
    public XPathValue pickBetter(XPathValue opt, XPathValue value, Collator collator) {
            if (opt == null) {
                return value;
            } else if (min) {
                if (opt.greaterThan(value, collator)) {
                    return value;
                }
            } else {
                if (value.greaterThan(opt, collator)) {
                    return value;
                }
            }
            return opt;
        }
    
    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 350, (short)0);
    }
}
