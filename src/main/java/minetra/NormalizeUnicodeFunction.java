package minetra;

import com.minetra.error.MinetraException;

import java.text.Normalizer;

/**
 * fn:normalize-unicode(string, form?): the string in normalization form NFC (the default), NFD,
 * NFKC or NFKD; the empty form leaves it as it is.
 */
public class NormalizeUnicodeFunction extends AbstractFunction {

    public boolean acceptsArgCount(int nargs) {
        return nargs == 1 || nargs == 2;
    }

    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {
        String s = args[0] == null ? "" : args[0].asString();
        String form = "NFC";
        if (args.length == 2) {
            if (args[1] == null)
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                    "invalid second argument to function normalize-unicode: should be string");
            form = args[1].asString().trim().toUpperCase();
        }
        if (form.length() == 0) {
            return new StringValue(s);
        }
        Normalizer.Form normalForm;
        if (form.equals("NFC")) {
            normalForm = Normalizer.Form.NFC;
        } else if (form.equals("NFD")) {
            normalForm = Normalizer.Form.NFD;
        } else if (form.equals("NFKC")) {
            normalForm = Normalizer.Form.NFKC;
        } else if (form.equals("NFKD")) {
            normalForm = Normalizer.Form.NFKD;
        } else {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
                "unsupported normalization form \"" + form + "\" in function normalize-unicode");
        }
        return new StringValue(Normalizer.normalize(s, normalForm));
    }

    public boolean isNullPropagating() {
        return false;
    }

    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 318, (short) 0);
    }
}
