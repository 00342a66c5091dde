package minetra;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import com.minetra.error.MinetraException;

public class XPathParser extends LLkParser
{
	/**
	 * These names have empty prefix and namespace and a local part beginning with %. pathExpr
	 * looks up contextItemName to decide how a leading slash is rooted.
	 */
	public static final QName2 contextItemName = new QName2("","","%$");
	public static final QName2 POSITION_VAR = new QName2("","","%position");
	public static final QName2 sizeName = new QName2("","","%size");
	
	/**
	 * Variable bindings in scope. pathExpr checks it for the context item binding.
	 */
	private final VarScope variables = new VarScope();

	/**
	 * Cast and comparison nodes record what getScope returns at the moment each node is built.
	 */
	private NamespaceContext2 contextTracker = new NamespaceContext2();

	/**
	 * Lookahead test for comparisonExpr. It must list the same tokens as that method's switch, or
	 * a token that is in the set but has no case reaches the NoViableAltException default.
	 */
	public static final BitSet comparisonOperatorTokens = new BitSet(comparisonOperatorTokenData());

	/**
	 * pathExpr uses these two sets after a single leading slash. The first decides whether a step
	 * follows; the second lists the tokens that may follow a bare slash.
	 */
	public static final BitSet slashStepStartTokens = new BitSet(slashStepStartTokenData());

	public static final BitSet slashFollowTokens = new BitSet(slashFollowTokenData());

	/**
	 * Each cast token becomes the new root, with the tree built so far as its first child, so
	 * chained casts nest to the left. With two casts, the outer node is the second cast. Every new
	 * root gets the namespace scope in effect at that cast.
	 */
	public final void castExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode castExpr_AST = null;
		
		comparisonExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop205:
		do {
			if ((LA(1)==80)) {
				QueryAstNode tmp104_AST = null;
				tmp104_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp104_AST);
				match(80);
				singleType();
				astFactory.addASTChild(currentAST, returnAST);
				castExpr_AST = (QueryAstNode)currentAST.root;
				
				castExpr_AST.scope = contextTracker.getScope();
				
			}
			else {
				break _loop205;
			}
			
		} while (true);
		}
		castExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = castExpr_AST;
	}
	
	/**
	 * The long case list is every token allowed to follow a type with no occurrence indicator. It
	 * includes the cast token itself, so castExpr can chain. If a token that may legally follow a
	 * cast is missing here, the parse fails. Token 187 sets variant 3 on the root; any other token
	 * is rejected.
	 */
	public final void singleType() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode singleType_AST = null;
		
		atomicType();
		astFactory.addASTChild(currentAST, returnAST);
		{
		switch ( LA(1)) {
		case 1:
		case 26:
		case 45:
		case 47:
		case 48:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 67:
		case 69:
		case 70:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 112:
		{
			break;
		}
		case 187:
		{
			// optional occurrence indicator
			match(187);
			singleType_AST = (QueryAstNode)currentAST.root;
			
			singleType_AST.variant = 3;
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		singleType_AST = (QueryAstNode)currentAST.root;
		returnAST = singleType_AST;
	}
	
	/**
	 * Comparisons chain without limit and associate to the left. Each operator becomes the root
	 * over everything parsed so far, and the next rangeExpr becomes its second child.
	 */
	public final void comparisonExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode comparisonExpr_AST = null;
		
		rangeExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop210:
		do {
			if ((comparisonOperatorTokens.member(LA(1)))) {
				{
				switch ( LA(1)) {
				case 81:
				{
					QueryAstNode tmp106_AST = null;
					tmp106_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp106_AST);
					match(81);
					break;
				}
				case 29:
				{
					QueryAstNode tmp107_AST = null;
					tmp107_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp107_AST);
					match(29);
					break;
				}
				case 82:
				{
					QueryAstNode tmp108_AST = null;
					tmp108_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp108_AST);
					match(82);
					break;
				}
				case 83:
				{
					QueryAstNode tmp109_AST = null;
					tmp109_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp109_AST);
					match(83);
					break;
				}
				case 84:
				{
					QueryAstNode tmp110_AST = null;
					tmp110_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp110_AST);
					match(84);
					break;
				}
				case 85:
				{
					QueryAstNode tmp111_AST = null;
					tmp111_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp111_AST);
					match(85);
					break;
				}
				case 87:
				{
					QueryAstNode tmp112_AST = null;
					tmp112_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp112_AST);
					match(87);
					break;
				}
				case 88:
				{
					QueryAstNode tmp113_AST = null;
					tmp113_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp113_AST);
					match(88);
					break;
				}
				case 89:
				{
					QueryAstNode tmp114_AST = null;
					tmp114_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp114_AST);
					match(89);
					break;
				}
				case 90:
				{
					QueryAstNode tmp115_AST = null;
					tmp115_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp115_AST);
					match(90);
					break;
				}
				case 91:
				{
					QueryAstNode tmp116_AST = null;
					tmp116_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp116_AST);
					match(91);
					break;
				}
				case 92:
				{
					QueryAstNode tmp117_AST = null;
					tmp117_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp117_AST);
					match(92);
					break;
				}
				case 93:
				{
					QueryAstNode tmp118_AST = null;
					tmp118_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp118_AST);
					match(93);
					break;
				}
				case 94:
				{
					QueryAstNode tmp119_AST = null;
					tmp119_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp119_AST);
					match(94);
					break;
				}
				case 95:
				{
					QueryAstNode tmp120_AST = null;
					tmp120_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp120_AST);
					match(95);
					break;
				}
				case 86:
				{
					QueryAstNode tmp121_AST = null;
					tmp121_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp121_AST);
					match(86);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				rangeExpr();
				astFactory.addASTChild(currentAST, returnAST);
				comparisonExpr_AST = (QueryAstNode)currentAST.root;
				
				comparisonExpr_AST.scope = contextTracker.getScope();
				
			}
			else {
				break _loop210;
			}
			
		} while (true);
		}
		comparisonExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = comparisonExpr_AST;
	}
	
	/**
	 * Range operators also chain and nest to the left. Unlike comparisons, these nodes get no
	 * scope.
	 */
	public final void rangeExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode rangeExpr_AST = null;
		
		additiveExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop213:
		do {
			if ((LA(1)==96)) {
				QueryAstNode tmp122_AST = null;
				tmp122_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp122_AST);
				match(96);
				additiveExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop213;
			}
			
		} while (true);
		}
		rangeExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = rangeExpr_AST;
	}
	
	/**
	 * Same left-nesting as rangeExpr, with two operator tokens. unaryExpr starts with these same
	 * tokens but retypes them.
	 */
	public final void additiveExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode additiveExpr_AST = null;
		
		multiplicativeExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop218:
		do {
			if ((LA(1)==97||LA(1)==98)) {
				{
				switch ( LA(1)) {
				case 97:
				{
					QueryAstNode tmp123_AST = null;
					tmp123_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp123_AST);
					match(97);
					break;
				}
				case 98:
				{
					QueryAstNode tmp124_AST = null;
					tmp124_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp124_AST);
					match(98);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				multiplicativeExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop218;
			}
			
		} while (true);
		}
		additiveExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = additiveExpr_AST;
	}
	
	public final void multiplicativeExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode multiplicativeExpr_AST = null;
		
		unaryExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop221:
		do {
			if (((LA(1) >= 99 && LA(1) <= 102))) {
				{
				switch ( LA(1)) {
				case 99:
				{
					QueryAstNode tmp125_AST = null;
					tmp125_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp125_AST);
					match(99);
					break;
				}
				case 100:
				{
					QueryAstNode tmp126_AST = null;
					tmp126_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp126_AST);
					match(100);
					break;
				}
				case 101:
				{
					QueryAstNode tmp127_AST = null;
					tmp127_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp127_AST);
					match(101);
					break;
				}
				case 102:
				{
					QueryAstNode tmp128_AST = null;
					tmp128_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp128_AST);
					match(102);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				unaryExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop221;
			}
			
		} while (true);
		}
		multiplicativeExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = multiplicativeExpr_AST;
	}
	
	/**
	 * The operand of a sign is unionExpr, not another unaryExpr, so exactly one sign token is
	 * accepted. A second sign reaches valueExpr, which has no case for it, and the parse fails
	 * there.
	 */
	public final void unaryExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode unaryExpr_AST = null;
		
		switch ( LA(1)) {
		case 98:
		{
			QueryAstNode tmp129_AST = null;
			tmp129_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp129_AST);
			match(98);
			unionExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			// Retyped so the unary node differs from the binary node that additiveExpr builds from
			// the same token.
			unaryExpr_AST.setType(10);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			break;
		}
		case 97:
		{
			QueryAstNode tmp130_AST = null;
			tmp130_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp130_AST);
			match(97);
			unionExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			unaryExpr_AST.setType(11);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			
			break;
		}
		// This list is valueExpr's start set, the extension token and the validate tokens
		// included. The two lists must change together.
		case 13:
		case 28:
		case 30:
		case 50:
		case 59:
		case 99:
		case 107:
		case 109:
		case 110:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			unionExpr();
			astFactory.addASTChild(currentAST, returnAST);
			unaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = unaryExpr_AST;
	}
	
	public final void unionExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode unionExpr_AST = null;
		
		intersectExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop227:
		do {
			if ((LA(1)==103||LA(1)==104)) {
				{
				switch ( LA(1)) {
				case 103:
				{
					QueryAstNode tmp131_AST = null;
					tmp131_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp131_AST);
					match(103);
					break;
				}
				case 104:
				{
					QueryAstNode tmp132_AST = null;
					tmp132_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp132_AST);
					match(104);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				intersectExpr();
				astFactory.addASTChild(currentAST, returnAST);
				unionExpr_AST = (QueryAstNode)currentAST.root;
				// both union operators end up as the same node type
				unionExpr_AST.setType(104);
			}
			else {
				break _loop227;
			}
			
		} while (true);
		}
		unionExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = unionExpr_AST;
	}
	
	/**
	 * Unlike unionExpr, the two operators here keep their own node types.
	 */
	public final void intersectExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode intersectExpr_AST = null;
		
		valueExpr();
		astFactory.addASTChild(currentAST, returnAST);
		{
		_loop230:
		do {
			if ((LA(1)==105||LA(1)==106)) {
				{
				switch ( LA(1)) {
				case 105:
				{
					QueryAstNode tmp133_AST = null;
					tmp133_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp133_AST);
					match(105);
					break;
				}
				case 106:
				{
					QueryAstNode tmp134_AST = null;
					tmp134_AST = (QueryAstNode)astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp134_AST);
					match(106);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				valueExpr();
				astFactory.addASTChild(currentAST, returnAST);
			}
			else {
				break _loop230;
			}
			
		} while (true);
		}
		intersectExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = intersectExpr_AST;
	}
	
	public final void valueExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode valueExpr_AST = null;
		
		// These three cases split the start set that unaryExpr lists in one case. The path tokens
		// here must match the outer switch in pathExpr.
		switch ( LA(1)) {
		case 107:
		{
			extensionExpr();
			astFactory.addASTChild(currentAST, returnAST);
			valueExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 135:
		case 136:
		case 137:
		case 138:
		case 139:
		case 140:
		{
			validateExpr();
			astFactory.addASTChild(currentAST, returnAST);
			valueExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 13:
		case 28:
		case 30:
		case 50:
		case 59:
		case 99:
		case 109:
		case 110:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			pathExpr();
			astFactory.addASTChild(currentAST, returnAST);
			valueExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = valueExpr_AST;
	}
	
	/**
	 * Header forms: 137 takes a type name before token 46, 136 goes straight to 46, 138 to 140
	 * take a mode and an optional context before 46, and 135 has no header. The expression and the
	 * closing token 47 are always consumed.
	 */
	public final void validateExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode validateExpr_AST = null;
		
		{
		switch ( LA(1)) {
		case 137:
		{
			QueryAstNode tmp135_AST = null;
			tmp135_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp135_AST);
			match(137);
			validateTypeName();
			astFactory.addASTChild(currentAST, returnAST);
			QueryAstNode tmp136_AST = null;
			tmp136_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp136_AST);
			match(46);
			break;
		}
		case 136:
		{
			QueryAstNode tmp137_AST = null;
			tmp137_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp137_AST);
			match(136);
			QueryAstNode tmp138_AST = null;
			tmp138_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp138_AST);
			match(46);
			break;
		}
		case 138:
		case 139:
		case 140:
		{
			validateMode();
			astFactory.addASTChild(currentAST, returnAST);
			{
			switch ( LA(1)) {
			case 144:
			case 145:
			{
				validateContext();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 46:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			QueryAstNode tmp139_AST = null;
			tmp139_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp139_AST);
			match(46);
			break;
		}
		case 135:
		{
			QueryAstNode tmp140_AST = null;
			tmp140_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp140_AST);
			match(135);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		expr();
		astFactory.addASTChild(currentAST, returnAST);
		QueryAstNode tmp141_AST = null;
		tmp141_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp141_AST);
		match(47);
		// The whole construct is read before the exception is thrown. The reported line is that of
		// the root, which is the first token added.
		validateExpr_AST = (QueryAstNode)currentAST.root;
		
		// validate expressions are parsed but not supported
		throw new MinetraException(3904, "line "+validateExpr_AST.getLine()+": validateExpr");
	}
	
	public final void pathExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode pathExpr_AST = null;
		QueryAstNode s0_AST = null;
		QueryAstNode n0_AST = null;
		QueryAstNode s1_AST = null;
		QueryAstNode n1_AST = null;
		QueryAstNode s2_AST = null;
		QueryAstNode n2_AST = null;
		
		QueryAstNode top;
		
		
		{
		switch ( LA(1)) {
		case 13:
		case 28:
		case 30:
		case 50:
		case 59:
		case 99:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123:
		case 124:
		case 125:
		case 126:
		case 127:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 134:
		case 146:
		case 147:
		case 162:
		case 165:
		case 168:
		case 172:
		case 173:
		case 174:
		case 175:
		case 176:
		case 177:
		case 178:
		case 179:
		case 180:
		case 181:
		case 182:
		case 183:
		case 190:
		case 191:
		case 193:
		{
			// Each suffix call receives the current top and returns the new one. The path
			// therefore grows step by step from the left, and the loop stops at the first token
			// that is neither 109 nor 110.
			stepExpr();
			s0_AST = (QueryAstNode)returnAST;
			
			top = s0_AST;
			
			{
			_loop243:
			do {
				if ((LA(1)==109||LA(1)==110)) {
					parsePathSuffix(top);
					n0_AST = (QueryAstNode)returnAST;
					
					top = n0_AST;
					
				}
				else {
					break _loop243;
				}
				
			} while (true);
			}
			break;
		}
		case 109:
		case 110:
		{
			
					// A leading slash is rooted according to whether a context item variable is in
					// scope. Without one, a plain root node of type 9 is used. With one, the path
					// starts from root() applied to that variable, and the binding found here is
					// attached to the variable node.
					VarBinding symbol = variables.findVariable(contextItemName);
					if (symbol==null) {
						// use root expression /
						top = (QueryAstNode)astFactory.create(9,"/");
					} else {
						// use root function fn:root($%)/
						top = (QueryAstNode)astFactory.create(146,"root");
						top.qname = new QName2("","http://www.w3.org/2003/05/xpath-functions","root");
						QueryAstNode variable = (QueryAstNode)astFactory.create(133,"%$");
						variable.binding = symbol;
						top.setFirstChild(variable);
					}
				
			{
			switch ( LA(1)) {
			case 109:
			{
				QueryAstNode tmp142_AST = null;
				tmp142_AST = (QueryAstNode)astFactory.create(LT(1));
				match(109);
				{
				// A single leading slash may stand alone. If the next token can start a step, that
				// step and any further suffixes are parsed. If the token is in the set allowed
				// after a bare slash, top stays the root node built above and becomes the whole
				// path. Any other token is a syntax error.
				if ((slashStepStartTokens.member(LA(1)))) {
					parseSlashStep(top);
					s1_AST = (QueryAstNode)returnAST;
					
					top = s1_AST;
					
					{
					_loop247:
					do {
						if ((LA(1)==109||LA(1)==110)) {
							parsePathSuffix(top);
							n1_AST = (QueryAstNode)returnAST;
							
							top = n1_AST;
							
						}
						else {
							break _loop247;
						}
						
					} while (true);
					}
				}
				else if (!(slashFollowTokens.member(LA(1)))) {
					throw new NoViableAltException(LT(1), getFilename());
				}
				
				}
				break;
			}
			case 110:
			{
				// Unlike the single slash, a double slash is always followed by a step.
				parseDoubleSlashStep(top);
				s2_AST = (QueryAstNode)returnAST;
				
				top = s2_AST;
				
				{
				_loop249:
				do {
					if ((LA(1)==109||LA(1)==110)) {
						parsePathSuffix(top);
						n2_AST = (QueryAstNode)returnAST;
						
						top = n2_AST;
						
					}
					else {
						break _loop249;
					}
					
				} while (true);
				}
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
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		pathExpr_AST = (QueryAstNode)currentAST.root;
		
		
		// The path tree is built through top rather than through currentAST, so the pair is
		// repointed here. The value read from currentAST just above is discarded. Every branch
		// that does not throw assigns top.
		pathExpr_AST = top;
			currentAST.root = pathExpr_AST;
			
			// The child pointer starts at the path child when there is one, otherwise at top. It
			// is then advanced to the last node of that sibling chain, which is where ASTPair
			// expects its current child to be.
			currentAST.child = pathExpr_AST!=null &&pathExpr_AST.getPathChild()!=null ?
				pathExpr_AST.getPathChild() : pathExpr_AST;
			currentAST.advanceChildToEnd();
		
		returnAST = pathExpr_AST;
	}
	
	}
