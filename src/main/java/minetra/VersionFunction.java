/*
 * Two-argument function whose result looks up a version from its two argument expressions and
 * returns it as a document, ending the sequence when findVersion finds none.
 */
package minetra;

import com.minetra.versioning.interfaces.MinetraVersionIf;

public class VersionFunction implements FunctionDefinition {

	public boolean acceptsArgCount(int argc) {
		// evaluate reads args[0] and args[1] directly, so exactly two arguments are required.
		return argc == 2;
	}

	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 1);
	}

	class MinetraVersionResult extends VersionLookupResult {

		public XPathValue nextValue() {
			MinetraVersionIf version = findVersion();
			if (version == null) {
				return null;
			}
			return (MinetraDocument) version.getAsDocument();
		}

		public int getFlags() {
			// the wider flag set is used when the input has flag 8 set
			if ((this.getInput().getFlags() & 8) == 8) {
				return 15;
			} else {
				return 4;
			}
		}

		public MinetraVersionResult(QueryContext context, ExpressionBase[] args,
				int l) {
			super(context, args[0], args[1], l);
		}
	}

	
	public SequenceResult evaluate(ParseLocation info, QueryContext context,
			boolean ordered, ExpressionBase[] args) {
		// The first argument's source line is passed to the result as its last constructor
		// argument.
		return new MinetraVersionResult(context, args, args[0]
				.getSourceLine());
	}
}
