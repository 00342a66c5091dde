package minetra;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

import com.minetra.error.MinetraException;

/**
 * Parser for (X)Query expressions, building trees of QueryAstNode. Token types are used as raw
 * numbers; their names are listed in tokenNames.
 */
public class XPathParser extends LLkParser {

	/**
	 * '%' cannot occur in an XML name, so these names cannot be spelled as names in a query.
	 */
	public static final QName3 contextItemName = new QName3("", "", "%$");
	public static final QName3 sizeName = new QName3("", "", "%size");
		
	/**
	 * One scope per parser instance, shared by every rule that declares variables.
	 */
	private final VariableScope variables = new VariableScope();

	public final void elementContent() throws RecognitionException, TokenStreamException {
		// Each rule clears returnAST on entry and hands its tree to the caller through it. Callers
		// must read returnAST right after the call, before invoking another rule.
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode elementContent_AST = null;

		// Exactly one construct is chosen from a single token of lookahead. Any other token raises
		// NoViableAltException.
		switch (LA(1)) {
		case 147: { // START_TAG_OPEN
			directElementConstructor();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 154: { // ELEMENT_CONTENT
			QueryAstNode tmp266_AST = null;
			tmp266_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp266_AST);
			match(154);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 162: { // CDATA_START
			cdataSection();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 165: { // XML_COMMENT_START
			directCommentConstructor();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 168: { // PI_START
			directPIConstructor();
			astFactory.addASTChild(currentAST, returnAST);
			elementContent_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = elementContent_AST;
	}

	public final void attributeValue() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode attributeValue_AST = null;

		switch (LA(1)) {
		case 157: { // OPEN_QUOTE
			// The opening and closing quote must be of the same kind: OPEN_QUOTE with CLOSE_QUOTE,
			// OPEN_APOS with CLOSE_APOS. The quote tokens themselves add no node.
			match(157);
			attributeValueContents();
			astFactory.addASTChild(currentAST, returnAST);
			match(158);
			attributeValue_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 159: { // OPEN_APOS
			match(159);
			attributeValueContents();
			astFactory.addASTChild(currentAST, returnAST);
			match(160);
			attributeValue_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = attributeValue_AST;
	}

	public final void attributeValueContents() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode attributeValueContentList_AST = null;
		Token a1 = null;
		QueryAstNode a1_AST = null;
		QueryAstNode a2_AST = null;

		switch (LA(1)) {
		case 46: // LBRACE
		case 161: { // ATTRIBUTE_CONTENT
			{
				int _cnt196 = 0;
				for (;;) {
					switch (LA(1)) {
					case 46: {
						parenExpr();
						a2_AST = (QueryAstNode) returnAST;
						attributeValueContentList_AST = (QueryAstNode) currentAST.root;
						attributeValueContentList_AST = appendToSequence(attributeValueContentList_AST, a2_AST);
						// Each enclosed expression is followed by an empty ATTRIBUTE_CONTENT node.
						// For example, "{$a}x{$b}" builds a, "", x, b, "".
						attributeValueContentList_AST = appendToSequence(attributeValueContentList_AST, (QueryAstNode) astFactory.create(161, ""));
						currentAST.root = attributeValueContentList_AST;
						// The builder is re-pointed at the grown sequence and moved to its last
						// sibling, so the next piece is appended after it rather than nested.
						currentAST.child = attributeValueContentList_AST != null && attributeValueContentList_AST.firstChild() != null ? attributeValueContentList_AST
								.firstChild()
								: attributeValueContentList_AST;
						currentAST.advanceChildToEnd();
						break;
					}
					case 161: {
						a1 = LT(1);
						a1_AST = (QueryAstNode) astFactory.create(a1);
						match(161);
						attributeValueContentList_AST = (QueryAstNode) currentAST.root;
						attributeValueContentList_AST = appendToSequence(attributeValueContentList_AST, a1_AST);
						currentAST.root = attributeValueContentList_AST;
						currentAST.child = attributeValueContentList_AST != null && attributeValueContentList_AST.firstChild() != null ? attributeValueContentList_AST
								.firstChild()
								: attributeValueContentList_AST;
						currentAST.advanceChildToEnd();
						break;
					}
					default: {
						// At least one piece of content must be read. After that, the first token
						// that is neither LBRACE nor ATTRIBUTE_CONTENT ends the list, and the
						// return skips the assignment at the end of the rule.
						if (_cnt196 >= 1) {
							returnAST = attributeValueContentList_AST;
							return;
						}
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					_cnt196++;
				}
			}
		}
		// The loop above never finishes normally; it leaves only by return or throw, so the
		// missing break cannot fall into this branch.
		case 158: // CLOSE_QUOTE
		case 160: { // CLOSE_APOS
			// an empty attribute value becomes the empty sequence
			attributeValueContentList_AST = (QueryAstNode) currentAST.root;
			// Token type 4 is EMPTYSEQ in tokenNames, and its text is "()".
			attributeValueContentList_AST = (QueryAstNode) astFactory.make(new ASTArray(1).add((QueryAstNode) astFactory.create(4, "()")));
			currentAST.root = attributeValueContentList_AST;
			currentAST.child = attributeValueContentList_AST != null && attributeValueContentList_AST.firstChild() != null ? attributeValueContentList_AST
					.firstChild()
					: attributeValueContentList_AST;
			currentAST.advanceChildToEnd();
			attributeValueContentList_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = attributeValueContentList_AST;
	}

	public final void atomicType() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode atomicType_AST = null;
		QueryAstNode tmp272_AST = null;
		tmp272_AST = (QueryAstNode) astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp272_AST);
		match(28);
		atomicType_AST = (QueryAstNode) currentAST.root;

		// look up the type code of the named type
		atomicType_AST.qname = resolveQName(atomicType_AST.getText(), 3);
		atomicType_AST.opcode = SimpleValue.typeCodeOf(atomicType_AST.qname);
		if (atomicType_AST.opcode == -1) {
			throw new MinetraException(3902, "line " + atomicType_AST.getLine() + ": unknown type "
					+ atomicType_AST.qname + " in a type expression");
		}

		atomicType_AST = (QueryAstNode) currentAST.root;
		returnAST = atomicType_AST;
	}

	public final void itemType() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode itemType_AST = null;
		QueryAstNode d_AST = null;
		QueryAstNode e_AST = null;
		QueryAstNode a_AST = null;
		Token s = null;
		QueryAstNode s_AST = null;

		switch (LA(1)) {
		case 28: { // QNAME
			atomicType();
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 129: { // Kprocessing_instructionType
			QueryAstNode tmp276_AST = null;
			tmp276_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp276_AST);
			match(129);
			{
				switch (LA(1)) {
				case 30: { // STRING_LITERAL
					s = LT(1);
					s_AST = (QueryAstNode) astFactory.create(s);
					astFactory.addASTChild(currentAST, s_AST);
					match(30);
					itemType_AST = (QueryAstNode) currentAST.root;
					// A processing-instruction target is kept as a QName3 with an empty first part
					// and a null second part.
					itemType_AST.qname = new QName3("", null, s_AST.getText());
					break;
				}
				// A bare processing-instruction() leaves qname unset. The RPAR is consumed by the
				// shared match below.
				case 60: {
					break;
				}
				default: {
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
			}
			// Every item-type branch retypes its root to ITEM (type 20). The opcode alone then
			// tells the branches apart.
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 503;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 130: { // KcommentType
			QueryAstNode tmp278_AST = null;
			tmp278_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp278_AST);
			match(130);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 504;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 131: { // KtextType
			QueryAstNode tmp280_AST = null;
			tmp280_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp280_AST);
			match(131);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 505;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 132: { // KnodeType
			QueryAstNode tmp274_AST = null;
			tmp274_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp274_AST);
			match(132);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 502;
			match(60);
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 189: { // KitemType
			QueryAstNode tmp273_AST = null;
			tmp273_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp273_AST);
			// Unlike the neighbouring kinds, this branch matches no RPAR.
			match(189);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.opcode = 507;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 190: { // KdocumentType
			documentTest();
			d_AST = (QueryAstNode) returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			// The document, element and attribute tests copy the name their sub-rule resolved onto
			// the ITEM node.
			itemType_AST.qname = d_AST.qname;
			itemType_AST.opcode = 506;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 191: { // KelementType
			elementTest();
			e_AST = (QueryAstNode) returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.qname = e_AST.qname;
			itemType_AST.opcode = 500;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 193: { // KattributeType
			attributeTest();
			a_AST = (QueryAstNode) returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			itemType_AST = (QueryAstNode) currentAST.root;
			itemType_AST.setType(20);
			itemType_AST.qname = a_AST.qname;
			itemType_AST.opcode = 501;
			itemType_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = itemType_AST;
	}

	public final void occurrenceIndicator() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode occurrenceIndicator_AST = null;

		switch (LA(1)) {
		// The matched token itself becomes the node, so later stages read the indicator from its
		// type.
		case 97: { // PLUS
			QueryAstNode tmp283_AST = null;
			tmp283_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp283_AST);
			match(97);
			occurrenceIndicator_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 99: { // STAR
			QueryAstNode tmp282_AST = null;
			tmp282_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp282_AST);
			match(99);
			occurrenceIndicator_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 187: { // QMARK
			QueryAstNode tmp284_AST = null;
			tmp284_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp284_AST);
			match(187);
			occurrenceIndicator_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = occurrenceIndicator_AST;
	}

	public final void typeName() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode typeName_AST = null;

		switch (LA(1)) {
		// The type name may be a QName, a STAR or a WILDCARD. Each is kept as its own token node.
		case 28: { // QNAME
			QueryAstNode tmp285_AST = null;
			tmp285_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp285_AST);
			match(28);
			typeName_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 99: { // STAR
			QueryAstNode tmp287_AST = null;
			tmp287_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp287_AST);
			match(99);
			typeName_AST = (QueryAstNode) currentAST.root;
			break;
		}
		case 128: { // WILDCARD
			QueryAstNode tmp286_AST = null;
			tmp286_AST = (QueryAstNode) astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp286_AST);
			match(128);
			typeName_AST = (QueryAstNode) currentAST.root;
			break;
		}
		default: {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = typeName_AST;
	}

	public final void paramList() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode paramList_AST = null;

		// The opening LPAR is matched but adds no node.
		match(59);
		{
			switch (LA(1)) {
			case 50: { // DOLLAR
				param();
				astFactory.addASTChild(currentAST, returnAST);
				{
					_loop374: do {
						if ((LA(1) == 45)) { // COMMA
							match(45);
							param();
							astFactory.addASTChild(currentAST, returnAST);
						} else {
							break _loop374;
						}

					} while (true);
				}
				break;
			}
			// An empty list is accepted only when the next token is Kexternal, LBRACE, RPAR or
			// KfuncAs.
			case 41:
			case 46:
			case 60:
			case 199: {
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		paramList_AST = (QueryAstNode) currentAST.root;
		// Parameters are always wrapped under a PARAMLIST root, even when there are none. For
		// example, ($a, $b) gives PARAMLIST(a b), and () gives a PARAMLIST with no children.
		paramList_AST = (QueryAstNode) astFactory.make(new ASTArray(2).add((QueryAstNode) astFactory.create(5, "PARAMLIST")).add(paramList_AST));
		currentAST.root = paramList_AST;
		currentAST.child = paramList_AST != null && paramList_AST.firstChild() != null ? paramList_AST.firstChild() : paramList_AST;
		currentAST.advanceChildToEnd();
		paramList_AST = (QueryAstNode) currentAST.root;
		returnAST = paramList_AST;
	}

	public final void param() throws RecognitionException, TokenStreamException {
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode param_AST = null;
		QueryAstNode q_AST = null;
		QueryAstNode d_AST = null;

		match(50);
		bindVar();
		q_AST = (QueryAstNode) returnAST;
		astFactory.addASTChild(currentAST, returnAST);
		{
			switch (LA(1)) {
			case 71: { // Kas
				match(71);
				// The declared sequence type is parsed, but its tree is not attached to the
				// parameter.
				sequenceType();
				d_AST = (QueryAstNode) returnAST;
				break;
			}
			case 41:
			case 45:
			case 46:
			case 60:
			case 199: {
				break;
			}
			default: {
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		String v = q_AST.getText();
		// Each parameter is declared in the parser-wide scope as soon as it is read. The returned
		// value is kept on the BINDVAR node for later stages.
		q_AST.inputExpr = variables.declareVariable(resolveName(v), false);
		param_AST = (QueryAstNode) currentAST.root;
		returnAST = param_AST;
	}

	public static final String[] tokenNames = { "<0>", "EOF", "<2>", "NULL_TREE_LOOKAHEAD", "EMPTYSEQ", "PARAMLIST", "PATHSTEP",
			"PREDICATE", "LASTPREDICATE", "DOCUMENT", "UNARY_MINUS", "UNARY_PLUS", "BINDVAR", "UNORDERED", "NOT", "EXISTS", "EMPTY", "GROUP_BY",
			"DISTINCT_VALUES", "FTS", "ITEM", "METADATA", "TUPLE_BINDER", "ORDER_SPEC", "ORDER_INSTRUCTION", "CONTEXT_ACCESS", "SEMICOLON",
			"Kmodule_namespace", "QNAME", "EQUALS", "STRING_LITERAL", "Kxquery_version", "Kdeclare_option", "Kdeclare_base_uri", "Kimport_schema",
			"Kat_stringLiteral", "Knamespace", "Kdefault_element", "Kimport_module", "Kdefine_variable", "COLON_EQUALS", "Kexternal",
			"Kvalidation_lax", "Kvalidation_strict", "Kvalidation_skip", "COMMA", "LBRACE", "RBRACE", "Kfor", "Kat", "DOLLAR", "Kin", "Klet",
			"Kwhere", "Kstable", "Korder_by", "Kascending", "Kdescending", "Kascending_if", "LPAR", "RPAR", "Kempty_greatest", "Kempty_least",
			"Kcollation", "Kreturn", "Ksome", "Kevery", "Ksatisfies", "Ktypeswitch", "Kdefault", "Kcase", "Kas", "Kif", "Kthen", "Kelse", "Kor",
			"Kand", "Kinstanceof", "Ktreat_as", "Kcastable_as", "Kcast_as", "NOT_EQUALS", "LT", "LT_EQUALS", "GT", "GT_EQUALS", "Keq", "Kne",
			"Klt", "Kle", "Kgt", "Kge", "Kis", "Kisnot", "LT_LT", "GT_GT", "Kto", "PLUS", "MINUS", "STAR", "Kdiv", "Kidiv", "Kmod", "VBAR",
			"Kunion", "Kintersect", "Kexcept", "EXT_KEY", "EXT_CONTENT", "SLASH", "SLASH_SLASH", "LBRACK", "RBRACK", "DOT", "DOT_DOT", "AT",
			"Kattribute_axis", "Kself_axis", "Kchild_axis", "Kdescendant_axis", "Kdescendant_or_self_axis", "Kparent_axis", "Kancestor_axis",
			"Kancestor_or_self_axis", "Kfollowing_axis", "Kfollowing_sibling_axis", "Kpreceding_axis", "Kpreceding_sibling_axis", "WILDCARD",
			"Kprocessing_instructionType", "KcommentType", "KtextType", "KnodeType", "VARIABLE", "ORDERED", "Kvalidate_lbrace",
			"Kvalidate_global", "Kvalidate_context", "Kvalidate_lax", "Kvalidate_strict", "Kvalidate_skip", "Ktype", "LPAREN", "RPAREN",
			"Kcontext", "Kglobal", "FUNCTION_NAME", "START_TAG_OPEN", "TAG_QNAME", "EMPTY_TAG_CLOSE", "START_TAG_CLOSE", "BOUNDARY_WHITESPACE",
			"END_TAG_OPEN", "END_TAG_CLOSE", "ELEMENT_CONTENT", "WHITESPACE", "VALUE_INDICATOR", "OPEN_QUOTE", "CLOSE_QUOTE", "OPEN_APOS",
			"CLOSE_APOS", "ATTRIBUTE_CONTENT", "CDATA_START", "CDATA_CONTENTS", "CDATA_END", "XML_COMMENT_START", "XML_COMMENT_CONTENTS",
			"XML_COMMENT_END", "PI_START", "PI_TARGET", "PI_CONTENTS", "PI_END", "KelementConstructorQName", "KelementConstructor",
			"KattributeConstructorQName", "KattributeConstructor", "KdocumentConstructor", "KtextConstructor", "KpiConstructorQName",
			"KpiConstructor", "KcommentConstructor", "INTEGER", "DECIMAL", "DOUBLE", "Kdeclare_namespace", "Kdefault_function",
			"Kdefault_collation", "QMARK", "KemptySequence", "KitemType", "KdocumentType", "KelementType", "Knillable", "KattributeType",
			"Kdeclare_boundary_space", "Kpreserve", "Kstrip", "Kdeclare_construction", "Kdefine_function", "KfuncAs" };

	/**
	 * Clearing the map drops any per-token-type node class, leaving node creation to astFactory.
	 */
	public void resetTokenAstClassMap() {
		tokenTypeToASTClassMap = null;
	}

	/**
	 * Token-type sets, where word i of the array covers types 64*i to 64*i+63 in tokenNames order.
	 */
	private static final long[] followSet1Bits() {
		long[] data = new long[8];
		data[0] = 31778463023104L;
		data[2] = 504403158265495552L;
		data[3] = 100L;
		return data;
	}

	public static final BitSet followSet1 = new BitSet(followSet1Bits());

	/**
	 * A four-word set covering token types 0 to 255.
	 */
	private static final long[] comparisonOpsBits() {
		long[] data = { 536870912L, 4294836224L, 0L, 0L };
		return data;
	}

	public static final BitSet comparisonOps = new BitSet(comparisonOpsBits());

	private static final long[] followSet3Bits() {
		long[] data = new long[8];
		data[0] = 577586653552451584L;
		data[1] = -562915593682944L;
		data[2] = -4539644762444267425L;
		data[3] = 2L;
		return data;
	}

	public static final BitSet followSet3 = new BitSet(followSet3Bits());

	private static final long[] exprStartTokensBits() {
		long[] data = { -580506954489659390L, 290271069731945L, 0L, 0L };
		return data;
	}

	public static final BitSet exprStartTokens = new BitSet(exprStartTokensBits());
}
