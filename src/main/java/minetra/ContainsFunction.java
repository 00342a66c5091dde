/*
 * Decides whether the first argument's string contains the second, optionally under the collation
 * named by a third argument. Null first or second arguments count as empty strings. An empty
 * needle is always found, and an empty haystack never contains a non-empty one. Without a collator
 * the test is a plain indexOf; with one, an ICU StringSearch matches under that collator.
 */
package minetra;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.RuleBasedCollator;
import com.ibm.icu.text.StringSearch;
import com.minetra.error.MinetraException;

import java.text.StringCharacterIterator;

/**
 * Implements the contains function, with an optional collation argument.
 */
public class ContainsFunction extends AbstractFunction {

    public ContainsFunction() {
    }

    public boolean acceptsArgCount(int nargs) {
        return (nargs == 2) || (nargs == 3);
    }

    public XPathValue evaluate(
                               ParseLocation info,
                               QueryContext context,
                               XPathValue[] args) {
        // A third argument that is present but null is rejected, whereas null first and second
        // arguments are read as "".
        if (args.length == 3 && args[2] == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "invalid third argument to function contains: should be string");
        }
        final String haystack = args[0] == null ? "" : args[0].asString();
        final String needle = args[1] == null ? "" : args[1].asString();
        // Easy short cut
        if (needle.length() == 0)
            return BooleanValue.valueOf(true);
        if (haystack.length() == 0)
            return BooleanValue.valueOf(false);

        // With two arguments, null is passed in place of the collation argument.
        final Collator colm = SchemaValues.getCollator((args.length == 3) ? args[2] : null, context);
        if (colm == null) {
            return BooleanValue.valueOf(haystack.indexOf(needle) != -1);
        } else {
            // The collator is cast to RuleBasedCollator; first() returns -1 when no match exists.
            StringSearch ss = new StringSearch(needle, new StringCharacterIterator(haystack), (RuleBasedCollator)colm);
            boolean ok = ss.first() != -1;
            return BooleanValue.valueOf(ok);
        }
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 301, (short) 0);
    }

    public boolean isNullPropagating() {
        return false;
    }
}
