package minetra;

import org.w3c.dom.Node;

/**
 * Used to store information of a qualified name.
 * This data struct also contains some typical implementations for qualified names.
 */
public final class ExpandedName {
    private String prefix;
    private String uri;
    private String localName;

    public ExpandedName(String prefix, String uri, String localName) {
	this.prefix = prefix;
	this.uri = uri;
	this.localName = localName;
    }

    public String getUri() { return uri; }

    public String getLocalPart() { return localName; }

    /**
     * The prefix is ignored; only uri and local name count, and a null uri equals only a null uri.
     */
    public boolean equals(Object o) {
	if (o instanceof ExpandedName) {
	    ExpandedName q = (ExpandedName) o;
	    return localName.equals(q.localName) 
		&& (uri == null? q.uri == null: uri.equals(q.uri));
	} else {
	    return false;
	}
    }

    public boolean matches(String uri, String localName) {
	return this.localName.equals(localName) 
	    && (this.uri == null? uri == null: this.uri.equals(uri));
    }

    /**
     * Braced uri before the local name; the prefix is never shown.
     */
    public String toString() { 
	return (uri == null? "": "{" + uri + "}") + localName; 
    }

    /** @return whether the name is completely specified (without wildcards). */
    public boolean isNamed() { return !"*".equals(uri) && !"*".equals(localName); }

    /** @return whether the name is "*:*". */
    public boolean isWildcardAll() { return "*".equals(uri) && "*".equals(localName); }


    public Matcher matcher() { return new Matcher(); }

    /**
     * Equal names always build the same string, so this stays consistent with equals. A null uri
     * contributes "null".
     */
    public int hashCode() { return (uri + localName).hashCode(); }
    
    /** Added to allow access to private fields  in inner class. */
    public static String uriOf(ExpandedName name) { return name.uri; }
    /** Added to allow access to private fields  in inner class. */
    public static String localPartOf(ExpandedName name) { return name.localName; }

    /**
     * Implements a matching without allocating. Note that matching against values (like element names etc)
     * may have different namebases, so storing the internal code code can only be done if all matches are
     * executed against the same namebase.
     * 
     * <p>The codes in this class are in the range &gt; -1 for existing codes, and -2 for values + codes
     * that this namebase didn't know anyway.
     */
    public final class Matcher {
	private int uriCode;
	private int localCode;
	private int xmlnsCode;
	
	/** 
	 * The name this matcher belongs to.
	 */
	public final ExpandedName qname;

	public Matcher() {
	    qname = ExpandedName.this;
	    // -3 marks a wildcard, -4 a code that has not been looked up yet
	    uriCode = ExpandedName.uriOf(ExpandedName.this) != null && ExpandedName.uriOf(ExpandedName.this).equals("*")? -3: -4;
	    // Looked-up codes are only meaningful for one namebase, which is why -4 stays until
	    // matchesValue runs.
	    localCode = ExpandedName.localPartOf(ExpandedName.this).equals("*")? -3: -4;
	    xmlnsCode = -4;   
        }

	/**
         * Maps the name to its internal representation by means of the namebase.
	 * @return Whether the name is matchable.
	 */
	public boolean matchesValue(XPathValue node) {
	    // Must run before the attribute and element checks to enable the code path. Until then
	    // xmlnsCode stays -4 and names are compared as strings.
	    NameTable namebase = node.getNamebase();

	    if (uriCode != -3) uriCode = namebase.codeFor(ExpandedName.uriOf(qname)); 
	    if (localCode != -3) localCode = namebase.codeFor(ExpandedName.localPartOf(qname)); 
	    xmlnsCode = namebase.codeFor("http://www.w3.org/2000/xmlns/");

	    // -2 means the namebase has never seen the name, so no node from it can match.
	    return!(uriCode == -2 || localCode == -2);
	}

	/**
	 * Checks whether an attribute node matches with the name.
	 */
	public boolean matchesAttribute(Node node) {
	    // Integer code comparison, taken only after matchesValue has looked up the codes.
	    if (xmlnsCode != -4) {
		AttrImpl attr = (AttrImpl) node;
		
	    	if (localCode != -3 && localCode != attr.getLocalNameCode()) return false;
		    
		int nodeUriCode = attr.getNamespaceCode();
		if (uriCode != -3 && uriCode != nodeUriCode) return false;
		// Namespace declaration attributes never match, even a full wildcard.
		if (nodeUriCode == xmlnsCode) return false;
	    } else {
		if (localCode != -3) {
		    String thisLocal = node.getLocalName();
		    // Nodes created without namespace support have a null local name in DOM, so the node
		    // name is used instead.
		    if (thisLocal == null) thisLocal = node.getNodeName();
		    if (!thisLocal.equals(ExpandedName.localPartOf(qname))) return false;
		}
		String uri =  node.getNamespaceURI();
		if (uri == null) {
		    // A node without a namespace matches only a wildcard uri or a name whose uri is null.
		    if (uriCode != -3 && ExpandedName.uriOf(qname) != null) return false;
		} else if (!(uriCode == -3 || uri.equals(ExpandedName.uriOf(qname)))) {
		    return false;
		} else if (uri.equals("http://www.w3.org/2000/xmlns/")) {
		    return false;
		}
	    }
	    return true;
	}

	/**
	 * Checks whether an element node matches with the name.
	 */
	public boolean matchesElement(Node node) {
	    if (xmlnsCode != -4) {
		ElementImpl elem = (ElementImpl) node;
	    	if (localCode != -3 && localCode != elem.getLocalNameCode()) return false;
		if (uriCode != -3 && uriCode != elem.getNamespaceCode()) return false;
	    } else {
		if (localCode != -3) {
		    String thisLocal = node.getLocalName();
		    if (thisLocal == null) thisLocal = node.getNodeName();
		    if (!thisLocal.equals(ExpandedName.localPartOf(qname))) return false;
		}
		// A wildcard uri accepts any namespace, including none.
		if (uriCode == -3) return true;
		String uri =  node.getNamespaceURI();
		if (uri == null) {
		    if (ExpandedName.uriOf(qname) != null) return false;
		} else if (!uri.equals(ExpandedName.uriOf(qname))) {
		    return false;
		}
	    }
	    return true;
	}

	/**
	 * Checks whether an element or attribute node matches with the name.
	 */
	public boolean matches(Node node) {
	    return node.getNodeType() == Node.ATTRIBUTE_NODE ? matchesAttribute(node) : matchesElement(node);
	}

	public boolean isFullySpecified() {  
	    return uriCode != -3 && localCode != -3;
	}

	public String toString() { return qname.toString(); }
    }
}
