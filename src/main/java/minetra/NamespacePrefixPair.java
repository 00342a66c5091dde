/*
 * Holds a namespace prefix and URI as given; both getters return an empty string in place of null.
 */
package minetra;

public class NamespacePrefixPair	
{
    private String prefix;
    private String namespaceURI;
    
    public NamespacePrefixPair(String prefix, String namespaceURI) {
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }
    
    public String getPrefix() {
        return (prefix != null ? prefix : "");
    }
    
    public String getNamespaceURI() {
        return (namespaceURI != null ? namespaceURI : "");
    }
}
