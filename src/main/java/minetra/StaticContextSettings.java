package minetra;

import com.ibm.icu.text.Collator;
import com.minetra.error.MinetraException;

/**
 * This class keeps track of the base URI and default collation declarations in the query prolog.
 */
public class StaticContextSettings
{
    private String baseUri;
    private Collator collator;
    private String defaultCollation=null;

    /** Set the base URI; only one declaration is allowed.
     */
    public void setBaseUri (final String uri)
    {
        // A second declaration throws 3902 even when it repeats the same URI. A null uri does not
        // count as a declaration.
        if ( baseUri != null )
        {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"multiple baseURI declarations");
        }
        baseUri=uri;
    }

    public String getBaseUri ()
    {
        return baseUri;
    }
    
    public void setDefaultCollation(final String defaultCollation) {
        if(this.defaultCollation!=null) {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,"multiple defaultCollation declarations");
        }
        this.defaultCollation=defaultCollation;
        // The collator is resolved once, at declaration time. Until then getCollator returns null,
        // while getDefaultCollation reports the codepoint collation URI.
        collator=SchemaValues.getCollatorByName(defaultCollation, null);
    }
    
    public Collator getCollator() {
        return collator;
    }
    public String getDefaultCollation() {
        if(defaultCollation==null) return "http://www.w3.org/2005/xpath-functions/collation/codepoint";
        return defaultCollation;
    }
}
