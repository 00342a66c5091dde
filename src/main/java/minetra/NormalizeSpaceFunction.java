package minetra;

/**
 * normalize space function taking one argument
 */
public class NormalizeSpaceFunction extends AbstractFunction {

	public NormalizeSpaceFunction() {
	}

	public boolean acceptsArgCount(int argCount) {
		return argCount == 1;
	}

	/**
	 * Drops leading and trailing whitespace and collapses each inner run to one space, so "  a \t
	 * b  " becomes "a b". Whitespace is whatever Character.isWhitespace reports.
	 */
	public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {

		// A null argument gives the empty string.
		if (args[0] == null) {
            return new StringValue("");
        }
         
        String inval = args[0].asString();
		int inlen = inval.length();
		StringBuffer outval = new StringBuffer();
        
		//start like we just encountered whitespace
        boolean atStart = true;
		boolean space = true;
         
		for (int i = 0; i < inlen; i++) {
			char c = inval.charAt(i);
			if (Character.isWhitespace(c)) {
				//whitespace is not part of a token
	    		space = true;
	   		} else {
				//append a space if we are transitioning from whitespace to first
				//token char AND if we are not in the starting state
	 			if (space && !atStart) {
                    outval.append(' ');
                }

				outval.append(c);
                atStart = false;
				space = false;
			}
		}
		
        return new StringValue(outval.toString());
	}
    
    /**
     * Returns false, so a null argument still reaches evaluate, which maps it to "".
     */
    public boolean isNullPropagating() {
        return false;
    }    
    
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);    
    }

}
