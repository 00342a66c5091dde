package minetra;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.collections.impl.ASTArray;

import com.minetra.error.MinetraException;

/**
 * Parser rules for direct and computed constructors. Each rule leaves its tree in returnAST.
 * contextTracker holds the namespace prefixes bound so far, and a node's scope is taken from it
 * while parsing.
 */
public class XPathParser extends LLkParser {

	/**
	 * The local parts of both names begin with '%', which an XML name cannot contain, so no name
	 * declared in a query can equal them.
	 */
	public static final QName3 contextItemName = new QName3("", "", "%$");
	public static final QName3 sizeName = new QName3("", "", "%size");

	private NamespaceBindings contextTracker = new NamespaceBindings();
	private boolean preserveBoundarySpace = false;

	public final void directElementConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode elementConstructor_AST = null;
		Token  startToken = null;
		QueryAstNode startToken_AST = null;
		Token  nameToken = null;
		QueryAstNode nameToken_AST = null;
		QueryAstNode attr_AST = null;
		QueryAstNode e_AST = null;
		Token  spaceToken = null;
		QueryAstNode spaceToken_AST = null;
		QueryAstNode expr_AST = null;
		Token  endOpen = null;
		QueryAstNode endOpen_AST = null;
		Token  closeName = null;
		QueryAstNode closeName_AST = null;
		
		String opentag = null;
		String closetag = "";
		NamespaceBindings.Scope scope = null;
		
		
		startToken = LT(1);
		startToken_AST = (QueryAstNode)astFactory.create(startToken);
		match(147);
		nameToken = LT(1);
		nameToken_AST = (QueryAstNode)astFactory.create(nameToken);
		match(148);
		opentag = nameToken_AST.getText();
		// remember the scope, which we will reset at the end of this constructor
		scope = contextTracker.getScope();
		
		// The attribute list binds any xmlns prefixes in contextTracker before it returns. It
		// returns null when the tag has no attributes, which the null checks below allow for.
		attributeList();
		attr_AST = (QueryAstNode)returnAST;
		elementConstructor_AST = (QueryAstNode)currentAST.root;
		// The attribute list becomes the start of the content list, and every content item is
		// appended after it.
		elementConstructor_AST = attr_AST;
		
		currentAST.root = elementConstructor_AST;
		currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
			elementConstructor_AST.firstChild() : elementConstructor_AST;
		currentAST.advanceChildToEnd();
		// This scope is read after the attributes are parsed, so it includes the prefixes declared
		// on this same start tag.
		startToken_AST.scope = contextTracker.getScope();
		
		switch ( LA(1)) {
		case 149:
		{
			QueryAstNode emptyTag_AST = null;
			emptyTag_AST = (QueryAstNode)astFactory.create(LT(1));
			match(149);
			break;
		}
		case 150:
		{
			QueryAstNode startContent_AST = null;
			startContent_AST = (QueryAstNode)astFactory.create(LT(1));
			match(150);
			_loop665:
			for (;;) {
				switch ( LA(1)) {
				case 46:
				{
					parenExpr();
					expr_AST = (QueryAstNode)returnAST;
					elementConstructor_AST = (QueryAstNode)currentAST.root;
					elementConstructor_AST = appendNode(elementConstructor_AST, expr_AST);
					// Each enclosed expression is followed by an empty node of type 154. Preserved
					// boundary whitespace is given the same type below.
					elementConstructor_AST = appendNode(elementConstructor_AST, (QueryAstNode)astFactory.create(154,""));					
					currentAST.root = elementConstructor_AST;
					currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
						elementConstructor_AST.firstChild() : elementConstructor_AST;
					currentAST.advanceChildToEnd();
					break;
				}
				case 147:
				case 154:
				case 162:
				case 165:
				case 168:
				{
					elementContent();
					e_AST = (QueryAstNode)returnAST;
					elementConstructor_AST = (QueryAstNode)currentAST.root;
					elementConstructor_AST = appendNode(elementConstructor_AST, e_AST);
					currentAST.root = elementConstructor_AST;
					currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
						elementConstructor_AST.firstChild() : elementConstructor_AST;
					currentAST.advanceChildToEnd();
					break;
				}
				case 151:
				{
					spaceToken = LT(1);
					spaceToken_AST = (QueryAstNode)astFactory.create(spaceToken);
					match(151);
					elementConstructor_AST = (QueryAstNode)currentAST.root;
					// Unless preserveBoundarySpace is set, the whitespace token is consumed and
					// leaves nothing in the tree.
					if(preserveBoundarySpace) {
					spaceToken_AST.setType(154);
					elementConstructor_AST = appendNode(elementConstructor_AST, spaceToken_AST);
					} 
					currentAST.root = elementConstructor_AST;
					currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
						elementConstructor_AST.firstChild() : elementConstructor_AST;
					currentAST.advanceChildToEnd();
					break;
				}
				default:
				{
					// Any other token ends the content, and token 152 must come next.
					break _loop665;
				}
				}
			}
			endOpen = LT(1);
			endOpen_AST = (QueryAstNode)astFactory.create(endOpen);
			match(152);
			closeName = LT(1);
			closeName_AST = (QueryAstNode)astFactory.create(closeName);
			match(148);
			closetag = closeName_AST.getText();
			
			QueryAstNode endTag_AST = null;
			endTag_AST = (QueryAstNode)astFactory.create(LT(1));
			match(153);
			// Tag names are compared as raw text, so the prefixes must match literally. For
			// example, <a:x></b:x> is rejected even if a and b are bound to the same namespace.
			if(!opentag.equals(closetag)) {
			throw new MinetraException(3901,
							"line "+endOpen_AST.getLine()+", column "+endOpen_AST.getColumn()+": expecting </"+opentag+">, found </"+closetag+">");
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		elementConstructor_AST = (QueryAstNode)currentAST.root;
		
		// This restores the scope saved before the attributes, so prefixes bound on this element
		// do not leak to its siblings.
		contextTracker.setScope(scope);
		if(elementConstructor_AST == null) {
			// An element with no attributes and no content gets an EMPTYSEQ child. This keeps the
			// constructed node at three parts: start token, name and content.
			elementConstructor_AST = (QueryAstNode)astFactory.make( (new ASTArray(1)).add((QueryAstNode)astFactory.create(4,"EMPTYSEQ")));
		}
		
		elementConstructor_AST = (QueryAstNode)astFactory.make( (new ASTArray(3)).add(startToken_AST).add(nameToken_AST).add(elementConstructor_AST));
		currentAST.root = elementConstructor_AST;
		currentAST.child = elementConstructor_AST!=null &&elementConstructor_AST.firstChild()!=null ?
			elementConstructor_AST.firstChild() : elementConstructor_AST;
		currentAST.advanceChildToEnd();
		returnAST = elementConstructor_AST;
	}
	
	public final void directCommentConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode xmlComment_AST = null;
		
		match(165);
		{
		switch ( LA(1)) {
		case 166:
		{
			QueryAstNode commentBody_AST = null;
			commentBody_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, commentBody_AST);
			match(166);
			break;
		}
		case 167:
		{
			// empty comment: use an empty body node
			xmlComment_AST = (QueryAstNode)currentAST.root;
			// A comment with no body still gets a node of type 166 with empty text. Without it,
			// the root would be null and the checks below would fail on it.
			xmlComment_AST = (QueryAstNode)astFactory.create(166,"");
			currentAST.root = xmlComment_AST;
			currentAST.child = xmlComment_AST!=null &&xmlComment_AST.firstChild()!=null ?
				xmlComment_AST.firstChild() : xmlComment_AST;
			currentAST.advanceChildToEnd();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		xmlComment_AST = (QueryAstNode)currentAST.root;
		// Forbid comments that contain double hyphen ('--')
		if (xmlComment_AST.getText().indexOf("--") != -1) {
		    throw new MinetraException(3901,
		                             "line "+xmlComment_AST.getLine() +": " +
		                             "illegal XML comment, must not contain two adjacent hyphens ('--')." );
		}
		// The length guard keeps charAt from reading index -1 on an empty body. For example, "a-"
		// is rejected, while "a- b" passes both checks.
		if (xmlComment_AST.getText().length() >= 1 &&
		    xmlComment_AST.getText().charAt(xmlComment_AST.getText().length()-1) == '-') {
		    throw new MinetraException(3901,
		                             "line "+xmlComment_AST.getLine() +": " +
		                             "illegal XML comment, must not end in a hyphens ('-')." );
		}
		
		match(167);
		xmlComment_AST = (QueryAstNode)currentAST.root;
		returnAST = xmlComment_AST;
	}
	
	public final void directPIConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode xmlProcessingInstruction_AST = null;
		Token  targetToken = null;
		QueryAstNode targetToken_AST = null;
		
		
		match(168);
		targetToken = LT(1);
		targetToken_AST = (QueryAstNode)astFactory.create(targetToken);
		astFactory.makeASTRoot(currentAST, targetToken_AST);
		match(169);
		// The check ignores case, so "XML" and "Xml" are rejected as well. It runs before the name
		// is resolved.
		if("xml".equalsIgnoreCase(targetToken_AST.getText()))
		throw new MinetraException(3901,
						"line "+targetToken_AST.getLine()+": target of processing instruction may not equal reserved target 'xml' (case ignorant).");
		targetToken_AST.qname = resolveQName(targetToken_AST.getText(), 1);
		
		{
		switch ( LA(1)) {
		case 170:
		{
			QueryAstNode piBody_AST = null;
			piBody_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, piBody_AST);
			match(170);
			break;
		}
		case 171:
		{
			// A PI with no body has only the target node in its tree.
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(171);
		xmlProcessingInstruction_AST = (QueryAstNode)currentAST.root;
		returnAST = xmlProcessingInstruction_AST;
	}
	
	public final void cdataSection() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode cdataSection_AST = null;
		
		// The body is required here, and only the body node is returned; the opening and closing
		// tokens are not kept in the tree.
		match(162);
		QueryAstNode cdataBody_AST = null;
		cdataBody_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, cdataBody_AST);
		match(163);
		match(164);	
		cdataSection_AST = (QueryAstNode)currentAST.root;
		returnAST = cdataSection_AST;
	}
	
	public final void computedElementConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedElementConstructor_AST = null;
		Token  nameToken = null;
		QueryAstNode nameToken_AST = null;
		
		switch ( LA(1)) {
		case 172:
		{
			nameToken = LT(1);
			nameToken_AST = (QueryAstNode)astFactory.create(nameToken);
			astFactory.makeASTRoot(currentAST, nameToken_AST);
			match(172);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			// In this form the name comes from the token's text. In the keyword form below, the
			// name is the first child expression and the content is the second.
			computedElementConstructor_AST.label = nameToken_AST.getText();
			computedElementConstructor_AST.scope = contextTracker.getScope();
			
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 173:
		{
			QueryAstNode keyword_AST = null;
			keyword_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, keyword_AST);
			match(173);
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			match(46);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			computedElementConstructor_AST.scope = contextTracker.getScope();
			
			computedElementConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = computedElementConstructor_AST;
	}
	
	public final void computedAttributeConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedAttributeConstructor_AST = null;
		Token  attrToken = null;
		QueryAstNode attrToken_AST = null;
		
		switch ( LA(1)) {
		case 174:
		{
			attrToken = LT(1);
			attrToken_AST = (QueryAstNode)astFactory.create(attrToken);
			astFactory.makeASTRoot(currentAST, attrToken_AST);
			match(174);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			// In this form the name comes from the token's text. In the keyword form below, the
			// name is the first child expression and the content is the second.
			computedAttributeConstructor_AST.label = attrToken_AST.getText();
			computedAttributeConstructor_AST.scope = contextTracker.getScope();
			
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 175:
		{
			QueryAstNode keyword_AST = null;
			keyword_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, keyword_AST);
			match(175);
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			match(46);
			optionalExpr();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			computedAttributeConstructor_AST.scope = contextTracker.getScope();
			
			computedAttributeConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = computedAttributeConstructor_AST;
	}
	
	public final void computedDocumentConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedDocumentConstructor_AST = null;
		QueryAstNode keyword_AST = null;
		// The caller must already have seen token 176. The node is created from LT(1) before the
		// match, and match throws on any other token. The braces must contain an expression
		// sequence.
		keyword_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, keyword_AST);
		match(176);
		exprSequence();
		astFactory.addASTChild(currentAST, returnAST);
		match(47);
		computedDocumentConstructor_AST = (QueryAstNode)currentAST.root;
		returnAST = computedDocumentConstructor_AST;
	}
	
	public final void computedTextConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedTextConstructor_AST = null;
		QueryAstNode keyword_AST = null;
		keyword_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, keyword_AST);
		match(177);
		{
		// This list holds the tokens that can begin an expression sequence. It repeats the lists
		// in computedPIConstructor, so all of them must change together. A start token missing
		// here leads to NoViableAltException.
		switch ( LA(1)) {
		case 13:
		case 28:
		case 30:
		case 48:
		case 50:
		case 52:
		case 59:
		case 65:
		case 66:
		case 68:
		case 72:
		case 97:
		case 98:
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
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 47:
		{
			// Empty braces leave the keyword node with no child.
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(47);
		computedTextConstructor_AST = (QueryAstNode)currentAST.root;
		computedTextConstructor_AST.scope = contextTracker.getScope();
		
		computedTextConstructor_AST = (QueryAstNode)currentAST.root;
		returnAST = computedTextConstructor_AST;
	}
	
	public final void computedPIConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedXmlProcessingInstructionConstructor_AST = null;
		Token  piToken = null;
		QueryAstNode piToken_AST = null;
		
		switch ( LA(1)) {
		case 178:
		{
			piToken = LT(1);
			piToken_AST = (QueryAstNode)astFactory.create(piToken);
			astFactory.makeASTRoot(currentAST, piToken_AST);
			match(178);
			{
			switch ( LA(1)) {
			case 13:
			case 28:
			case 30:
			case 48:
			case 50:
			case 52:
			case 59:
			case 65:
			case 66:
			case 68:
			case 72:
			case 97:
			case 98:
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
				exprSequence();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 47:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(47);
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			// In this form the target comes from the token's text. In the keyword form, the target
			// is the first child and the optional body is the second.
			computedXmlProcessingInstructionConstructor_AST.qname = resolveQName(piToken_AST.getText(), 1);
			
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 179:
		{
			QueryAstNode keyword_AST = null;
			keyword_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, keyword_AST);
			match(179);
			exprSequence();
			astFactory.addASTChild(currentAST, returnAST);
			match(47);
			match(46);
			{
			switch ( LA(1)) {
			case 13:
			case 28:
			case 30:
			case 48:
			case 50:
			case 52:
			case 59:
			case 65:
			case 66:
			case 68:
			case 72:
			case 97:
			case 98:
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
				exprSequence();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case 47:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(47);
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			computedXmlProcessingInstructionConstructor_AST.scope = contextTracker.getScope();
			
			computedXmlProcessingInstructionConstructor_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = computedXmlProcessingInstructionConstructor_AST;
	}
	
	public final void computedCommentConstructor() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode computedXmlCommentConstructor_AST = null;
		QueryAstNode keyword_AST = null;
		keyword_AST = (QueryAstNode)astFactory.create(LT(1));
		astFactory.makeASTRoot(currentAST, keyword_AST);
		match(180);
		optionalExpr();
		astFactory.addASTChild(currentAST, returnAST);
		match(47);
		computedXmlCommentConstructor_AST = (QueryAstNode)currentAST.root;
		computedXmlCommentConstructor_AST.scope = contextTracker.getScope();
		
		computedXmlCommentConstructor_AST = (QueryAstNode)currentAST.root;
		returnAST = computedXmlCommentConstructor_AST;
	}
	
	/**
	 * Parses the attributes of a start tag recursively. The result nests to the right: a, b, c
	 * becomes ","(a, ","(b, c)). A single attribute is returned without a comma node. With no
	 * attributes, returnAST is null.
	 */
	public final void attributeList() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode attributeList_AST = null;
		Token  nameToken = null;
		QueryAstNode nameToken_AST = null;
		Token  eqToken = null;
		QueryAstNode eqToken_AST = null;
		QueryAstNode list_AST = null;
		
		switch ( LA(1)) {
		case 149:
		case 150:
		{
			break;
		}
		case 155:
		{
			// Token 155 must come before each attribute name. It is optional on either side of the
			// = token (156).
			match(155);
			switch ( LA(1)) {
			case 148:
			{
				nameToken = LT(1);
				nameToken_AST = (QueryAstNode)astFactory.create(nameToken);
				match(148);
				{
				switch ( LA(1)) {
				case 155:
				{
					match(155);
					break;
				}
				case 156:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				eqToken = LT(1);
				eqToken_AST = (QueryAstNode)astFactory.create(eqToken);
				match(156);
				{
				switch ( LA(1)) {
				case 46:
				case 157:
				case 159:
				{
					break;
				}
				case 155:
				{
					match(155);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				switch ( LA(1)) {
				case 46:
				{
					parenExpr();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				case 157:
				case 159:
				{
					attributeValue();
					astFactory.addASTChild(currentAST, returnAST);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				// The remaining attributes are parsed before this one is finished. As a result,
				// the xmlns bindings are made from the last attribute to the first, and only after
				// every attribute value has been parsed.
				attributeList();
				list_AST = (QueryAstNode)returnAST;
				// At this point the root is the value node added above. That is why its type and
				// text are used as the attribute's value.
				attributeList_AST = (QueryAstNode)currentAST.root;
				
				String qname = nameToken_AST.getText();
				String prefix = null;
				// "xmlns" binds the empty prefix, and "xmlns:p" binds "p". All other names leave
				// the prefix null and bind nothing.
				if(qname.equals("xmlns")) {
				prefix = "";
				} 
				if(qname.startsWith("xmlns:")) {
				prefix = qname.substring("xmlns:".length());
				}
				// namespace declarations bind their prefix in the current scope
				if(prefix != null) {
				// Only a literal value (type 161) can be bound. A parenthesized expression here is
				// rejected.
				if(attributeList_AST.getType() != 161) {
				throw new MinetraException(3901,
								 "line "+eqToken_AST.getLine()+": xmlns attributes must have literal values");
				}
				contextTracker.bindPrefix(prefix, attributeList_AST.getText());
				}
				QueryAstNode attr = (QueryAstNode)astFactory.make( (new ASTArray(3)).add(eqToken_AST).add(nameToken_AST).add(attributeList_AST));
				// The scope is read after this attribute's own binding, so an xmlns attribute's
				// node includes the prefix it declares.
				attr.scope = contextTracker.getScope();
				attributeList_AST = list_AST == null ? attr :
				(QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(45,",")).add(attr).add(list_AST));
				
				currentAST.root = attributeList_AST;
				currentAST.child = attributeList_AST!=null &&attributeList_AST.firstChild()!=null ?
					attributeList_AST.firstChild() : attributeList_AST;
				currentAST.advanceChildToEnd();
				attributeList_AST = (QueryAstNode)currentAST.root;
				returnAST = attributeList_AST;
				return;
			}
			case 149:
			case 150:
			{
				attributeList_AST = (QueryAstNode)currentAST.root;
				returnAST = attributeList_AST;
				return;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// Reached only when no attribute follows, so returnAST is null here.
		attributeList_AST = (QueryAstNode)currentAST.root;
		returnAST = attributeList_AST;
	}
	
}
