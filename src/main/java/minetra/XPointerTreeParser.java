/*
 * Walks an ANTLR tree for a pointer expression, collecting query objects: IdLookup for a bare
 * name, ChildPathIterator for integer steps, NodeSetQuery for a name with steps, and XPathQuery or
 * NamespacePrefixPair for parts headed by tokens 70 and 71. parseTree calls parseXPointer, which
 * creates the results list that every rule appends to. Each rule starts at the node passed in and
 * leaves the node after what it consumed in the inherited _retTree field, which the caller reads
 * right after the call. Every parse method catches its own RecognitionException, reports it and
 * skips one sibling, so a recognition error yields a shorter list rather than an exception.
 */
package minetra;

import antlr.CommonAST;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.collections.AST;

import java.util.ArrayList;

public class XPointerTreeParser extends antlr.TreeParser {

    private final short TYPE_CODE_0 = 0;
    private final short TYPE_CODE_1 = 1;
    private final short TYPE_CODE_2 = 2;
    private final short TYPE_CODE_3 = 3;
    private final short TYPE_CODE_4 = 4;
    private final short TYPE_CODE_5 = 5;
    private final short TYPE_CODE_6 = 6;
    private final short TYPE_CODE_7 = 7;
    private final short TYPE_CODE_8 = 8;
    private final short TYPE_CODE_9 = 9;
    private final short TYPE_CODE_10 = 10;
    private final short TYPE_CODE_11 = 11;


    public ArrayList parseTree(AST t) throws RecognitionException
    {
        resultText = "";
        parseXPointer(t);
        // The list is the one made by this call's parseXPointer, so each parseTree call returns a
        // fresh list rather than one shared with earlier calls.
        return results;
    }

    public String getResultText()
    {
        return resultText;
    }

    private ArrayList results;
    private String resultText; 
    public XPointerTreeParser()
    {
        // Installs the token name table, indexed by token type, for the base parser.
        tokenNames = _tokenNames;
    }

    public final void parseXPointer(AST _t) throws RecognitionException {
        
        CommonAST xpointer_AST_in = (CommonAST)_t;
        // Created before parsing starts, so parts parsed before an error stay in the list.
        results = new ArrayList();

        try {      // for error handling
            parseLocationPart(_t, results); 
            _t = _retTree;
        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;
    }

    public final void parseLocationPart(AST _t, ArrayList rList) throws RecognitionException {
        CommonAST xpointer_AST_in = (CommonAST)_t;
        
        String queryString = "";
        
        try {      // for error handling
            // Null is replaced by ASTNULL, whose type is 3, so an empty tree reaches the default
            // case and is reported instead of causing a NullPointerException.
            if (_t == null) {_t=ASTNULL;}
            switch (_t.getType())
            {
            case 63: // NCNAME
            {
                queryString = parseNCName(_t);
                _t = _retTree;
                // A bare name is an id lookup; parseNCName has already joined any colon suffix
                // onto it.
                rList.add(new IdLookup(queryString));
                break;
            }

            case 33: // CHILDOP
            {
                parseChildSeq(_t, rList);
                _t = _retTree;
                break;
            }

            case 73: // NAMECHILDSEQ
            {
                // The type-73 node is saved so that, once its children are parsed, the walk
                // resumes at its next sibling rather than inside the subtree.
                AST __t1 = _t;
                CommonAST tmp1_AST_in = (CommonAST)_t;
                match(_t, 73);
                _t = _t.getFirstChild(); // move the t pointer from NAMECHILDSEQ into its childlist
                parseNameChildSeq(_t, rList);
                _t = _retTree;
                _t = __t1;
                _t = _t.getNextSibling();
                break;
            }

            // Both part kinds go through parseXPointerParts, so one location part can mix several
            // expression and namespace parts in the same list.
            case 70: case 71: // "xpointer", "xmlns"
            {
                parseXPointerParts(_t, rList);
                _t = _retTree;
                break;
            }

            default:
            {
                throw new NoViableAltException(_t);
            }
            }
        }
        catch (RecognitionException ex) {
            reportError(ex);
            // Skipping one sibling lets the caller go on with the node after the bad one.
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;
    }

    public final void parseNameChildSeq(AST _t, ArrayList rList) throws RecognitionException {
        CommonAST namechildseq_AST_in = (CommonAST)_t;
        CommonAST intTextNode = null;
        SequenceList argList;
        String queryString = "";
        argList = new SequenceList();

        try {      // for error handling
            queryString = parseNCName(_t);
            _t = _retTree;

            // _cnt6 counts step pairs; at least one is required, so a name with no following 33
            // raises NoViableAltException and no query is added.
            int _cnt6 = 0;
            for (;;) {
                if (_t == null) {_t=ASTNULL;}
                if ((_t.getType()==33)) {
                    CommonAST tmp2_AST_in = (CommonAST)_t;
                    // The type check above makes this match succeed; the match on 65 below is the
                    // one that can fail.
                    match(_t, 33);
                    _t = _t.getNextSibling();
                    // The token right after each 33 must be type 65, and its text is the step
                    // number.
                    intTextNode = (CommonAST)_t;
                    match(_t, 65);
                    _t = _t.getNextSibling();
                    // Integer text that does not fit an int, e.g. 3000000000, throws
                    // NumberFormatException, which is reported as a recognition error and no query is added.
                    try
                    {
                        argList.add( Integer.valueOf( intTextNode.getText()) ); 
                    }
                    catch (NumberFormatException e)
                    {  
                        throw new RecognitionException("integer step out of range: " + intTextNode.getText());
                    }
                }
                else {
                    // Ends the loop once at least one pair was read; the node that stopped it is
                    // left in _retTree for the caller.
                    if ( _cnt6>=1 ) { break; } else {throw new NoViableAltException(_t);}
                }

                _cnt6++;
            }
            // Example: children with name text intro, then 33 and 2, then 33 and 5, give
            // NodeSetQuery(intro, [2, 5]).
            rList.add(new NodeSetQuery(queryString, argList));
        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;
    }

    public final String parseNCName(AST _t) throws RecognitionException {
        String pncNameStr;
        CommonAST nameT = null;
        CommonAST name_AST_in = (CommonAST)_t;
        pncNameStr = "";
        String ncNameStr = "";
        try {      // for error handling
            // If this match on 63 fails, the error is reported and the method returns an empty
            // string.
            nameT = (CommonAST)_t;
            match(_t,63);
            _t = _t.getNextSibling();
            ncNameStr = nameT.getText();
            if (_t == null) {_t=ASTNULL;}
            // Cases 3 and 33 end the name: 3 is ASTNULL's type, so the name may close the sibling
            // list, and 33 starts a child step.
            switch ( _t.getType() ) {
            case 53: // COLON
            {
                pncNameStr = parseNameSuffix(_t); 
                _t = _retTree;
                // Example: name a, then 53, then name b gives a:b; longer chains nest through
                // parseNameSuffix, so a, 53, b, 53, c gives a:b:c.
                ncNameStr = ncNameStr + pncNameStr;
                break;
            }
            case 3: case 33:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
            }
        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;
        return ncNameStr;
    }

    public final void parseChildSeq(AST _t, ArrayList rList) throws RecognitionException {
        
        CommonAST childseq_AST_in = (CommonAST)_t;
        CommonAST intTextNode = null;
        String queryString = "";
        SequenceList argList;
        argList = new SequenceList();


        try {      // for error handling
            // The same one-or-more loop as in parseNameChildSeq, but with no leading name.
            int _cnt9 = 0;
            for (;;) {
                if (_t == null) {_t=ASTNULL;}
                if ((_t.getType()==33)) {
                    CommonAST tmp3_AST_in = (CommonAST)_t;
                    match(_t, 33);
                    _t = _t.getNextSibling();
                    intTextNode = (CommonAST)_t;
                    match(_t, 65);
                    _t = _t.getNextSibling();
                    try
                    {
                        argList.add( Integer.valueOf( intTextNode.getText()) ); 
                    }
                    catch (NumberFormatException e)
                    {  
                        // Caught by the handler below, so no ChildPathIterator is added for this
                        // sequence.
                        throw new RecognitionException("integer step out of range: " + intTextNode.getText());
                    }
                }
                else {
                    if ( _cnt9>=1 ) { break; } else {throw new NoViableAltException(_t);}
                }

                _cnt9++;
            }
            // Example: 33, 1, 33, 3 gives a ChildPathIterator over [1, 3].
            rList.add(new ChildPathIterator(argList));
        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;
    }

    public final void parseXPointerParts(AST _t, ArrayList rList) throws RecognitionException {
        CommonAST fullxptr_AST_in = (CommonAST)_t;

        try {      // for error handling
            parseXPointerPart(_t, rList);

            _t = _retTree;

            // Parts are consumed while the next sibling is 70 or 71; any other node ends the list
            // without error and is left for the caller.
            for (;;) {
                if (_t == null) {_t=ASTNULL;}
                if (((_t.getType()==70) ||
                        (_t.getType()==71))) {
                    parseXPointerPart(_t, rList);
                    _t = _retTree;
                }
                else {
                    break;
                }

            }
        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;

    }

    public final void parseXPointerPart(AST _t, ArrayList rList) throws RecognitionException {

        CommonAST xptrpart_AST_in = (CommonAST)_t;

        try {      // for error handling
            if (_t == null) {_t=ASTNULL;}
            switch ( _t.getType() ) {
            case 70: // "xpointer" ( expr )
            {
                CommonAST tmp4_AST_in = (CommonAST)_t;
                match(_t,70);
                _t = _t.getNextSibling();
                CommonAST tmp5_AST_in = (CommonAST)_t;
                // Tokens 34 and 35 must bracket the expression; if the closing 35 is missing, the
                // query that parseXPathExpr already added stays in the list.
                match(_t,34);
                _t = _t.getNextSibling();
                parseXPathExpr(_t, rList);
                _t = _retTree;
                CommonAST tmp6_AST_in = (CommonAST)_t;
                match(_t,35);
                _t = _t.getNextSibling();
                break;
            }
            case 71: // "xmlns" ( prefix = uri )
            {
                CommonAST tmp7_AST_in = (CommonAST)_t;
                match(_t,71);
                _t = _t.getNextSibling();
                CommonAST tmp8_AST_in = (CommonAST)_t;
                match(_t,34);
                _t = _t.getNextSibling();
                parseXmlnsDecl(_t,rList);
                _t = _retTree;
                CommonAST tmp9_AST_in = (CommonAST)_t;
                match(_t,35);
                _t = _t.getNextSibling();
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
            }

        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;

    }

    public final void parseXPathExpr(AST _t, ArrayList rList) throws RecognitionException {
        CommonAST xpathexpr_AST_in = (CommonAST)_t;
        CommonAST exprNodeAst = null;
        try {      // for error handling
            AST __t19 = _t;
            // Only the text of node 74 is kept; its children are stepped into and then left by
            // restoring __t19, so the whole subtree counts as one token.
            exprNodeAst = _t==ASTNULL ? null :(CommonAST)_t;
            // match throws on ASTNULL before exprNodeAst, which is null in that case, is used.
            match(_t,74);
            _t = _t.getFirstChild();
            rList.add(new XPathQuery(exprNodeAst.getText()));
            _t = __t19;
            _t = _t.getNextSibling();
        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }

        _retTree = _t;
    }

    public final void parseXmlnsDecl(AST _t, ArrayList rList) throws RecognitionException {
        CommonAST xptrnsdcl_AST_in = (CommonAST)_t;
        CommonAST pref = null;
        CommonAST uri = null;
        try {      // for error handling
            pref = (CommonAST)_t;
            match(_t,63);
            _t = _t.getNextSibling();
            CommonAST tmp10_AST_in = (CommonAST)_t;
            match(_t,40);
            _t = _t.getNextSibling();
            uri = (CommonAST)_t;
            match(_t,72);
            _t = _t.getNextSibling();
            // Added only after the prefix, the 40 and the URI have all matched, so a partial
            // declaration adds nothing.
            rList.add(new NamespacePrefixPair(pref.getText(), uri.getText()));

        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;
    }

    public final String parseNameSuffix(AST _t) throws RecognitionException {
        CommonAST rest_AST_in = (CommonAST)_t;
        String nameSufStr = "";
        String tempNameSufStr = "";
        try {     // for error handling
            CommonAST tmp11_AST_in = (CommonAST)_t;
            match(_t, 53);
            _t = _t.getNextSibling();
            // The colon is part of the returned text even when no name follows it, as when 53 ends
            // the sibling list.
            nameSufStr = ":";
            if (_t == null) {_t=ASTNULL;}
            switch ( _t.getType() ) {
            case 63: // NCNAME
            {
                tempNameSufStr = parseNCName(_t);
                _t = _retTree;
                nameSufStr = nameSufStr + tempNameSufStr;
                break;
            }
            case 3:
            {
                break;
            }
            default:
            {
                throw new NoViableAltException(_t);
            }
            }
        }
        catch (RecognitionException ex) {
            reportError(ex);
            if (_t!=null) {_t = _t.getNextSibling();}
        }
        _retTree = _t;
        return nameSufStr;
    }


    /**
     * Indexed by token type number, so the case labels above, such as 33 for CHILDOP, are
     * positions in this array.
     */
    public static final String[] _tokenNames = {
        "<0>",
        "EOF",
        "<2>",
        "NULL_TREE_LOOKAHEAD",
        "\"ancestor\"",
        "\"ancestor-or-self\"",
        "\"attribute\"",
        "\"child\"",
        "\"descendant\"",
        "\"descendant-or-self\"",
        "\"following\"",
        "\"following-sibling\"",
        "\"namespace\"",
        "\"parent\"",
        "\"preceding\"",
        "\"preceding-sibling\"",
        "\"text\"",
        "\"comment\"",
        "\"processing-instruction\"",
        "\"node\"",
        "\"and\"",
        "\"or\"",
        "\"mod\"",
        "\"div\"",
        "\"self\"",
        "AXIS",
        "AXISAT",
        "ABSDESC",
        "ABSCHILD",
        "NUMBER",
        "CLASSNAME",
        "DESCENDANTOP",
        "MINUS",
        "CHILDOP",
        "LPAREN",
        "RPAREN",
        "LBRACK",
        "RBRACK",
        "LINE",
        "PLUS",
        "EQ",
        "NE",
        "LE",
        "LT",
        "GE",
        "GT",
        "STAR",
        "WILDCARD",
        "DOT",
        "DOTDOT",
        "AT",
        "COMMA",
        "DASH",
        "COLON",
        "COLONCOLON",
        "SEMICOLON",
        "DOLLAR",
        "DIGIT",
        "EXTENDER",
        "LETTER",
        "BASECHAR",
        "IDEOGRAPHIC",
        "COMBININGCHAR",
        "NCNAME",
        "LITERAL",
        "INTEGER",
        "WS",
        "\"point\"",
        "\"range\"",
        "\"range-to\"",
        "\"xpointer\"",
        "\"xmlns\"",
        "URI",
        "NAMECHILDSEQ",
        "XPATHEXPR"
    };

}
