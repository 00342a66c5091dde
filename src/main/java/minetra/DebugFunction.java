/*
 * Implements a query function that prints its first argument to standard output, prefixed with
 * "XQuery debug: ", and returns null. A second argument whose string is "stderr" sends the line to
 * standard error instead.
 */
package minetra;

import java.io.PrintStream;

/**
 * 
 * Debug function: prints its argument to standard output, or to standard error
 * when the second argument is "stderr".
 *
 */
public class DebugFunction extends AbstractFunction {
    
    public boolean acceptsArgCount(int nargs) {
        return nargs==1 || nargs==2;
    }

    public XPathValue evaluate(ParseLocation pInfo, QueryContext context, XPathValue[] args) {
        XPathValue arg = args[0];
        String text;
        // Node arguments are printed through the node's toString rather than through their string
        // value.
        if(arg.isNode()) {
            text=args[0].asInternalNode().toString();
        }
        else {
            text=args[0].asString();
        }
        PrintStream outputStream = System.out;
        // A missing, null or other second argument leaves standard output in place.
        if ((args.length ==2) && args[1] != null && "stderr".equals(args[1].asString())) {
            outputStream = System.err;
        }
        outputStream.println("XQuery debug: "+text);
        return null;
    }
    
    @Override
    public SequenceTypeInfo getSignature() {
        return SequenceTypeInfo.ANY;
    }
}
