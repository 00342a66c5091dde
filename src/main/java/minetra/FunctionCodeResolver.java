/*
 * Maps a function's namespace URI, local name and argument count to an integer code, with 0 when
 * the combination is not listed. Only two namespaces are recognised, the XPath functions namespace
 * and an x-hive extension namespace; any other URI falls straight through to 0. Name and arity
 * must both match, so a listed name called with a different count also gets 0. Several names share
 * one code (16, 3 and 19 are each used more than once), so a returned code alone does not tell
 * which function was named.
 */
package minetra;

public class FunctionCodeResolver {

    //funcQName: global function name
    //nargs: number of function arguments
    //returns: builtin code when name with nargs exists as a builtin function, 0 otherwise
    public static int lookupFunctionCode(ExpandedName funcQName, int nargs) {
        // The name must be non-null because equals is called on it; a null URI is fine because the
        // constant is the receiver of equals, and it ends in 0.
        String ns = funcQName.getUri();
        String name = funcQName.getLocalPart();
        // Each check pairs a distinct name with an arity and returns at once, so their order does
        // not change the result. For example, string with 0 arguments gives 3, while string with 1
        // argument matches nothing and gives 0.
        if ("http://www.w3.org/2003/05/xpath-functions".equals(ns)) {
            if (name.equals("unordered") && nargs == 1) {
                return 15;
            }
            if (name.equals("position") && nargs == 0) {
                return 1;
            }
            if (name.equals("root") && nargs == 0) {
                return 3;
            }
            if (name.equals("context-item") && nargs == 0) {
                return 16;
            }
            if (name.equals("lang") && nargs == 1) {
                return 3;
            }
            if (name.equals("last") && nargs == 0) {
                return 2;
            }
            if (name.equals("local-name") && nargs == 0) {
                return 16;
            }
            if (name.equals("name") && nargs == 0) {
                return 16;
            }
            if (name.equals("namespace-uri") && nargs == 0) {
                return 16;
            }
            if (name.equals("normalize-space") && nargs == 0) {
                return 16;
            }
            if (name.equals("base-uri") && nargs == 0) {
                return 3;
            }
            if (name.equals("number") && nargs == 0) {
                return 16;
            }
            if (name.equals("not") && nargs == 1) {
                return 11;
            }
            if (name.equals("exists") && nargs == 1) {
                return 12;
            }
            if (name.equals("empty") && nargs == 1) {
                return 13;
            }

            if (name.equals("distinct-values") && nargs == 1) {
                return 18;
            }

            if (name.equals("string") && nargs == 0) {
                return 3;
            }
            if (name.equals("string-length") && nargs == 0) {
                return 3;
            }
        } else if ("http://www.x-hive.com/2001/08/xquery-functions".equals(ns)) {
            if (name.equals("input") && nargs == 0) {
                return 10;
            }
            if (name.equals("fts") && (nargs == 2 || nargs == 3)) {
                return 14;
            }

            if (name.equals("metadata") && nargs == 2) {
                return 17;
            }

            // *** Update extension functions ***
            if (name.equals("create-document") && (nargs == 1 || nargs == 2)) {
                return 19;
            }
            if (name.equals("create-library") && nargs == 1) {
                return 19;
            }
            if (name.equals("insert-after") && nargs == 2) {
                return 19;
            }
            if (name.equals("insert-before") && nargs == 2) {
                return 19;
            }
            if (name.equals("insert-document") && nargs == 2) {
                return 19;
            }
            if (name.equals("insert-into") && nargs == 2) {
                return 19;
            }
            if (name.equals("insert-into-as-last") && nargs == 2) {
                return 19;
            }
            if (name.equals("insert-into-as-first") && nargs == 2) {
                return 19;
            }
            if ((name.equals("remove") || name.equals("delete")) && nargs == 1) {
                return 19;
            }
            if (name.equals("remove-library") && nargs == 1) {
                return 19;
            }
            if (name.equals("rename-to") && nargs == 2) {
                return 19;
            }
            if (name.equals("replace-value-of") && nargs == 2) {
                return 19;
            }
        }

        // Reached for an unknown namespace, an unlisted name, or a listed name with the wrong
        // argument count.
        return 0;
    }
}
