package minetra;

/** Holds a prefix, a local name and an optional namespace URI.
 */
public class PrefixedName {
    public String prefix;
    public String localName;
    public String qualifiedName;
    public String namespaceUri;

    /** Constructor for a QName object with no specified namespace URI. */
    public PrefixedName(String pr, String ln) {
 	    prefix = pr;
	    localName = ln;
	    // Until setNamespaceUri is called, the qualified name is the bare local name and
	    // namespaceUri stays null.
	    qualifiedName = localName;
	    namespaceUri = null;
    }

    /** QName getter; "" means no prefix is given. */
    public String getPrefix() {
	    return prefix == null ? "" : prefix;
    }

    /** Name without namespace getter. */
    public String getLocalName() {
	    return localName == null ? "" : localName;
    }

    /** Name with namespace getter: namespace URI and local name joined by "/". */
    public String getQualifiedName() {
	    return qualifiedName == null ? "" : qualifiedName;
    }

    /** Namespace with "" meaning no namespace known. */
    public void setNamespaceUri(String uri) {
	    // After this call namespaceUri is never null. "" gives the bare local name; e.g. "urn:a"
	    // with "x" gives "urn:a/x".
	    if (uri==null) {
	        namespaceUri="";
	    } else {
	        namespaceUri=uri;
	    }
        if (!namespaceUri.equals("")) {
	        qualifiedName = namespaceUri + "/" + localName;
        } else {
	        qualifiedName = localName;
        }
    }

    /** Namespace getter; null if no namespace was set. */
    public String getNamespaceUri() {
	    return namespaceUri==null ? null : namespaceUri;
    }
}
