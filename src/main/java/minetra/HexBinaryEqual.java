/*
 * Implements a two-argument equality function: each argument must carry node type 335, or a value
 * error naming that argument's type is thrown, and the boolean result comes from equalTo.
 */
package minetra;

import com.minetra.error.MinetraException;

public class HexBinaryEqual extends AbstractFunction {
	
  public boolean acceptsArgCount(int c) {
   	return c == 2;
  }

	public XPathValue evaluate(ParseLocation info,QueryContext context,XPathValue args[]) {
		if (args[0].getNodeType() != 335)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
				"op:hexBinary-equal() called with the first parameter not being a xs:hexBinary "+
				"but "+args[0].getTypeName());
		if (args[1].getNodeType() != 335)
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
				"op:hexBinary-equal() called with the second parameter not being a xs:hexBinary "+
				"but "+args[1].getTypeName());
		// equalTo receives null as its second argument, and its outcome is turned into a boolean
		// value through BooleanValue.valueOf.
		return BooleanValue.valueOf(args[0].equalTo(args[1],null));
	}

  public SequenceTypeInfo getSignature() {
    return new SequenceTypeInfo((short) 301,(short) 0);
  }

}
