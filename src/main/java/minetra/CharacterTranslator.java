package minetra;

/**
 * Implements translate(): every character of the first string that occurs in
 * the second string is replaced by the character at the same position in the
 * third string, or dropped when the third string is too short.
 */
public class CharacterTranslator extends NodeQueryBase {
    public NodeQueryBase firstOperand;
    public NodeQueryBase secondOperand;
    public NodeQueryBase thirdOperand;
    
    public CharacterTranslator(NodeQueryBase arg1, NodeQueryBase arg2, NodeQueryBase arg3) throws XPathException {
        firstOperand = arg1;
        secondOperand = arg2;
        thirdOperand = arg3;
    }


    /**
     * All three operands get the caller's context and are reduced to their string values, so a
     * node set contributes only what toStringValue gives.
     */
    public XPathObject evaluate() throws XPathException {
        firstOperand.setContext(context, currentNode, position, nodeSet, rootNode);
        secondOperand.setContext(context, currentNode, position, nodeSet, rootNode);
        thirdOperand.setContext(context, currentNode, position, nodeSet, rootNode);
        XPathObject result1 = firstOperand.evaluate();
        XPathObject result2 = secondOperand.evaluate();
        XPathObject result3 = thirdOperand.evaluate();
          
        String string1 = result1.toStringValue();
        String string2 = result2.toStringValue();
        String string3 = result3.toStringValue();
        return new XPathString(translate(string1,string2,string3));
    }
    /**
     * Only the first occurrence of a character in from counts, because the inner loop stops there.
     * Example: translate("abc","ab","x") gives "xc": a becomes x, b has no counterpart and is
     * dropped, c is kept.
     */
    private String translate(String source, String from, String to) {
		int sourceLength = source.length();
		int fromLength = from.length();
		int toLength = to.length();
		
		// The result is never longer than the source, so sourceLength characters are always
		// enough.
		char[] resultArray = new char[sourceLength];
		int resultCounter = 0;

		for (int i = 0; i < sourceLength; i++) {
			char c = source.charAt(i);
			boolean found = false;
			int j = 0;
			for (; j < fromLength; j++) {
				char candidate = from.charAt(j);
				if (c != candidate)
					continue;
				// we found  the c in from. Is there a counterpart in to?
				found = true;
				if (j < toLength) {
					// we have a counterpart
					resultArray[resultCounter] = to.charAt(j);
					resultCounter++;
				}
				// else we skip the character because there is no counterpart
				break;
			}
			if (!found) {
				resultArray[resultCounter] = c;
				resultCounter++;
			}
		}
		// return the result
		if (resultCounter > 0)
			return new String(resultArray, 0, resultCounter);
		else
			return "";
	}
}
