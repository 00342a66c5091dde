/*
 * Evaluates the 1-based substring function. The start is rounded and clamped, the length is
 * optional, and the range is cut to the string's bounds.
 */
package minetra;

public class SubstringExpr extends NodeQueryBase {

    public NodeQueryBase source;
    public NodeQueryBase start;
    public NodeQueryBase length;
    
    public SubstringExpr(NodeQueryBase source, NodeQueryBase start, NodeQueryBase length) throws XPathException {
        this.source = source;
        this.start = start;
        this.length = length;
    }

    public XPathObject evaluate() throws XPathException {
        source.setContext(context, currentNode, position, nodeSet, rootNode);
        start.setContext(context, currentNode, position, nodeSet, rootNode);
        XPathObject val1 = source.evaluate();
        XPathObject val2 = start.evaluate();

        String sourceString = val1.toStringValue();
	
        double startVal = val2.toNumber();
        // A NaN start returns the empty string before the length expression is evaluated.
        if (Double.isNaN(startVal)) {
            return new XPathString("");
	}
        if (startVal == Double.NEGATIVE_INFINITY) {
            return new XPathString("");
        }

        // The start is rounded and then clamped into the int range. For example, positive infinity
        // becomes Integer.MAX_VALUE, which passes the length check below and gives the empty
        // string.
        int startInt = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(startVal)));
        if (startInt > sourceString.length()) {
            return new XPathString("");
        } else if (length != null) {

            length.setContext(context, currentNode, position, nodeSet, rootNode);
            XPathObject val3 = length.evaluate();
            double lengthVal = val3.toNumber();
            // This is computed before the NaN check, but the NaN branch returns before lengthInt
            // is used.
            int lengthInt = (int) Math.round(lengthVal);
        
            if (Double.isNaN(lengthVal)) {
                return new XPathString("");
            } else if (lengthVal == Double.POSITIVE_INFINITY) {
                if (startInt <= 1) {
                    return new XPathString(sourceString);
                } else {
                    return new XPathString(sourceString.substring(startInt - 1));
                }
            } else {
                if (lengthInt < 1) {
                    return new XPathString("");
                }
            
                // A start below 1 uses up part of the length. For example, start 0 with length 3
                // on "abcde" becomes start 1 with length 2, which gives "ab".
                if (startInt <= 0) {
                    lengthInt += startInt - 1;
                    startInt = 1;
                }

                if (lengthInt < 1) {
                    return new XPathString("");
                }

                // Cuts the range at the end of the string. For example, start 4 with length 5 on
                // "abcde" gives "de".
                if (startInt + lengthInt > sourceString.length()) {
                    return new XPathString(sourceString.substring(startInt - 1));
                }
                
                // For example, start 2 with length 3 on "abcde" gives substring(1, 4), which is
                // "bcd".
                return new XPathString(sourceString.substring(startInt - 1, startInt + lengthInt - 1));
            }
        } else {

            // With no length, a start of 1 or less returns the whole string.
            if (startInt <= 1) {
                return new XPathString(sourceString);
            } else {
                return new XPathString(sourceString.substring(startInt - 1));
            }
        }
	
    }  
}
