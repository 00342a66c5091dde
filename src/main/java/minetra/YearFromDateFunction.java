package minetra;

/**
 * Returns the year of a single date argument.
 */
public class YearFromDateFunction extends SignatureFunctionBase {

	public YearFromDateFunction() {
	}

	public boolean acceptsArgCount(int nargs) {
		return nargs == 1;
	}

	public XPathValue evaluate(
		ParseLocation info,
		QueryContext context,
		XPathValue[] args) {
		// An empty argument yields an empty result.
		if (args[0] == null) {
			return null;
		}
		checkArgType(args[0], (short) 339);
		XsdDate v = args[0].asDate();
		return new IntegerValue(v.getYear());
	}
}
