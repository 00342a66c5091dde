/*
 * Resolves namespace prefixes through a singly linked chain of Scope entries, newest first. The
 * constructor binds nine prefixes in turn. Each bindPrefix call pushes one entry onto the head, so
 * a later binding of the same prefix shadows an earlier one without removing it. getScope and
 * setScope read and replace the head, which allows an earlier chain to be put back after nested
 * bindings.
 */
package minetra;

import com.minetra.error.MinetraException;

/**
 * A binding from prefixes to namespace URIs, kept as a chain of scopes from inner to outer.
 */
public class NamespaceBindings {

    /**
     * Head of the chain. After construction it holds the most recent binding, and resolvePrefix
     * starts every lookup here.
     */
    private Scope scope;

    /**
     * The "xml" binding uses the XML namespace URI, so it passes the check in bindPrefix. None of
     * the other eight bindings uses that prefix or URI.
     */
    public NamespaceBindings() {
        bindPrefix("xml", "http://www.w3.org/XML/1998/namespace");
        bindPrefix("xs", "http://www.w3.org/2001/XMLSchema");
        bindPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        bindPrefix("op", "http://www.w3.org/2003/05/xpath-operators");
        bindPrefix("fn", "http://www.w3.org/2003/05/xpath-functions");
        bindPrefix("xdt", "http://www.w3.org/2003/05/xpath-datatypes");
        bindPrefix("local", "http://www.w3.org/2003/08/xquery-local-functions");

        bindPrefix("xmlns", "http://www.w3.org/2000/xmlns/");
        bindPrefix("minetra", "http://www.x-hive.com/2001/08/xquery-functions");
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    /**
     * The xml prefix and the XML namespace URI may only be bound to each other. Pairing either
     * with anything else raises MinetraException 3901. A binding never replaces an entry; it pushes
     * a scope that shadows earlier ones.
     */
    public void bindPrefix(String prefix, String uri) {
        if("xml".equals(prefix) && !"http://www.w3.org/XML/1998/namespace".equals(uri)) {
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, "Binding the 'xml' prefix to a different namespace URI than 'http://www.w3.org/XML/1998/namespace' is forbidden.");
        } else if("http://www.w3.org/XML/1998/namespace".equals(uri) && !"xml".equals(prefix)) {
            throw new MinetraException(MinetraException.XQUERY_PARSE_ERROR, "Binding the XML namespace URI 'http://www.w3.org/XML/1998/namespace' to a prefix other than 'xml' is forbidden.");
        }
        // The new entry links to the old head, so bindings made before it stay reachable behind
        // it.
        scope = new Scope(prefix, uri, scope);
    }

    /**
     * Entries are never changed after construction, so several chains can share a common tail.
     */
    public static class Scope {

        private String prefix;
        private String uri;
        private Scope parent;
        
        public Scope(String prefix, String uri, Scope parent) {
            this.prefix = prefix;
            this.uri = uri;
            this.parent = parent;
        }

        /**
         * Walks outward from this entry and returns the URI of the first entry with an equal
         * prefix. It returns null when no entry matches, and a null argument matches nothing.
         */
        public String lookupUri(String prefix) {
            for(Scope scope = this; scope != null; scope = scope.parent) {
                if(scope.prefix.equals(prefix)) {
                    return scope.uri;
                }
            }
            return null;
        }
    }

    public String resolvePrefix(String prefix) {
        return scope.lookupUri(prefix);
    }

    /**
     * These helpers build names with fixed prefix and URI pairs, the same ones the constructor
     * binds. They do not consult the current scope, so rebinding a prefix does not affect them.
     */
    public static final ExpandedName xsName(String localname) {
        return new ExpandedName("xs", "http://www.w3.org/2001/XMLSchema", localname);
    }

    public static final ExpandedName fnName(String localname) {
        return new ExpandedName("fn", "http://www.w3.org/2003/05/xpath-functions", localname);
    }

    public static final ExpandedName xdtName(String localname) {
        return new ExpandedName("xdt", "http://www.w3.org/2003/05/xpath-datatypes", localname);
    }

    public static final ExpandedName opName(String localname) {
        return new ExpandedName("op", "http://www.w3.org/2003/05/xpath-operators", localname);
    }

    public static final ExpandedName minetraName(String localname) {
        return new ExpandedName("minetra", "http://www.x-hive.com/2001/08/xquery-functions", localname);
    }
}
