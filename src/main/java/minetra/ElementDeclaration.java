/*
 * Holds an element declaration's name, production type, regular-expression source and name
 * mapping, and builds its full and partial matchers only on demand. The constructor leaves both
 * matchers null. Each getter calls ElementDeclImpl.compileRegexp on this declaration while its
 * field is null, then returns whatever the field holds; setRegExps sets both at once.
 */
package minetra;

import java.util.HashMap;

public class ElementDeclaration {
    private short prodType;
    private RegexMatcher fullRegExp;
    private RegexMatcher partialRegExp;
    private String regExpStr;
    /**
     * Stored and returned as the map passed in; no copy is made here.
     */
    private HashMap regExpNameMapping;
    private String elementName;

    public ElementDeclaration(String elementName, short prodType, String regexpStr, HashMap regexpNameMapping) {
        this.elementName = elementName;
        this.prodType = prodType;
        regExpStr = regexpStr;
        fullRegExp = null;
        partialRegExp = null;
        regExpNameMapping = regexpNameMapping;
    }

    public void setRegExps(RegexMatcher fullRegExp, RegexMatcher partialRegExp) {
        this.fullRegExp = fullRegExp;
        this.partialRegExp = partialRegExp;
    }

    public String getElementName() {
        return elementName;
    }

    public short getProdType() {
        return prodType;
    }

    public RegexMatcher getFullRegExp() {
        if (fullRegExp == null) ElementDeclImpl.compileRegexp(this);
        return fullRegExp;
    }

    public RegexMatcher getPartialRegExp() {
        if (partialRegExp == null) ElementDeclImpl.compileRegexp(this);
        return partialRegExp;
    }

    public HashMap getRegExpNameMapping() {
        return regExpNameMapping;
    }

    public String getRegExpStr() {
        return regExpStr;
    }
}
