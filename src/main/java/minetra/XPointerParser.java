/*
 * Parses XPointer strings into ANTLR 2 trees of CommonAST nodes, reading up to three tokens ahead
 * from the token stream given at construction. parseXPointer is the entry point. It takes one of
 * three forms: a child sequence such as /1/2, a bare name optionally followed by a child sequence,
 * or one or more xpointer(...) and xmlns(...) parts. The body of an xpointer part goes through an
 * XPath-style expression grammar that runs from parseExpr down to names, literals and numbers.
 * Each rule builds its nodes as a flat sibling chain in a local ASTPair and passes the head of
 * that chain to its caller through the inherited returnAST field, so a caller must attach
 * returnAST right after each call, before it calls another rule. A few rules wrap their chain
 * under one marker node of a fixed type, and while a trial parse is running (inputState.guessing
 * above zero) those wrappers and the lexer switch in parseNamespaceDecl are skipped.
 */
package minetra;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.CommonAST;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

/**
 * Recursive-descent parser with token lookahead inherited from LLkParser. Every parse method
 * starts at the current token, consumes what it matches, and leaves its tree in returnAST instead
 * of returning it. Operators are added with addASTChild like any other token and never as roots,
 * so expression trees come out as flat chains in source order.
 */
public class XPointerParser extends LLkParser
 {

	/**
	 * Lexer reference used only by parseNamespaceDecl, which calls expectUri on it. It stays null
	 * until setXpathLexer is called.
	 */
	private XPathLexer xpathLexer;
	/**
	 * Must be called before parsing any input that has an xmlns part. Otherwise the expectUri call
	 * in parseNamespaceDecl runs on a null field and throws NullPointerException.
	 */
	public void setXpathLexer(XPathLexer l) {
		this.xpathLexer = l;
	}

/**
 * Installs _tokenNames so that errors can print token names, then calls initTokenTypeMap before
 * creating the factory. The order matters because the factory receives that map when it is built.
 * Since the map is set to null, nodes come from the factory's default class, which the code casts
 * to CommonAST everywhere.
 */
public XPointerParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  initTokenTypeMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * Uses a lookahead depth of three, which matches the deepest test in the rules: parseXPointer and
 * parsePathExpr both inspect LA(3).
 */
public XPointerParser(TokenStream lexer) {
  this(lexer,3);
}

	/**
	 * Entry point. It chooses the pointer form from the first token and leaves the whole tree in
	 * returnAST. On input that fits no form it throws NoViableAltException, or a
	 * RecognitionException from a deeper match.
	 */
	public final void parseXPointer() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST xpointer_AST = null;
		
		// Token 33 is CHILDOP, which starts a child sequence such as /1/2. Tokens 70 and 71 are
		// the xpointer and xmlns keywords, which start a full pointer. Any other first token falls
		// through to the name forms.
		switch ( LA(1)) {
		case 33:
		{
			parseChildSeq();
			astFactory.addASTChild(currentAST, returnAST);
			xpointer_AST = (CommonAST)currentAST.root;
			break;
		}
		case 70:
		case 71:
		{
			parseFullPointer();
			astFactory.addASTChild(currentAST, returnAST);
			xpointer_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			// a bare name and a name with a child sequence share their first tokens, so try the longer form first
			boolean synPredMatched3 = false;
			// A trial parse is only worth running when the input starts with NCNAME (63), followed
			// by CHILDOP or COLON. For "a:b" the tokens are 63,53,63, so the trial runs:
			// parseBareName takes a, then :b, and stops at EOF. match(33) then fails, and
			// synPredMatched3 ends up false.
			if (((LA(1)==63) && (LA(2)==33||LA(2)==53) && (LA(3)==33||LA(3)==63||LA(3)==65))) {
				// mark saves the token position so rewind can undo the trial. Raising guessing
				// makes the rules called inside skip their guarded actions. The position and the
				// counter are restored on both the success path and the failure path, so the real
				// parse below starts again from the NCNAME.
				int _m3 = mark();
				synPredMatched3 = true;
				inputState.guessing++;
				try {
					{
					parseBareName();
					match(33);
					}
				}
				catch (RecognitionException pe) {
					synPredMatched3 = false;
				}
				rewind(_m3);
				inputState.guessing--;
			}
			if ( synPredMatched3 ) {
				// The trial found a name followed by CHILDOP, so the name-plus-child-sequence rule
				// is certain to get at least its first CHILDOP.
				parseNameChildSeq();
				astFactory.addASTChild(currentAST, returnAST);
				if ( inputState.guessing==0 ) {
					xpointer_AST = (CommonAST)currentAST.root;
					// Puts the flat chain under a node of type 73 (NAMECHILDSEQ in _tokenNames).
					// For "doc/2/3" the result is that node with children doc, /, 2, /, 3. The
					// three lines after this one point currentAST at the last of those children.
					xpointer_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(73,"`8")).add(xpointer_AST));
					currentAST.root = xpointer_AST;
					currentAST.child = xpointer_AST!=null &&xpointer_AST.getFirstChild()!=null ?
						xpointer_AST.getFirstChild() : xpointer_AST;
					currentAST.advanceChildToEnd();
				}
				xpointer_AST = (CommonAST)currentAST.root;
			}
			else if (((LA(1)==63) && (LA(2)==1||LA(2)==53) && (LA(3)==1||LA(3)==63))) {
				// Reached for a lone NCNAME, such as doc followed by EOF, or for a prefixed name
				// such as a:b after the trial above failed. parseBareName itself then requires
				// that nothing but EOF or CHILDOP comes next.
				parseBareName();
				astFactory.addASTChild(currentAST, returnAST);
				xpointer_AST = (CommonAST)currentAST.root;
			}
			else {
				// No form fits, for example when the input is an NCNAME followed by LPAREN. The
				// exception carries the offending token and the filename for the message.
				throw new NoViableAltException(LT(1), getFilename());
			}
			break;
		}
		}
		returnAST = xpointer_AST;
	}
	
	/**
	 * Matches an NCNAME and an optional colon suffix, and returns the tokens as siblings. Because
	 * parseRestSuffix can call this method again, a name like a:b:c becomes the chain a, :, b, :,
	 * c.
	 */
	public final void parseBareName() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST name_AST = null;
		
		CommonAST tmp1_AST = null;
		tmp1_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp1_AST);
		match(63);
		{
		// Token 53 is COLON, which starts a suffix. Tokens 1 (EOF) and 33 (CHILDOP) end the name
		// with nothing more to read. Any other next token throws here.
		switch ( LA(1)) {
		case 53:
		{
			parseRestSuffix();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 1:
		case 33:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		name_AST = (CommonAST)currentAST.root;
		returnAST = name_AST;
	}
	
	/**
	 * Parses a bare name followed by one or more pairs of CHILDOP and INTEGER (65). All tokens are
	 * appended as siblings after the name's own nodes.
	 */
	public final void parseNameChildSeq() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST namechildseq_AST = null;
		
		parseBareName();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// _cnt6 counts the CHILDOP INTEGER pairs. The loop stops at the first token that is not
		// CHILDOP. A CHILDOP with no INTEGER after it fails inside match(65), not at the count
		// check.
		int _cnt6=0;
		_loop6:
		do {
			if ((LA(1)==33)) {
				CommonAST tmp2_AST = null;
				tmp2_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp2_AST);
				match(33);
				CommonAST tmp3_AST = null;
				tmp3_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp3_AST);
				match(65);
			}
			else {
				break _loop6;
			}
			
			_cnt6++;
		} while (true);
		// No pairs at all means the input was a plain name, which this rule does not accept, so it
		// throws.
		if ( _cnt6<1 ) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		namechildseq_AST = (CommonAST)currentAST.root;
		returnAST = namechildseq_AST;
	}
	
	/**
	 * Same loop as parseNameChildSeq but with no leading name. For "/1/4/2" it returns the
	 * six-token chain /, 1, /, 4, /, 2 with no wrapper node.
	 */
	public final void parseChildSeq() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST childseq_AST = null;
		
		{
		int _cnt9=0;
		_loop9:
		do {
			if ((LA(1)==33)) {
				CommonAST tmp4_AST = null;
				tmp4_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp4_AST);
				match(33);
				CommonAST tmp5_AST = null;
				tmp5_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp5_AST);
				match(65);
			}
			else {
				break _loop9;
			}
			
			_cnt9++;
		} while (true);
		// parseXPointer only enters this rule when LA(1) is CHILDOP, so from there the loop runs
		// at least once and this check does not fire.
		if ( _cnt9<1 ) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		childseq_AST = (CommonAST)currentAST.root;
		returnAST = childseq_AST;
	}
	
	/**
	 * Parses one pointer part, then keeps parsing parts while the next token is xpointer (70) or
	 * xmlns (71). For "xmlns(s=u) xpointer(...)" the chain holds the tokens of both parts in input
	 * order, with no node grouping each part.
	 */
	public final void parseFullPointer() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST fullxptr_AST = null;
		
		parseXPointerPart();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop13:
		do {
			if ((LA(1)==70||LA(1)==71)) {
				parseXPointerPart();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop13;
			}
			
		} while (true);
		}
		fullxptr_AST = (CommonAST)currentAST.root;
		returnAST = fullxptr_AST;
	}
	
	/**
	 * Matches a keyword, LPAREN, a body and RPAREN, and keeps all four as siblings. The keyword
	 * decides the body: an XPath expression for xpointer, or a prefix declaration for xmlns.
	 */
	public final void parseXPointerPart() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST xptrpart_AST = null;
		
		switch ( LA(1)) {
		case 70:
		{
			CommonAST tmp6_AST = null;
			tmp6_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp6_AST);
			match(70);
			CommonAST tmp7_AST = null;
			tmp7_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp7_AST);
			match(34);
			// The body arrives as one XPATHEXPR node from parseXPathExpr, so this part yields four
			// siblings: xpointer, (, the XPATHEXPR node, ).
			parseXPathExpr();
			astFactory.addASTChild(currentAST, returnAST);
			CommonAST tmp8_AST = null;
			tmp8_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp8_AST);
			match(35);
			xptrpart_AST = (CommonAST)currentAST.root;
			break;
		}
		case 71:
		{
			CommonAST tmp9_AST = null;
			tmp9_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp9_AST);
			match(71);
			CommonAST tmp10_AST = null;
			tmp10_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp10_AST);
			match(34);
			// The xmlns body adds three siblings (name, EQ, URI), so this part yields xmlns, (,
			// name, =, URI, ).
			parseNamespaceDecl();
			astFactory.addASTChild(currentAST, returnAST);
			CommonAST tmp11_AST = null;
			tmp11_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp11_AST);
			match(35);
			xptrpart_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = xptrpart_AST;
	}
	
	/**
	 * Parses a full expression and then, when not guessing, replaces its tree with one node of
	 * type 74 (XPATHEXPR in _tokenNames). That node's text comes from XPathUtil.toTokenString
	 * applied to the parsed tree.
	 */
	public final void parseXPathExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST xpathexpr_AST = null;
		CommonAST e_AST = null;
		
		parseExpr();
		// e_AST holds the head of the expression chain. It is captured right after parseExpr,
		// before returnAST is overwritten, because the text conversion below needs it.
		e_AST = (CommonAST)returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			xpathexpr_AST = (CommonAST)currentAST.root;
			// The ASTArray has room for only the new node, so the parsed expression's own nodes
			// are not attached as its children. Only the text built from them remains in the
			// result. During a trial parse this block is skipped and the raw chain is returned
			// instead.
			xpathexpr_AST = (CommonAST)astFactory.make( (new ASTArray(1)).add((CommonAST)astFactory.create(74,XPathUtil.toTokenString(e_AST))));
			currentAST.root = xpathexpr_AST;
			currentAST.child = xpathexpr_AST!=null &&xpathexpr_AST.getFirstChild()!=null ?
				xpathexpr_AST.getFirstChild() : xpathexpr_AST;
			currentAST.advanceChildToEnd();
		}
		xpathexpr_AST = (CommonAST)currentAST.root;
		returnAST = xpathexpr_AST;
	}
	
	/**
	 * Matches a prefix NCNAME, then EQ (40), then a URI token (72), and returns the three as
	 * siblings. For xmlns(s=http...) the chain is s, =, URI.
	 */
	public final void parseNamespaceDecl() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST xptrnsdecl_AST = null;
		
		CommonAST tmp12_AST = null;
		tmp12_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp12_AST);
		match(63);
		CommonAST tmp13_AST = null;
		tmp13_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp13_AST);
		match(40);
		// Guarded so that a trial parse would not change the lexer's state. This line sits between
		// match(40) and the first look at the following token, so the lexer is told to expect a
		// URI before it produces that token.
		if ( inputState.guessing==0 ) {
			// let the lexer read the namespace URI that follows
			xpathLexer.expectUri();
		}
		CommonAST tmp14_AST = null;
		tmp14_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp14_AST);
		// The URI token type (72) is only matched here, right after the expectUri call.
		match(72);
		xptrnsdecl_AST = (CommonAST)currentAST.root;
		returnAST = xptrnsdecl_AST;
	}
	
	/**
	 * Matches COLON and then an optional name, which recurses through parseBareName. For "a:"
	 * followed by EOF, the suffix is just the colon. EOF and CHILDOP are the only tokens allowed
	 * to end it.
	 */
	public final void parseRestSuffix() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST rest_AST = null;
		
		CommonAST tmp15_AST = null;
		tmp15_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp15_AST);
		match(53);
		{
		switch ( LA(1)) {
		case 63:
		{
			parseBareName();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 1:
		case 33:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		rest_AST = (CommonAST)currentAST.root;
		returnAST = rest_AST;
	}
	
	/**
	 * Top of the expression grammar. The binding order runs from loosest to tightest: or, and, =
	 * and !=, the four relational operators, + and -, then *, div and mod, then unary minus and
	 * the | union. Each level calls the next tighter one for its operands.
	 */
	public final void parseExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST expr_AST = null;
		
		parseOrExpr();
		astFactory.addASTChild(currentAST, returnAST);
		expr_AST = (CommonAST)currentAST.root;
		returnAST = expr_AST;
	}
	
	/**
	 * Parses an expression that must be followed by SEMICOLON (55). The semicolon node stays as
	 * the last sibling of the chain.
	 */
	public final void parseExprSuffix() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST query_AST = null;
		
		parseExpr();
		astFactory.addASTChild(currentAST, returnAST);
		CommonAST tmp16_AST = null;
		tmp16_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp16_AST);
		match(55);
		query_AST = (CommonAST)currentAST.root;
		returnAST = query_AST;
	}
	
	/**
	 * Parses an and-level operand, then one more operand for each "or" (21) that follows. Each
	 * pass appends the operator and its right operand, so "a or b or c" becomes the flat chain a,
	 * or, b, or, c.
	 */
	public final void parseOrExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST orExpr_AST = null;
		
		parseAndExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop27:
		do {
			if ((LA(1)==21)) {
				parseOrOperand();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop27;
			}
			
		} while (true);
		}
		orExpr_AST = (CommonAST)currentAST.root;
		returnAST = orExpr_AST;
	}
	
	/**
	 * Same loop as parseOrExpr, one level tighter: "and" (20) joins equality-level operands into
	 * one left-to-right chain.
	 */
	public final void parseAndExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST andExpr_AST = null;
		
		parseEqualityExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop30:
		do {
			if ((LA(1)==20)) {
				parseAndOperand();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop30;
			}
			
		} while (true);
		}
		andExpr_AST = (CommonAST)currentAST.root;
		returnAST = andExpr_AST;
	}
	
	/**
	 * Helper for parseOrExpr. It matches "or" and the and-level operand after it, and returns the
	 * two as siblings so the caller can append them in one step.
	 */
	public final void parseOrOperand() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST orSign_AST = null;
		
		CommonAST tmp17_AST = null;
		tmp17_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp17_AST);
		match(21);
		parseAndExpr();
		astFactory.addASTChild(currentAST, returnAST);
		orSign_AST = (CommonAST)currentAST.root;
		returnAST = orSign_AST;
	}
	
	/**
	 * Joins relational-level operands with EQ (40) or NE (41). An input such as "a = b != c" gives
	 * a single chain, not a nested grouping.
	 */
	public final void parseEqualityExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST equalityExpr_AST = null;
		
		parseRelationalExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop36:
		do {
			if ((LA(1)==40||LA(1)==41)) {
				parseEqualitySign();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop36;
			}
			
		} while (true);
		}
		equalityExpr_AST = (CommonAST)currentAST.root;
		returnAST = equalityExpr_AST;
	}
	
	/**
	 * Helper for parseAndExpr. It returns "and" followed by the equality-level operand that comes
	 * after it.
	 */
	public final void parseAndOperand() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST andSign_AST = null;
		
		CommonAST tmp18_AST = null;
		tmp18_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp18_AST);
		match(20);
		parseEqualityExpr();
		astFactory.addASTChild(currentAST, returnAST);
		andSign_AST = (CommonAST)currentAST.root;
		returnAST = andSign_AST;
	}
	
	/**
	 * Joins additive-level operands with the relational operators. The loop keeps going while the
	 * next token is one of LE, LT, GE or GT.
	 */
	public final void parseRelationalExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST relationalExpr_AST = null;
		
		parseAdditiveExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop40:
		do {
			// The range 42 to 45 covers exactly LE, LT, GE and GT in _tokenNames. A token type
			// numbered inside that range would be treated as a relational operator too.
			if (((LA(1) >= 42 && LA(1) <= 45))) {
				parseRelationalSign();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop40;
			}
			
		} while (true);
		}
		relationalExpr_AST = (CommonAST)currentAST.root;
		returnAST = relationalExpr_AST;
	}
	
	/**
	 * Matches EQ or NE and then one relational-level operand. Any other token throws, although
	 * parseEqualityExpr only calls this method after checking for 40 or 41.
	 */
	public final void parseEqualitySign() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST equalitySign_AST = null;
		
		switch ( LA(1)) {
		case 40:
		{
			CommonAST tmp19_AST = null;
			tmp19_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp19_AST);
			match(40);
			parseRelationalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			equalitySign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 41:
		{
			CommonAST tmp20_AST = null;
			tmp20_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp20_AST);
			match(41);
			parseRelationalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			equalitySign_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = equalitySign_AST;
	}
	
	/**
	 * Joins multiplicative-level operands with PLUS (39) or DASH (52).
	 */
	public final void parseAdditiveExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST additiveExpr_AST = null;
		
		parseMultiplicativeExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop52:
		do {
			// At this point DASH is subtraction. In "a - -b", the first DASH is taken here, and
			// the second starts a unary negation inside the right operand, reached through
			// parseAdditiveSign, parseMultiplicativeExpr and parseUnaryExpr.
			if ((LA(1)==39||LA(1)==52)) {
				parseAdditiveSign();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop52;
			}
			
		} while (true);
		}
		additiveExpr_AST = (CommonAST)currentAST.root;
		returnAST = additiveExpr_AST;
	}
	
	/**
	 * Matches one of the four relational operators and then one additive-level operand. The four
	 * cases differ only in which token they match.
	 */
	public final void parseRelationalSign() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST relationalSign_AST = null;
		
		switch ( LA(1)) {
		case 42:
		{
			CommonAST tmp21_AST = null;
			tmp21_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp21_AST);
			match(42);
			parseAdditiveExpr();
			astFactory.addASTChild(currentAST, returnAST);
			relationalSign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 43:
		{
			CommonAST tmp22_AST = null;
			tmp22_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp22_AST);
			match(43);
			parseAdditiveExpr();
			astFactory.addASTChild(currentAST, returnAST);
			relationalSign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 44:
		{
			CommonAST tmp23_AST = null;
			tmp23_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp23_AST);
			match(44);
			parseAdditiveExpr();
			astFactory.addASTChild(currentAST, returnAST);
			relationalSign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 45:
		{
			CommonAST tmp24_AST = null;
			tmp24_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp24_AST);
			match(45);
			parseAdditiveExpr();
			astFactory.addASTChild(currentAST, returnAST);
			relationalSign_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = relationalSign_AST;
	}
	
	/**
	 * Joins unary operands with STAR (46), div (23) or mod (22). Multiplication uses STAR, while
	 * name tests use the separate WILDCARD token (47).
	 */
	public final void parseMultiplicativeExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST multiplicativeExpr_AST = null;
		
		parseUnaryExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop46:
		do {
			if ((LA(1)==22||LA(1)==23||LA(1)==46)) {
				parseMultiplicativeSign();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop46;
			}
			
		} while (true);
		}
		multiplicativeExpr_AST = (CommonAST)currentAST.root;
		returnAST = multiplicativeExpr_AST;
	}
	
	/**
	 * Matches PLUS or DASH and then one multiplicative-level operand, and returns them as
	 * siblings.
	 */
	public final void parseAdditiveSign() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST additiveSign_AST = null;
		
		switch ( LA(1)) {
		case 39:
		{
			CommonAST tmp25_AST = null;
			tmp25_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp25_AST);
			match(39);
			parseMultiplicativeExpr();
			astFactory.addASTChild(currentAST, returnAST);
			additiveSign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 52:
		{
			CommonAST tmp26_AST = null;
			tmp26_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp26_AST);
			match(52);
			parseMultiplicativeExpr();
			astFactory.addASTChild(currentAST, returnAST);
			additiveSign_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = additiveSign_AST;
	}
	
	/**
	 * DASH (52) leads to a negated expression. Every other accepted token begins a path, filter or
	 * function call. Those tokens are the axis keywords, the node-type keywords, self,
	 * DESCENDANTOP, CHILDOP, LPAREN, WILDCARD, DOT, DOTDOT, AT, DOLLAR, NCNAME, LITERAL, INTEGER,
	 * point, range and range-to.
	 */
	public final void parseUnaryExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST unaryExpr_AST = null;
		
		switch ( LA(1)) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 24:
		case 31:
		case 33:
		case 34:
		case 47:
		case 48:
		case 49:
		case 50:
		case 56:
		case 63:
		case 64:
		case 65:
		case 67:
		case 68:
		case 69:
		{
			parseUnionExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (CommonAST)currentAST.root;
			break;
		}
		case 52:
		{
			parseNegatedExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = unaryExpr_AST;
	}
	
	/**
	 * Matches STAR, div or mod and then a unary operand. The right operand can therefore start
	 * with its own minus, as in "a * -b".
	 */
	public final void parseMultiplicativeSign() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST multiplicativeSign_AST = null;
		
		switch ( LA(1)) {
		case 46:
		{
			CommonAST tmp27_AST = null;
			tmp27_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp27_AST);
			match(46);
			parseUnaryExpr();
			astFactory.addASTChild(currentAST, returnAST);
			multiplicativeSign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 23:
		{
			CommonAST tmp28_AST = null;
			tmp28_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp28_AST);
			match(23);
			parseUnaryExpr();
			astFactory.addASTChild(currentAST, returnAST);
			multiplicativeSign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 22:
		{
			CommonAST tmp29_AST = null;
			tmp29_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp29_AST);
			match(22);
			parseUnaryExpr();
			astFactory.addASTChild(currentAST, returnAST);
			multiplicativeSign_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = multiplicativeSign_AST;
	}
	
	/**
	 * Joins path expressions with LINE (38), the | token. For "a | b" the chain is a, |, b.
	 */
	public final void parseUnionExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST unionExpr_AST = null;
		
		parsePathExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop59:
		do {
			if ((LA(1)==38)) {
				parseUnionOperand();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop59;
			}
			
		} while (true);
		}
		unionExpr_AST = (CommonAST)currentAST.root;
		returnAST = unionExpr_AST;
	}
	
	/**
	 * Matches one or more DASH tokens and then a union expression. When not guessing, it wraps the
	 * whole chain under a node of type 32 (MINUS). The DASH nodes are kept rather than counted, so
	 * "--x" gives MINUS with children -, -, followed by the nodes of x.
	 */
	public final void parseNegatedExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST invertedExpr_AST = null;
		
		{
		int _cnt49=0;
		_loop49:
		do {
			if ((LA(1)==52)) {
				CommonAST tmp30_AST = null;
				tmp30_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp30_AST);
				match(52);
			}
			else {
				break _loop49;
			}
			
			_cnt49++;
		} while (true);
		// parseUnaryExpr only calls this rule on DASH, so from there at least one DASH is matched
		// and this check does not fire.
		if ( _cnt49<1 ) {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		parseUnionExpr();
		astFactory.addASTChild(currentAST, returnAST);
		if ( inputState.guessing==0 ) {
			invertedExpr_AST = (CommonAST)currentAST.root;
			invertedExpr_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(32,"`1")).add(invertedExpr_AST));
			currentAST.root = invertedExpr_AST;
			currentAST.child = invertedExpr_AST!=null &&invertedExpr_AST.getFirstChild()!=null ?
				invertedExpr_AST.getFirstChild() : invertedExpr_AST;
			currentAST.advanceChildToEnd();
		}
		invertedExpr_AST = (CommonAST)currentAST.root;
		returnAST = invertedExpr_AST;
	}
	
	/**
	 * Chooses between a function path, a filter expression and a location path. The function case
	 * is tried first because an NCNAME can also start a location path (parseLocationPath accepts
	 * 63) and would otherwise be read as a name step.
	 */
	public final void parsePathExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST pathExpr_AST = null;
		boolean synPredMatched56 = false;
		// Runs the trial only when the input has NCNAME, then LPAREN, then a third token in
		// _tokenSet_0. The trial matches just those first two tokens, then rewinds. For "count(x)"
		// it succeeds; for a plain name step such as "para" it is never tried.
		if (((LA(1)==63) && (LA(2)==34) && (_tokenSet_0.member(LA(3))))) {
			int _m56 = mark();
			synPredMatched56 = true;
			inputState.guessing++;
			try {
				{
				match(63);
				match(34);
				}
			}
			catch (RecognitionException pe) {
				synPredMatched56 = false;
			}
			rewind(_m56);
			inputState.guessing--;
		}
		if ( synPredMatched56 ) {
			parseFunctionPath();
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				pathExpr_AST = (CommonAST)currentAST.root;
				// Puts the function path under a node of type 30 (CLASSNAME in _tokenNames). The
				// function name, parentheses, arguments and any trailing path become its children.
				pathExpr_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(30,"`2")).add(pathExpr_AST));
				currentAST.root = pathExpr_AST;
				currentAST.child = pathExpr_AST!=null &&pathExpr_AST.getFirstChild()!=null ?
					pathExpr_AST.getFirstChild() : pathExpr_AST;
				currentAST.advanceChildToEnd();
			}
			pathExpr_AST = (CommonAST)currentAST.root;
		}
		else if ((_tokenSet_1.member(LA(1)))) {
			// Taken when the first token is in _tokenSet_1. The primary forms checked in
			// parsePrimaryExpr are DOLLAR, LPAREN, LITERAL and INTEGER.
			parseFilterExpr();
			astFactory.addASTChild(currentAST, returnAST);
			pathExpr_AST = (CommonAST)currentAST.root;
		}
		else if ((_tokenSet_2.member(LA(1))) && (_tokenSet_3.member(LA(2))) && (_tokenSet_4.member(LA(3)))) {
			// Last choice. It needs all three lookahead tokens to fall in their sets; if any does
			// not, the input fits no path form and the throw below runs.
			parseLocationPath();
			astFactory.addASTChild(currentAST, returnAST);
			pathExpr_AST = (CommonAST)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = pathExpr_AST;
	}
	
	/**
	 * Helper for parseUnionExpr. It returns the | node followed by the next path expression.
	 */
	public final void parseUnionOperand() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST unionSign_AST = null;
		
		CommonAST tmp31_AST = null;
		tmp31_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp31_AST);
		match(38);
		parsePathExpr();
		astFactory.addASTChild(currentAST, returnAST);
		unionSign_AST = (CommonAST)currentAST.root;
		returnAST = unionSign_AST;
	}
	
	/**
	 * Parses a function call with its predicates, then an optional trailing relative path
	 * introduced by CHILDOP or DESCENDANTOP, as in f()/a or f()//a.
	 */
	public final void parseFunctionPath() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST fun_AST = null;
		
		parseFunctionStep();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// The tokens in the second group may legally follow the path, such as operators, RPAREN,
		// RBRACK, COMMA and SEMICOLON. When one of them comes next, no trailing path is read. Any
		// other token, including EOF, throws.
		switch ( LA(1)) {
		case 33:
		case 31:
		{
			parseFilterSign();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 20:
		case 21:
		case 22:
		case 23:
		case 35:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 51:
		case 52:
		case 55:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		fun_AST = (CommonAST)currentAST.root;
		returnAST = fun_AST;
	}
	
	/**
	 * Parses a primary expression with its predicates and an optional trailing relative path. For
	 * "$v[1]/a" the chain is $, v, [, 1, ], /, a.
	 */
	public final void parseFilterExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST filter_AST = null;
		
		parseFilterPrimary();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// The tokens here follow the same rule as in parseFunctionPath: CHILDOP or DESCENDANTOP
		// continues the path, a listed follow token ends it, and anything else throws.
		switch ( LA(1)) {
		case 33:
		case 31:
		{
			parseFilterSign();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 20:
		case 21:
		case 22:
		case 23:
		case 35:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 51:
		case 52:
		case 55:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		filter_AST = (CommonAST)currentAST.root;
		returnAST = filter_AST;
	}
	
	/**
	 * Chooses a relative path when the first token can start a step. It chooses an absolute path
	 * when the first token is CHILDOP or DESCENDANTOP.
	 */
	public final void parseLocationPath() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST locationPath_AST = null;
		
		switch ( LA(1)) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 24:
		case 47:
		case 48:
		case 49:
		case 50:
		case 63:
		case 67:
		case 68:
		case 69:
		{
			parseRelativeLocationPath();
			astFactory.addASTChild(currentAST, returnAST);
			locationPath_AST = (CommonAST)currentAST.root;
			break;
		}
		case 33:
		case 31:
		{
			parseAbsoluteLocationPath();
			astFactory.addASTChild(currentAST, returnAST);
			locationPath_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = locationPath_AST;
	}
	
	/**
	 * Parses a function call and then any number of bracketed predicates (LBRACK, 36) in input
	 * order. For "f(x)[1][2]" both predicates are appended after the closing parenthesis.
	 */
	public final void parseFunctionStep() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST func_AST = null;
		
		parseFunctionCallExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop68:
		do {
			if ((LA(1)==36)) {
				parsePredicate();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop68;
			}
			
		} while (true);
		}
		func_AST = (CommonAST)currentAST.root;
		returnAST = func_AST;
	}
	
	/**
	 * Matches CHILDOP or DESCENDANTOP and then a relative path. The two cases differ only in the
	 * separator token, which stays in the chain so later stages can tell / from //.
	 */
	public final void parseFilterSign() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST filterSign_AST = null;
		
		switch ( LA(1)) {
		case 33:
		{
			CommonAST tmp32_AST = null;
			tmp32_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp32_AST);
			match(33);
			parseRelativeLocationPath();
			astFactory.addASTChild(currentAST, returnAST);
			filterSign_AST = (CommonAST)currentAST.root;
			break;
		}
		case 31:
		{
			CommonAST tmp33_AST = null;
			tmp33_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp33_AST);
			match(31);
			parseRelativeLocationPath();
			astFactory.addASTChild(currentAST, returnAST);
			filterSign_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = filterSign_AST;
	}
	
	/**
	 * Parses a primary expression and then zero or more predicates, all as siblings.
	 */
	public final void parseFilterPrimary() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST filterExpr_AST = null;
		
		parsePrimaryExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop64:
		do {
			if ((LA(1)==36)) {
				parsePredicate();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop64;
			}
			
		} while (true);
		}
		filterExpr_AST = (CommonAST)currentAST.root;
		returnAST = filterExpr_AST;
	}
	
	/**
	 * Parses one step, then optionally a separator followed by another relative path. Because of
	 * this right recursion, "a/b/c" is read step by step, but the chain comes out flat: a, /, b,
	 * /, c.
	 */
	public final void parseRelativeLocationPath() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST relativeLocationPath_AST = null;
		
		parseStep();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// After a step, only a separator or one of the listed follow tokens may appear. For
		// example, in "a and b" the token "and" (20) ends the path. LBRACK is not in this list,
		// because predicates are consumed inside parseStep.
		switch ( LA(1)) {
		case 33:
		case 31:
		{
			parseChildOp();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 20:
		case 21:
		case 22:
		case 23:
		case 35:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 51:
		case 52:
		case 55:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		relativeLocationPath_AST = (CommonAST)currentAST.root;
		returnAST = relativeLocationPath_AST;
	}
	
	/**
	 * Matches NCNAME and LPAREN, an optional argument list, and RPAREN, keeping the name and both
	 * parentheses as siblings around the arguments.
	 */
	public final void parseFunctionCallExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST functionCall_AST = null;
		
		CommonAST tmp34_AST = null;
		tmp34_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp34_AST);
		match(63);
		CommonAST tmp35_AST = null;
		tmp35_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp35_AST);
		match(34);
		{
		// The argument list is parsed when the next token can start an expression, including DASH
		// for a negative argument. RPAREN (35) means a call with no arguments, such as f().
		switch ( LA(1)) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 24:
		case 31:
		case 33:
		case 34:
		case 47:
		case 48:
		case 49:
		case 50:
		case 52:
		case 56:
		case 63:
		case 64:
		case 65:
		case 67:
		case 68:
		case 69:
		{
			parseArgumentList();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 35:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		CommonAST tmp36_AST = null;
		tmp36_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp36_AST);
		match(35);
		functionCall_AST = (CommonAST)currentAST.root;
		returnAST = functionCall_AST;
	}
	
	/**
	 * Matches LBRACK, a full expression and RBRACK. The bracket nodes stay as siblings on either
	 * side of the expression.
	 */
	public final void parsePredicate() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST predicate_AST = null;
		
		CommonAST tmp37_AST = null;
		tmp37_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp37_AST);
		match(36);
		parsePredicateExpr();
		astFactory.addASTChild(currentAST, returnAST);
		CommonAST tmp38_AST = null;
		tmp38_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp38_AST);
		match(37);
		predicate_AST = (CommonAST)currentAST.root;
		returnAST = predicate_AST;
	}
	
	/**
	 * Covers four primaries: a variable after DOLLAR (56), a parenthesised expression, a LITERAL
	 * (64) and a number starting with INTEGER (65).
	 */
	public final void parsePrimaryExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST primaryExpr_AST = null;
		
		switch ( LA(1)) {
		case 56:
		{
			parseVariableReference();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (CommonAST)currentAST.root;
			break;
		}
		case 34:
		{
			CommonAST tmp39_AST = null;
			tmp39_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp39_AST);
			// Inside parentheses the grammar starts again from parseExpr, so any operator
			// precedence can be nested here.
			match(34);
			parseExpr();
			astFactory.addASTChild(currentAST, returnAST);
			CommonAST tmp40_AST = null;
			tmp40_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp40_AST);
			match(35);
			primaryExpr_AST = (CommonAST)currentAST.root;
			break;
		}
		case 64:
		{
			CommonAST tmp41_AST = null;
			tmp41_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp41_AST);
			match(64);
			primaryExpr_AST = (CommonAST)currentAST.root;
			break;
		}
		case 65:
		{
			parseNumber();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = primaryExpr_AST;
	}
	
	/**
	 * Matches DOLLAR and then a possibly prefixed name. For "$ns:v" the chain is $, ns, :, v.
	 */
	public final void parseVariableReference() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST variableReference_AST = null;
		
		CommonAST tmp42_AST = null;
		tmp42_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp42_AST);
		match(56);
		parseQName();
		astFactory.addASTChild(currentAST, returnAST);
		variableReference_AST = (CommonAST)currentAST.root;
		returnAST = variableReference_AST;
	}
	
	/**
	 * Matches INTEGER, then optionally DOT and an optional second INTEGER. Then, when not
	 * guessing, it wraps the tokens under a node of type 29 (NUMBER). A number must start with
	 * INTEGER here; a leading DOT is parsed as a step by parseStep instead.
	 */
	public final void parseNumber() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST number_AST = null;
		
		CommonAST tmp43_AST = null;
		tmp43_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp43_AST);
		match(65);
		{
		// DOT (48) starts a fraction. The listed tokens end the number right after its integer
		// part. Any other token throws.
		switch ( LA(1)) {
		case 48:
		{
			CommonAST tmp44_AST = null;
			tmp44_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp44_AST);
			match(48);
			{
			// After the DOT, an INTEGER completes the fraction. The listed tokens let a trailing
			// dot stand alone, as in "3.".
			switch ( LA(1)) {
			case 65:
			{
				CommonAST tmp45_AST = null;
				tmp45_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp45_AST);
				match(65);
				break;
			}
			case 20:
			case 21:
			case 22:
			case 23:
			case 31:
			case 33:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 51:
			case 52:
			case 55:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case 20:
		case 21:
		case 22:
		case 23:
		case 31:
		case 33:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 51:
		case 52:
		case 55:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		if ( inputState.guessing==0 ) {
			number_AST = (CommonAST)currentAST.root;
			// For "3.14" the result is a NUMBER node with children 3, ., 14. For "3" it has the
			// single child 3.
			number_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(29,"`7")).add(number_AST));
			currentAST.root = number_AST;
			currentAST.child = number_AST!=null &&number_AST.getFirstChild()!=null ?
				number_AST.getFirstChild() : number_AST;
			currentAST.advanceChildToEnd();
		}
		number_AST = (CommonAST)currentAST.root;
		returnAST = number_AST;
	}
	
	/**
	 * Matches a leading DESCENDANTOP or CHILDOP and an optional relative path, and wraps them in a
	 * node whose type records which separator was used.
	 */
	public final void parseAbsoluteLocationPath() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST absoluteLocationPath_AST = null;
		
		switch ( LA(1)) {
		case 31:
		{
			CommonAST tmp46_AST = null;
			tmp46_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp46_AST);
			match(31);
			{
			// A step-starting token means a relative path follows the //. A listed follow token
			// leaves the // on its own. Any other token throws.
			switch ( LA(1)) {
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 24:
			case 47:
			case 48:
			case 49:
			case 50:
			case 63:
			case 67:
			case 68:
			case 69:
			{
				parseRelativeLocationPath();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 20:
			case 21:
			case 22:
			case 23:
			case 35:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 51:
			case 52:
			case 55:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				absoluteLocationPath_AST = (CommonAST)currentAST.root;
				// DESCENDANTOP paths are wrapped under type 27 (ABSDESC). For "//a" the children
				// are // and a.
				absoluteLocationPath_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(27,"`3")).add(absoluteLocationPath_AST));
				currentAST.root = absoluteLocationPath_AST;
				currentAST.child = absoluteLocationPath_AST!=null &&absoluteLocationPath_AST.getFirstChild()!=null ?
					absoluteLocationPath_AST.getFirstChild() : absoluteLocationPath_AST;
				currentAST.advanceChildToEnd();
			}
			absoluteLocationPath_AST = (CommonAST)currentAST.root;
			break;
		}
		case 33:
		{
			CommonAST tmp47_AST = null;
			tmp47_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp47_AST);
			match(33);
			{
			// Same choice as in the DESCENDANTOP branch, applied after a leading CHILDOP, so "/"
			// can stand alone before a follow token.
			switch ( LA(1)) {
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 24:
			case 47:
			case 48:
			case 49:
			case 50:
			case 63:
			case 67:
			case 68:
			case 69:
			{
				parseRelativeLocationPath();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 20:
			case 21:
			case 22:
			case 23:
			case 35:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 51:
			case 52:
			case 55:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			if ( inputState.guessing==0 ) {
				absoluteLocationPath_AST = (CommonAST)currentAST.root;
				// CHILDOP paths are wrapped under type 28 (ABSCHILD). For "/a/b" the children are
				// /, a, /, b.
				absoluteLocationPath_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(28,"`4")).add(absoluteLocationPath_AST));
				currentAST.root = absoluteLocationPath_AST;
				currentAST.child = absoluteLocationPath_AST!=null &&absoluteLocationPath_AST.getFirstChild()!=null ?
					absoluteLocationPath_AST.getFirstChild() : absoluteLocationPath_AST;
				currentAST.advanceChildToEnd();
			}
			absoluteLocationPath_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = absoluteLocationPath_AST;
	}
	
	/**
	 * A full step is an optional axis, a node test and any predicates. Alternatively, a step is
	 * just DOT (48) or DOTDOT (49).
	 */
	public final void parseStep() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST step_AST = null;
		
		switch ( LA(1)) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 24:
		case 47:
		case 50:
		case 63:
		case 67:
		case 68:
		case 69:
		{
			{
			// Axis keywords (4 to 15, 24) and AT (50) start an axis specifier. Node-test tokens go
			// straight to the node test with no axis, so "para" and "child::para" both reach
			// parseNodeTest.
			switch ( LA(1)) {
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 24:
			case 50:
			{
				parseAxisSpecifier();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 16:
			case 17:
			case 18:
			case 19:
			case 47:
			case 63:
			case 67:
			case 68:
			case 69:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			parseNodeTest();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop77:
			do {
				// Each LBRACK starts another predicate. For "a[1][@b]" two predicates are appended
				// after the name.
				if ((LA(1)==36)) {
					parsePredicate();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop77;
				}
				
			} while (true);
			}
			step_AST = (CommonAST)currentAST.root;
			break;
		}
		// DOT and DOTDOT steps accept no axis and no predicates. In "..[1]", the LBRACK reaches
		// the caller's follow-token check, which throws.
		case 48:
		{
			CommonAST tmp48_AST = null;
			tmp48_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp48_AST);
			match(48);
			step_AST = (CommonAST)currentAST.root;
			break;
		}
		case 49:
		{
			CommonAST tmp49_AST = null;
			tmp49_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp49_AST);
			match(49);
			step_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = step_AST;
	}
	
	/**
	 * Matches CHILDOP or DESCENDANTOP and then the next relative path. This is the continuation
	 * that parseRelativeLocationPath appends after a step.
	 */
	public final void parseChildOp() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST childOp_AST = null;
		
		switch ( LA(1)) {
		case 33:
		{
			CommonAST tmp50_AST = null;
			tmp50_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp50_AST);
			match(33);
			parseRelativeLocationPath();
			astFactory.addASTChild(currentAST, returnAST);
			childOp_AST = (CommonAST)currentAST.root;
			break;
		}
		case 31:
		{
			CommonAST tmp51_AST = null;
			tmp51_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp51_AST);
			match(31);
			parseRelativeLocationPath();
			astFactory.addASTChild(currentAST, returnAST);
			childOp_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = childOp_AST;
	}
	
	public final void parseAxisSpecifier() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST axisSpecifier_AST = null;
		
		switch ( LA(1)) {
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 24:
		{
			parseAxisName();
			astFactory.addASTChild(currentAST, returnAST);
			if ( inputState.guessing==0 ) {
				axisSpecifier_AST = (CommonAST)currentAST.root;
				// For "child::a" the AXIS node gets the children child and ::. The node test for a
				// is appended by parseStep after this wrapper, not inside it.
				axisSpecifier_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(25,"`5")).add(axisSpecifier_AST));
				currentAST.root = axisSpecifier_AST;
				currentAST.child = axisSpecifier_AST!=null &&axisSpecifier_AST.getFirstChild()!=null ?
					axisSpecifier_AST.getFirstChild() : axisSpecifier_AST;
				currentAST.advanceChildToEnd();
			}
			axisSpecifier_AST = (CommonAST)currentAST.root;
			break;
		}
		case 50:
		{
			CommonAST tmp52_AST = null;
			tmp52_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp52_AST);
			match(50);
			if ( inputState.guessing==0 ) {
				axisSpecifier_AST = (CommonAST)currentAST.root;
				axisSpecifier_AST = (CommonAST)astFactory.make( (new ASTArray(2)).add((CommonAST)astFactory.create(26,"`6")).add(axisSpecifier_AST));
				currentAST.root = axisSpecifier_AST;
				currentAST.child = axisSpecifier_AST!=null &&axisSpecifier_AST.getFirstChild()!=null ?
					axisSpecifier_AST.getFirstChild() : axisSpecifier_AST;
				currentAST.advanceChildToEnd();
			}
			axisSpecifier_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = axisSpecifier_AST;
	}
	
	/**
	 * Chooses among a name test (NCNAME or WILDCARD), a node-type test, and processing-instruction
	 * with parentheses.
	 */
	public final void parseNodeTest() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST nodeTest_AST = null;
		
		switch ( LA(1)) {
		case 63:
		case 47:
		{
			parseNameTest();
			astFactory.addASTChild(currentAST, returnAST);
			nodeTest_AST = (CommonAST)currentAST.root;
			break;
		}
		case 16:
		case 17:
		case 19:
		case 67:
		case 68:
		case 69:
		{
			parseNodeType();
			astFactory.addASTChild(currentAST, returnAST);
			nodeTest_AST = (CommonAST)currentAST.root;
			break;
		}
		// processing-instruction takes an optional LITERAL between its parentheses. Both
		// processing-instruction() and processing-instruction('x') are accepted, and any other
		// token inside throws.
		case 18:
		{
			CommonAST tmp53_AST = null;
			tmp53_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp53_AST);
			match(18);
			CommonAST tmp54_AST = null;
			tmp54_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp54_AST);
			match(34);
			{
			switch ( LA(1)) {
			case 64:
			{
				CommonAST tmp55_AST = null;
				tmp55_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp55_AST);
				match(64);
				break;
			}
			case 35:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			CommonAST tmp56_AST = null;
			tmp56_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp56_AST);
			match(35);
			nodeTest_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = nodeTest_AST;
	}
	
	/**
	 * Each of the thirteen axis keywords must be followed by COLONCOLON (54). Every case keeps
	 * both the keyword and the :: as siblings.
	 */
	public final void parseAxisName() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST axisName_AST = null;
		
		switch ( LA(1)) {
		case 4:
		{
			CommonAST tmp57_AST = null;
			tmp57_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp57_AST);
			match(4);
			CommonAST tmp58_AST = null;
			tmp58_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp58_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 5:
		{
			CommonAST tmp59_AST = null;
			tmp59_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp59_AST);
			match(5);
			CommonAST tmp60_AST = null;
			tmp60_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp60_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 6:
		{
			CommonAST tmp61_AST = null;
			tmp61_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp61_AST);
			match(6);
			CommonAST tmp62_AST = null;
			tmp62_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp62_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 7:
		{
			CommonAST tmp63_AST = null;
			tmp63_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp63_AST);
			match(7);
			CommonAST tmp64_AST = null;
			tmp64_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp64_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 8:
		{
			CommonAST tmp65_AST = null;
			tmp65_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp65_AST);
			match(8);
			CommonAST tmp66_AST = null;
			tmp66_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp66_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 9:
		{
			CommonAST tmp67_AST = null;
			tmp67_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp67_AST);
			match(9);
			CommonAST tmp68_AST = null;
			tmp68_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp68_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 10:
		{
			CommonAST tmp69_AST = null;
			tmp69_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp69_AST);
			match(10);
			CommonAST tmp70_AST = null;
			tmp70_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp70_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 11:
		{
			CommonAST tmp71_AST = null;
			tmp71_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp71_AST);
			match(11);
			CommonAST tmp72_AST = null;
			tmp72_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp72_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 12:
		{
			CommonAST tmp73_AST = null;
			tmp73_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp73_AST);
			match(12);
			CommonAST tmp74_AST = null;
			tmp74_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp74_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 13:
		{
			CommonAST tmp75_AST = null;
			tmp75_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp75_AST);
			match(13);
			CommonAST tmp76_AST = null;
			tmp76_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp76_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 14:
		{
			CommonAST tmp77_AST = null;
			tmp77_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp77_AST);
			match(14);
			CommonAST tmp78_AST = null;
			tmp78_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp78_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 15:
		{
			CommonAST tmp79_AST = null;
			tmp79_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp79_AST);
			match(15);
			CommonAST tmp80_AST = null;
			tmp80_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp80_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 24:
		{
			CommonAST tmp81_AST = null;
			tmp81_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp81_AST);
			match(24);
			CommonAST tmp82_AST = null;
			tmp82_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp82_AST);
			match(54);
			axisName_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = axisName_AST;
	}
	
	/**
	 * WILDCARD matches any name on its own. An NCNAME goes through parseQName, so prefixed forms
	 * such as svg:rect and svg:* are also accepted.
	 */
	public final void parseNameTest() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST nameTest_AST = null;
		
		switch ( LA(1)) {
		case 47:
		{
			CommonAST tmp83_AST = null;
			tmp83_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp83_AST);
			match(47);
			nameTest_AST = (CommonAST)currentAST.root;
			break;
		}
		case 63:
		{
			parseQName();
			astFactory.addASTChild(currentAST, returnAST);
			nameTest_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = nameTest_AST;
	}
	
	/**
	 * text, comment, point and range take empty parentheses and are handled by parseTypeSpec. node
	 * also takes empty parentheses. range-to takes an expression.
	 */
	public final void parseNodeType() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST nodeType_AST = null;
		
		switch ( LA(1)) {
		case 16:
		case 17:
		case 67:
		case 68:
		{
			parseTypeSpec();
			astFactory.addASTChild(currentAST, returnAST);
			nodeType_AST = (CommonAST)currentAST.root;
			break;
		}
		case 19:
		{
			CommonAST tmp84_AST = null;
			tmp84_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp84_AST);
			match(19);
			CommonAST tmp85_AST = null;
			tmp85_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp85_AST);
			match(34);
			CommonAST tmp86_AST = null;
			tmp86_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp86_AST);
			match(35);
			nodeType_AST = (CommonAST)currentAST.root;
			break;
		}
		case 69:
		{
			CommonAST tmp87_AST = null;
			tmp87_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp87_AST);
			// range-to is the only node type with an argument. Its body is a full expression
			// parsed from parseExpr, and that expression's chain sits between the parentheses.
			match(69);
			CommonAST tmp88_AST = null;
			tmp88_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp88_AST);
			match(34);
			parseExpr();
			astFactory.addASTChild(currentAST, returnAST);
			CommonAST tmp89_AST = null;
			tmp89_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp89_AST);
			match(35);
			nodeType_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = nodeType_AST;
	}
	
	/**
	 * Predicate contents are a plain expression. Its chain is returned without any wrapper node.
	 */
	public final void parsePredicateExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST predicateExpr_AST = null;
		
		parseExpr();
		astFactory.addASTChild(currentAST, returnAST);
		predicateExpr_AST = (CommonAST)currentAST.root;
		returnAST = predicateExpr_AST;
	}
	
	/**
	 * Parses one expression and then one more after each COMMA (51). The commas stay in the chain,
	 * so "f(a, b)" has the arguments a, ",", b.
	 */
	public final void parseArgumentList() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST exprList_AST = null;
		
		parseExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop72:
		do {
			if ((LA(1)==51)) {
				CommonAST tmp90_AST = null;
				tmp90_AST = (CommonAST)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp90_AST);
				match(51);
				parseExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop72;
			}
			
		} while (true);
		}
		exprList_AST = (CommonAST)currentAST.root;
		returnAST = exprList_AST;
	}
	
	/**
	 * Matches an NCNAME and an optional colon part. The listed tokens end a name that has no
	 * prefix.
	 */
	public final void parseQName() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST qName_AST = null;
		
		CommonAST tmp91_AST = null;
		tmp91_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp91_AST);
		match(63);
		{
		switch ( LA(1)) {
		case 53:
		{
			parseRestName();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 20:
		case 21:
		case 22:
		case 23:
		case 31:
		case 33:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 51:
		case 52:
		case 55:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		qName_AST = (CommonAST)currentAST.root;
		returnAST = qName_AST;
	}
	
	/**
	 * Matches COLON and then the local part after it.
	 */
	public final void parseRestName() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST restName_AST = null;
		
		CommonAST tmp92_AST = null;
		tmp92_AST = (CommonAST)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp92_AST);
		match(53);
		parseRestOfName();
		astFactory.addASTChild(currentAST, returnAST);
		restName_AST = (CommonAST)currentAST.root;
		returnAST = restName_AST;
	}
	
	/**
	 * The local part after a prefix is an NCNAME or WILDCARD. Any other token after the colon
	 * throws.
	 */
	public final void parseRestOfName() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST restrestName_AST = null;
		
		switch ( LA(1)) {
		case 63:
		{
			CommonAST tmp93_AST = null;
			tmp93_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp93_AST);
			match(63);
			restrestName_AST = (CommonAST)currentAST.root;
			break;
		}
		case 47:
		{
			CommonAST tmp94_AST = null;
			tmp94_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp94_AST);
			match(47);
			restrestName_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = restrestName_AST;
	}
	
	/**
	 * Matches comment, text, point or range followed by an LPAREN and RPAREN with nothing between
	 * them.
	 */
	public final void parseTypeSpec() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		CommonAST typeSpec_AST = null;
		
		switch ( LA(1)) {
		case 17:
		{
			CommonAST tmp95_AST = null;
			tmp95_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp95_AST);
			match(17);
			CommonAST tmp96_AST = null;
			tmp96_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp96_AST);
			match(34);
			CommonAST tmp97_AST = null;
			tmp97_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp97_AST);
			match(35);
			typeSpec_AST = (CommonAST)currentAST.root;
			break;
		}
		case 16:
		{
			CommonAST tmp98_AST = null;
			tmp98_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp98_AST);
			match(16);
			CommonAST tmp99_AST = null;
			tmp99_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp99_AST);
			match(34);
			CommonAST tmp100_AST = null;
			tmp100_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp100_AST);
			match(35);
			typeSpec_AST = (CommonAST)currentAST.root;
			break;
		}
		case 67:
		{
			CommonAST tmp101_AST = null;
			tmp101_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp101_AST);
			match(67);
			CommonAST tmp102_AST = null;
			tmp102_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp102_AST);
			match(34);
			CommonAST tmp103_AST = null;
			tmp103_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp103_AST);
			match(35);
			typeSpec_AST = (CommonAST)currentAST.root;
			break;
		}
		case 68:
		{
			CommonAST tmp104_AST = null;
			tmp104_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp104_AST);
			match(68);
			CommonAST tmp105_AST = null;
			tmp105_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp105_AST);
			match(34);
			CommonAST tmp106_AST = null;
			tmp106_AST = (CommonAST)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp106_AST);
			match(35);
			typeSpec_AST = (CommonAST)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = typeSpec_AST;
	}
	
	
	/**
	 * Indexed by token type and used by the parser to name tokens in error messages. For example,
	 * entry 33 is CHILDOP and entry 74 is XPATHEXPR. Quoted entries are keywords. The types that
	 * the wrappers create, such as 73 and 74, must match their positions in this array.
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
	
	/**
	 * Leaves the type-to-class map null, so the factory has no per-type node classes. The
	 * constructor calls this before creating astFactory, which uses the map.
	 */
	public void initTokenTypeMap() {
		tokenTypeToASTClassMap=null;
	}
	
	/**
	 * Each array is the backing data for an ANTLR BitSet. member(t) tests bit t, and array word
	 * t/64 holds token types 64×word up to 64×word+63. parsePathExpr uses these sets to choose
	 * between alternatives.
	 */
	private static final long _tokenSet_0_data_[] = { -9144699718569295888L, 59L, 0L, 0L };
	public static final BitSet _tokenSet_0 = new BitSet(_tokenSet_0_data_);
	private static final long _tokenSet_1_data_[] = { 72057611217797120L, 3L, 0L, 0L };
	public static final BitSet _tokenSet_1 = new BitSet(_tokenSet_1_data_);
	private static final long _tokenSet_2_data_[] = { -9221260963774201872L, 56L, 0L, 0L };
	public static final BitSet _tokenSet_2 = new BitSet(_tokenSet_2_data_);
	private static final long _tokenSet_3_data_[] = { -9151314449225744400L, 56L, 0L, 0L };
	public static final BitSet _tokenSet_3 = new BitSet(_tokenSet_3_data_);
	private static final long _tokenSet_4_data_[] = { -9079256855187816462L, 251L, 0L, 0L };
	public static final BitSet _tokenSet_4 = new BitSet(_tokenSet_4_data_);
	
	}
