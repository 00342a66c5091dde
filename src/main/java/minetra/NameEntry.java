package minetra;

public abstract class NameEntry extends NodeIteratorBase {
    public String value;

    public PrefixedName name;

    public transient int namespaceId;

    public transient int localNameId;

    public NameEntry(PrefixedName name) throws XPathException {
        this.name = name;
    }

    public NameEntry(String value) throws XPathException {
        this.value = value;
    }

    public void assignNameIds(NameTable names) {
        // a blob has no name table: no name is found in it
        if (names == null) {
            this.namespaceId = this.localNameId = -2;
            return;
        }
        this.namespaceId = names.codeFor(this.name.getLocalName());
        this.localNameId = names.codeFor(this.name.getNamespaceUri());
    }
}
