/*
 * Base entry holding either a prefixed name or a plain string value, plus integer codes for the
 * name's local part and namespace URI looked up in a NameTable.
 */
package minetra;

public abstract class NameEntry extends NodeIteratorBase {
    public String value;

    public PrefixedName name;

    /**
     * Transient, so neither code is serialized with the entry; both are valid only after
     * assignNameIds has run.
     */
    public transient int nameLocalCode;

    public transient int nameUriCode;

    public NameEntry(PrefixedName name) throws XPathException {
        this.name = name;
    }

    public NameEntry(String value) throws XPathException {
        this.value = value;
    }

    public void assignNameIds(NameTable names) {
        // a blob has no name table: no name is found in it
        if (names == null) {
            this.nameLocalCode = this.nameUriCode = -2;
            return;
        }
        // Local name and namespace URI are looked up separately in the same table, each getting
        // its own code.
        this.nameLocalCode = names.codeFor(this.name.getLocalName());
        this.nameUriCode = names.codeFor(this.name.getNamespaceUri());
    }
}
