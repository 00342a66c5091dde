package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class to format/parse between strings and XML Schema defined types.
 *
 */

public class SchemaValues {

    /** Number formatting details. */
    private static final DecimalFormatSymbols symbols;
    private static final DecimalFormat doubleFormat;
    private static final DecimalFormat floatFormat;
    static {
        symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setInfinity("INF");
        symbols.setNaN("NaN");

        doubleFormat = new DecimalFormat("0.0#################E0", symbols);
        floatFormat = new DecimalFormat("0.0#######E0", symbols);
    }

    public static boolean toBoolean(String text) {
        String inval = text.trim().toUpperCase();
        if (inval.equals("TRUE") || inval.equals("1")) {
            return true;
        } else if (inval.equals("FALSE") || inval.equals("0")) {
            return false;
        } else {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + inval + "\" is not a boolean");
        }
    }

    public static float toFloat(String text) {
        if ("INF".equals(text)) return Float.POSITIVE_INFINITY;
        if ("-INF".equals(text)) return Float.NEGATIVE_INFINITY;
        if ("NaN".equals(text)) return Float.NaN;

        try {
            return Float.valueOf(text).floatValue();
        } catch (Exception e) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a float");
        }
    }

    public static double toDouble(String text) {
        if ("INF".equals(text)) return Double.POSITIVE_INFINITY;
        if ("-INF".equals(text)) return Double.NEGATIVE_INFINITY;
        if ("NaN".equals(text)) return Double.NaN;

        try {
            return Double.valueOf(text).doubleValue();
        } catch (Exception e) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a double");
        }
    }

    /** No exponent allowed! */
    public static BigDecimal toDecimal(String text) {
        if ((text.indexOf('E') != -1) || (text.indexOf('e') != -1)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a decimal (may not contain exponent)");
        }
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a decimal");
        }
    }

    private static BigInteger ten = new BigInteger("10");
    public static BigDecimal trimTrailingZeros(BigDecimal dec) {
        int scale = dec.scale();
        BigInteger unscaled = dec.unscaledValue();

        int scaleReduct = 0;
        while ((scaleReduct < scale) && (unscaled.mod(ten).equals(BigInteger.ZERO))) {
            unscaled = unscaled.divide(ten);
            scaleReduct++;
        }
        if (scaleReduct != 0) return dec.setScale(scale - scaleReduct);
        else return dec;
    }

    public static BigInteger toInteger(String text) {
        try {
            return new BigInteger(text.trim());
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an integer");
        }
    }

    public static BigInteger toNonNegativeInteger(String text) {
        try {
            BigInteger bi = new BigInteger(text.trim());
            if (bi.compareTo(new BigInteger("0")) < 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a nonNegativeInteger");
            } else
                return bi;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a nonNegativeInteger");
        }
    }

    public static BigInteger toNegativeInteger(String text) {
        try {
            BigInteger bi = new BigInteger(text.trim());
            if (bi.compareTo(new BigInteger("0")) >= 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a negativeInteger");
            } else
                return bi;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a negativeInteger");
        }
    }

    public static BigInteger toNonPositiveInteger(String text) {
        try {
            BigInteger bi = new BigInteger(text.trim());
            if (bi.compareTo(new BigInteger("0")) > 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a nonPositiveInteger");
            } else
                return bi;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a nonPositiveInteger");
        }
    }

    public static BigInteger toPositiveInteger(String text) {
        try {
            BigInteger bi = new BigInteger(text.trim());
            if (bi.compareTo(new BigInteger("0")) <= 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a positiveInteger");
            } else
                return bi;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a positiveInteger");
        }
    }

    public static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a long");
        }
    }

    public static BigInteger toUnsignedLong(String text) {
        try {
            BigInteger bi = new BigInteger(text.trim());
            if (bi.compareTo(new BigInteger("0")) < 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedLong");
            } else if (bi.compareTo(new BigInteger("18446744073709551615")) == 1) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedLong");
            } else
                return bi;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedLong");
        }
    }

    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an int");
        }
    }

    public static BigInteger toUnsignedInt(String text) {
        try {
            BigInteger bi = new BigInteger(text.trim());
            if (bi.compareTo(new BigInteger("0")) < 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedInt");
            } else if (bi.compareTo(new BigInteger("4294967295")) > 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedInt");
            } else
                return bi;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedInt");
        }
    }

    public static int toShort(String text) {
        try {
            return Short.parseShort(text.trim());
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a short");
        }
    }

    public static int toUnsignedShort(String text) {
        try {
            int i = Integer.parseInt(text.trim());
            if (i < 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedShort");
            } else if (i > 65535) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedShort");
            }
            return i;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedShort");
        }
    }

    public static int toByte(String text) {
        try {
            return Byte.parseByte(text.trim());
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a byte");
        }
    }

    public static int toUnsignedByte(String text) {
        try {
            int i = Integer.parseInt(text.trim());
            if (i < 0) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedByte");
            } else if (i > 255) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedByte");
            }
            return i;
        } catch (NumberFormatException nfe) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an unsignedByte");
        }
    }

    /** No tabs, newlines or carriage returns */
    public static String validateNormalizedString(String text) {
        if ((text.indexOf('\r') >= 0) || (text.indexOf('\n') >= 0) || (text.indexOf('\u0009') >= 0)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a normalizedString");
        }
        return text;
    }

    /** No tabs, newlines or whitespace around, no 'double space' in it. */
    public static String validateToken(String text) {
        // Tabs, newlines or carriage returns?
        if ((text.indexOf('\r') >= 0) || (text.indexOf('\n') >= 0) || (text.indexOf('\u0009') >= 0)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a token");
        }
        // Spaces at beginning/end?
        if (text.length() > 0 && ((text.charAt(0) == ' ') || (text.charAt(text.length() - 1) == ' '))) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a token");
        }
        // Double spaces?
        if (text.indexOf("  ") >= 0) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a token");
        }
        return text;
    }

    public static String validateString(String text) {
        return text;
    }

    public static String validateNmToken(String text) {
        if (!XmlNames.isValidNmtoken(text, true)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an nmToken");
        }
        return text;
    }

    /** NOTE: unlike our Name and NCName implementations, this allows for a leading digit as well */
    public static String validateNmTokenChars(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!org.apache.xerces.util.XMLChar.isName(c) && (c != ' ')) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an nmToken");
            }
        }
        return text;
    }

    public static String validateName(String text) {
        if (!XmlNames.isValidName(text, true)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not a name");
        }
        return text;
    }

    public static String validateNCName(String text) {
        if (!XmlNames.isValidNCName(text, true)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an ncName");
        }
        return text;
    }

    public static String validateID(String text) {
        if (!XmlNames.isValidNCName(text, true)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an ID");
        }
        return text;
    }

    public static String validateIDRef(String text) {
        if (!XmlNames.isValidNCName(text, true)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an IDRef");
        }
        return text;
    }

    /** Space separated list of names without colons. */
    public static String validateIDRefs(String text) {
        int i = 0;
        char c;

        while (i < text.length()) {
            c = text.charAt(i);

            if (!org.apache.xerces.util.XMLChar.isNameStart(c) || (c == ':')) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an IDRefs");
            }
            // start of the next name, or the end if this is the last one
            int next = text.length();
            for (int j = i + 1; j < text.length(); j++) {
                c = text.charAt(j);

                if (!org.apache.xerces.util.XMLChar.isName(c) &&( c != ' ')) {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an IDRefs");
                }
                if (c == ' ') {
                    next = j+1;
                    break;
                }
            }
            i = next;
        }
        return text;
    }

    public static String validateEntity(String text) {
        if (!XmlNames.isValidNCName(text, true)) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an entity");
        }
        return text;
    }

    /** Space separated list of names without colons. */
    public static String validateEntities(String text) {
        int i = 0;
        char c;

        while (i < text.length()) {
            c = text.charAt(i);

            if (!org.apache.xerces.util.XMLChar.isNameStart(c) || (c == ':')) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an entities");
            }
            // start of the next name, or the end if this is the last one
            int next = text.length();
            for (int j = i + 1; j < text.length(); j++) {
                c = text.charAt(j);

                if (!org.apache.xerces.util.XMLChar.isName(c) && (c != ' ')) {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "\"" + text + "\" is not an entities");
                }
                if (c == ' ') {
                    next = j+1;
                    break;
                }
            }
            i = next;
        }
        return text;
    }

    /** Cache of instantiated collators */
    private static HashMap<String, Collator> collatorCache = new HashMap<>();
    
    /** Get the collator to use. If uri is null, the collator from the context is used.
     */
    public static Collator getCollator(XPathValue uri, QueryContext context) {
        if (uri==null) {
            return context.getStaticContext().getCollator();
        }
        if (uri.getNodeType()!=331) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Collations should be of type xs:anyURI");
        }
        String collation = uri.asString();
        return getCollatorByName(collation, context);
    }
    
    /**
     * Get a collator specified by name.
     * @param collation Collation URI, or null for the context's collator.
     * @param context Context with which to resolve collators.
     * @return Collator.
     */
    public static Collator getCollatorByName(String collation, QueryContext context) {
        if (collation == null) {
            return context.getStaticContext().getCollator();
        }
        
        int slash = collation.indexOf('/');
        String justCollation = null;
        
        if (slash==-1) {
            justCollation = collation;
            collation = collation + "/3";
        }
        
        Collator coll;
        int strength;
        synchronized (collatorCache) {
            coll = collatorCache.get(collation);
            if (coll!=null) {
                return coll;
            } 
            
            // Okay, we have to generate our own
            if (slash==-1) {
                strength = Collator.TERTIARY;
            } else {
                String s = collation.substring(slash+1);
                if (s.equals("1")) {
                    strength = Collator.PRIMARY;
                } else if (s.equals("2")) {
                    strength = Collator.SECONDARY;
                } else if (s.equals("3")) {
                    strength = Collator.TERTIARY;
                } else if (s.equals("4")) {
                    strength = Collator.IDENTICAL;
                } else {
                    throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Illegal strength parameter in collation \"" + collation + '"'); 
                }
                justCollation = collation.substring(0, slash);
            }
            
            Locale locale = null;
            Locale[] available = Locale.getAvailableLocales();
            for (int i=0; i<available.length; i++) {
                if (justCollation.equals(available[i].toString())) {
                    locale = available[i];
                    break;
                }
            } 
            if (locale==null) {
                throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Unknown collation \"" + justCollation + '"');
            }
        
            coll = Collator.getInstance(locale);
            coll.setStrength(strength);
            collatorCache.put(collation, coll);
        }
        
        return coll;
    }

    /** Format a float for toString. */
    public static String doubleToString(float d) {
        if (Math.abs(d) >= 1000000d && Math.abs(d) < 10000000d) {
            synchronized (floatFormat) {
                return floatFormat.format(d);
            }
        } else {
            return Float.toString(d);
        }
    }

    /** Format a double for toString. */
    public static String doubleToString(double d) {
        if (Math.abs(d) >= 1000000d && Math.abs(d) < 10000000d) {
            synchronized (doubleFormat) {
                return doubleFormat.format(d);
            }
        } else {
            return Double.toString(d);
        }
    }

    /** Format a decimal for toString. */
    public static String decimalToString(BigDecimal dec) {
        return trimTrailingZeros(dec).toPlainString();
    }
}
