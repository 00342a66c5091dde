/*
 * Implements minetra:version-property on top of VersionLookupResult, which receives the first two
 * arguments. The third argument is evaluated once during construction, checked against the three
 * allowed names and stored. Each nextValue asks findVersion for the next version and turns the
 * chosen property into a string.
 */
package minetra;

import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;

import java.text.SimpleDateFormat;

/**
 * minetra:version-property with three arguments; the third names the property: creator, date or
 * checked-out-by.
 */
public class VersionPropertyFunction implements FunctionDefinition {

    public SequenceResult evaluate(ParseLocation c, QueryContext qc, boolean ordered, ExpressionBase[] args) {
        // The first argument's source line is kept for the line numbers in error messages.
        return new MinetraVersionAttributeResult(qc, args, args[0].getSourceLine());
    }
    public boolean acceptsArgCount(int nargs) {
        return nargs == 3;
    }

    class MinetraVersionAttributeResult extends VersionLookupResult {
        private ExpressionBase argument;
        private SequenceResult iterator;
        private String property;
        public final VersionPropertyFunction owner;

        public MinetraVersionAttributeResult(QueryContext qc, ExpressionBase[] args, int l) {
            super(qc, args[0], args[1], l);
            owner = VersionPropertyFunction.this;
            argument = args[2];
            iterator = argument.evaluate(qc, true);
            // Only the first value of the third argument is used; an empty sequence fails.
            XPathValue value = iterator.getValue();
            if (value == null)
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getLine() + ": no version attribute in minetra:version-property call");
            property = value.asString();
            if (property == null ||
                    !(property.equals("creator")
                            || property.equals("date")
                            || property.equals("checked-out-by")))
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getLine()
                        + ": version property " + "should be " + "creator" + " or " + "date" + " or " + "checked-out-by");
        }

        public XPathValue nextValue() {
            MinetraVersionIf version = findVersion();
            if (version == null)
                return null;
            if (property.equals("creator")) {
            	return new StringValue(version.getCreator().getName());
            } else if (property.equals("date")) {
                // Gives minute precision in the JVM default time zone, in the form
                // yyyy-MM-ddTHH:mm with no seconds.
                return new StringValue(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(version.getDate()));
            } else if (property.equals("checked-out-by")) {
                // Versions with no checkout holder are consumed and skipped. Null is returned once
                // findVersion runs out, which ends the sequence.
                while (version != null) {
                    if (version.getCheckedOutBy() != null) {
                    	return new StringValue(version.getCheckedOutBy().getName());
                    }
                    version = findVersion();
                }
                return null;
            } else
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + getLine()
                        + ": version property " + "should be " + "creator" + " or " + "date" + " or " + "checked-out-by");
        }

        public int getFlags() {
            return 0;
        }

    }

    public SequenceTypeInfo getSignature() {
          return new SequenceTypeInfo((short) 318, (short) 1);
    }

}
