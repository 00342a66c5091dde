/*
 * Resolves the first argument as a URI. An absolute one is returned unchanged; otherwise it is
 * resolved with java.net.URI against the second argument or the static context's base URI, and %20
 * in the result turns back into spaces.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.net.URI;
import java.net.URISyntaxException;

public class ResolveUriFunction extends AbstractFunction {

    @Override
    public boolean acceptsArgCount(int nargs) {
        return (nargs == 1 || nargs == 2);
    }

    @Override
    public XPathValue evaluate(ParseLocation info, QueryContext context, XPathValue[] args) {

        // A null second argument fails even when the first is also null. A null first argument
        // alone yields null; isNullPropagating returns false, so this method does that handling.
        if (args.length == 2 && args[1] == null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"invalid second argument to function resolve-uri: should be string");
        } else if (args[0] == null) {
            return null;
        }

        AnyUriValue value1 = args[0].asAnyUri();
        // asString turns whitespace into %20, so text with spaces can still be parsed as a URI.
        String s1=value1.asString();
        URI uri1 = null;
        try {
            uri1 = new URI(s1);
        } catch (URISyntaxException e) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Invalid argument to resolve-uri");
        }
        if(uri1.isAbsolute()) {
            return value1;
        }

        AnyUriValue value2 = null;
        String s2 = null;
        URI uri2 = null;
        if (args.length == 2) {
            value2 = args[1].asAnyUri();
        } else {
            // no base URI specified
            // take base uri from static context
            String baseUriString = context.getStaticContext().getBaseUri();
            if (baseUriString == null) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Base uri undefined in the static context");
            }
            value2 = new AnyUriValue(baseUriString);
        }

        s2 = value2.asString();
        if (!s2.endsWith("/")) s2 = s2 + "/";
        try {
            uri2 = new URI(s2);
        } catch (URISyntaxException e) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Invalid argument to resolve-uri");
        }
        // A base that starts with "/" passes even though it has no scheme.
        if(!  (uri2.isAbsolute() || s2.startsWith("/"))) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Relative URI base argument to resolve-uri");
        }

        URI result = uri2.resolve(uri1);
        //we replace %20 with single space here
        String s3 = result.toString();
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s3.length(); i++ ) {
            // The bound makes sure two characters follow the '%'; after a match, i skips past
            // them.
            if (i < s3.length() - 2 && s3.charAt(i) == '%' && s3.charAt(i+1)=='2' && s3.charAt(i+2)=='0') {
                sb.append(' ');
                i+=2;
            } else {
                sb.append(s3.charAt(i));
            }
        }
        return new AnyUriValue(sb.toString());
    }
    
    @Override
    public boolean isNullPropagating() {
        return false;
    }

    @Override
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo((short) 331, (short) 3);
    }

}
