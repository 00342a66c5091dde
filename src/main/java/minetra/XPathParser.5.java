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
 * Hand-written parser for a path-expression grammar. Each parse method leaves its result in
 * returnAST, and callers read it right after the call. Variable bindings for the context item,
 * position and size are kept in a scope stack so that nested steps and predicates resolve to their
 * own bindings.
 */
public class XPathParser extends LLkParser
 {

	
/**
 * These three names are the keys under which parsePathStep and parsePredicates declare bindings,
 * and parseAxisStep and the predicate code look them up. Renaming one breaks that link.
 */
public static final QName3 contextItemName = new QName3("", "", "%$");
public static final QName3 POSITION_VAR = new QName3("", "", "%position");
public static final QName3 sizeName = new QName3("", "", "%size");

private final VariableScope variables = new VariableScope();


/**
 * Must see at least one 107/108 token pair. For each pair, a setting is pushed under the resolved
 * name. The settings saved at the start are restored once the closing 47 has been matched.
 */
public final void parseLetExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode letExpr_AST = null;
		Token  qn = null;
		QueryAstNode qn_AST = null;
		Token  ev = null;
		QueryAstNode ev_AST = null;
		
		 // Snapshot taken before any push so that restoreSettings on line 149 drops every setting
		 // this expression pushed. If parsing throws before line 149, this method does not restore
		 // them.
		 DebugOptions.Setting settings = staticContext.getSettings(); 
		
		
		{
		int _cnt582=0;
		_loop582:
		do {
			if ((LA(1)==107)) {
				qn = LT(1);
				qn_AST = (QueryAstNode)astFactory.create(qn);
				match(107);
				ev = LT(1);
				ev_AST = (QueryAstNode)astFactory.create(ev);
				match(108);
				
							 // Strips one pair of matching outer quotes and the whitespace around
							 // the value. For example, " 'abc ' " becomes "abc". Mixed quotes such
							 // as "abc' are kept as they are.
							 String val = ev_AST.getText().trim();
							 if ((val.startsWith("\"") && val.endsWith("\"")) || 
								 (val.startsWith("'") && val.endsWith("'"))) {
								 val = val.substring(1,val.length() -1).trim();
							 }
					      staticContext.pushSetting(resolveQName(qn_AST.getText(), 0), 
					      							val);  
					
			}
			else {
				// No pair seen yet means the input does not fit this rule. After one or more
				// pairs, the first other token ends the loop.
				if ( _cnt582>=1 ) { break _loop582; } else {throw new NoViableAltException(LT(1), getFilename());}
			}
			
			_cnt582++;
		} while (true);
		}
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
		// An empty body is allowed: 47 directly after 46 adds no child, so the resulting tree has
		// only what was added before.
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
		 staticContext.restoreSettings(settings); 
		letExpr_AST = (QueryAstNode)currentAST.root;
		returnAST = letExpr_AST;
	}
	
	/**
	 * Builds left-nested predicate nodes. With a step a and two predicates, a[p][q] becomes
	 * PREDICATE(PREDICATE(a, p), q). With no predicates, the step tree is returned unchanged.
	 */
	public final void parsePredicates() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode predicates_2_AST = null;
		QueryAstNode p_2_AST = null;
		QueryAstNode e1_AST = null;
		NameBinding dot=null;
		NameBinding position=null;
		NameBinding size=null;
		
		
		parseStepExpr();
		p_2_AST = (QueryAstNode)returnAST;
		predicates_2_AST = (QueryAstNode)currentAST.root;
		predicates_2_AST = p_2_AST;
		// After the root is replaced, child is moved to the last child so that later addASTChild
		// calls append after the existing children. The same pattern follows each root replacement
		// in this file.
		currentAST.root = predicates_2_AST;
		currentAST.child = predicates_2_AST!=null &&predicates_2_AST.getFirstChildNode()!=null ?
			predicates_2_AST.getFirstChildNode() : predicates_2_AST;
		currentAST.advanceChildToEnd();
		{
		_loop594:
		do {
			if ((LA(1)==111)) {
				{
				QueryAstNode tmp156_AST = null;
				tmp156_AST = (QueryAstNode)astFactory.create(LT(1));
				match(111);
				// A fresh scope per predicate means names used inside it resolve to this
				// predicate's own context item, position and size, not to an outer step's. If
				// exprSequence throws, popScope below is not reached.
				variables.pushScope();
				dot = variables.declareVariable(contextItemName,true);
				position = variables.declareVariable(POSITION_VAR,true);
				size = variables.declareVariable(sizeName,true);
				{
				exprSequence();
				e1_AST = (QueryAstNode)returnAST;
				}
				QueryAstNode tmp158_AST = null;
				tmp158_AST = (QueryAstNode)astFactory.create(LT(1));
				match(112);
				predicates_2_AST = (QueryAstNode)currentAST.root;
				predicates_2_AST = (QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(7,"PREDICATE")).add(predicates_2_AST).add(e1_AST));
				// The three bindings are stored on the node in the order context item, position,
				// size, in leftExpr, inputExpr and outputExpr.
				predicates_2_AST.leftExpr = dot;
				predicates_2_AST.inputExpr = position;
				predicates_2_AST.outputExpr = size;
				
				variables.popScope();
				
				currentAST.root = predicates_2_AST;
				currentAST.child = predicates_2_AST!=null &&predicates_2_AST.getFirstChildNode()!=null ?
					predicates_2_AST.getFirstChildNode() : predicates_2_AST;
				currentAST.advanceChildToEnd();
				}
			}
			else {
				break _loop594;
			}
			
		} while (true);
		}
		returnAST = predicates_2_AST;
	}
	
	public final void parseSlashStep(
		QueryAstNode top
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode slashStep_3_AST = null;
		
		// The 109 token is consumed here. The 110 token is consumed inside parseDoubleSlashStep.
		switch ( LA(1)) {
		case 109:
		{
			match(109);
			parsePathStep(top);
			astFactory.addASTChild(currentAST, returnAST);
			slashStep_3_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 110:
		{
			parseDoubleSlashStep(top);
			astFactory.addASTChild(currentAST, returnAST);
			slashStep_3_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = slashStep_3_AST;
	}
	
	public final void parsePathStep(
		QueryAstNode top
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode nameTest_AST = null;
		
		// Declares a context-item binding before the step is parsed. parseAxisStep then finds it
		// and does not add its own context access. The "/" node carries the same binding in
		// leftExpr.
		variables.pushScope();
		NameBinding dot = variables.declareVariable(contextItemName,true);
		
		parsePredicates();
		astFactory.addASTChild(currentAST, returnAST);
		nameTest_AST = (QueryAstNode)currentAST.root;
		nameTest_AST = 
							(QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(6,"/")).add(top).add(nameTest_AST));
		nameTest_AST.leftExpr = dot;
		
		variables.popScope();
		
		currentAST.root = nameTest_AST;
		currentAST.child = nameTest_AST!=null &&nameTest_AST.getFirstChildNode()!=null ?
			nameTest_AST.getFirstChildNode() : nameTest_AST;
		currentAST.advanceChildToEnd();
		nameTest_AST = (QueryAstNode)currentAST.root;
		returnAST = nameTest_AST;
	}
	
	/**
	 * Rewrites "top // step" as a "/" step whose input is "//"(top, node test over "//" applied to
	 * the context item), and only then parses the step itself.
	 */
	public final void parseDoubleSlashStep(
		QueryAstNode top
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode doubleSlashStep_AST = null;
		
		match(110);
		
		// This binding is never declared in the variable scope. It is reachable only through
		// leftExpr on the created nodes. Its slot is bumped the same way as the fallback binding
		// in parseAxisStep.
		NameBinding internal = new NameBinding(contextItemName,true,false);
		QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
		var.leftExpr = internal;
		internal.slot++;
		QueryAstNode dos = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(120,"//")).add(var));
		QueryAstNode test = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(132,"node")).add(dos));
		top = (QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(6,"//")).add(top).add(test));
		top.leftExpr = internal;
		
		parsePathStep(top);
		astFactory.addASTChild(currentAST, returnAST);
		doubleSlashStep_AST = (QueryAstNode)currentAST.root;
		returnAST = doubleSlashStep_AST;
	}
	
	public final void parseStepExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode stepExpr_AST = null;
		
		switch ( LA(1)) {
		case 13:
		case 30:
		case 50:
		case 59:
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
		{
			parsePrimaryExpr();
			astFactory.addASTChild(currentAST, returnAST);
			stepExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 28:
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
		case 190:
		case 191:
		case 193:
		{
			parseAxisStep();
			astFactory.addASTChild(currentAST, returnAST);
			stepExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = stepExpr_AST;
	}
	
	public final void parseAxisStep() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode axisStep_AST = null;
		Token  d1 = null;
		QueryAstNode d1_AST = null;
		Token  d2 = null;
		QueryAstNode d2_AST = null;
		QueryAstNode n_AST = null;
		QueryAstNode axis_AST = null;
		QueryAstNode n1_AST = null;
		QueryAstNode test_AST = null;
		
			// When no enclosing step or predicate has declared a context item, a standalone
			// binding is made, and the finished step is wrapped at the end so that the context
			// item is supplied from outside.
			NameBinding symbol = variables.findVariable(contextItemName);
			boolean createContextAccess = false;
			if (symbol == null) {
				//no context available?!
				symbol = new NameBinding(contextItemName,true,false);
				symbol.slot++;
				createContextAccess = true;
			}
		
		
		switch ( LA(1)) {
		case 28:
		case 99:
		case 128:
		case 129:
		case 130:
		case 131:
		case 132:
		case 190:
		case 191:
		case 193:
		{
			parseNodeTest(0);
			n_AST = (QueryAstNode)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			axisStep_AST = (QueryAstNode)currentAST.root;
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
			QueryAstNode child;
			// A node test with no explicit axis gets an implicit axis. For type 193 it is the
			// attribute axis, carrying the test's qname. Otherwise it is the child axis.
			// setFirstChild puts that axis node in front of the test's existing children.
			if (n_AST.getType() == 193) {
				child = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(116,"Kattribute_axis")).add(var));
				child.qname = n_AST.qname;
			} else
				child = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(118,"Kchild_axis")).add(var));					
			axisStep_AST.setFirstChild( child );
			
			break;
		}
		case 113:
		{
			d1 = LT(1);
			d1_AST = (QueryAstNode)astFactory.create(d1);
			astFactory.addASTChild(currentAST, d1_AST);
			match(113);
			axisStep_AST = (QueryAstNode)currentAST.root;
			// Turns the matched token itself into a reference to the context item.
			axisStep_AST.setType(133);
			axisStep_AST.setText( "%$" );
			axisStep_AST.leftExpr = symbol;
			break;
		}
		case 114:
		{
			d2 = LT(1);
			d2_AST = (QueryAstNode)astFactory.create(d2);
			astFactory.addASTChild(currentAST, d2_AST);
			match(114);
			
			axisStep_AST = (QueryAstNode)currentAST.root;
			axisStep_AST.setType(133);
			axisStep_AST.setText( "%$" );
			axisStep_AST.leftExpr = symbol;
			// The context-item reference is wrapped in a ".." node, and that wrapper becomes the
			// root.
			axisStep_AST = (QueryAstNode)astFactory.make( (new ASTArray(2)).add((QueryAstNode)astFactory.create(121,"..")).add(axisStep_AST));
			currentAST.root = axisStep_AST;
			currentAST.child = axisStep_AST!=null &&axisStep_AST.getFirstChildNode()!=null ?
				axisStep_AST.getFirstChildNode() : axisStep_AST;
			currentAST.advanceChildToEnd();
			
			break;
		}
		case 115:
		case 116:
		{
			{
			switch ( LA(1)) {
			case 115:
			{
				QueryAstNode tmp167_AST = null;
				tmp167_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp167_AST);
				match(115);
				break;
			}
			case 116:
			{
				QueryAstNode tmp168_AST = null;
				tmp168_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp168_AST);
				match(116);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The node test is not added to the tree here. Only its type and qname are used. The
			// axis token node is retyped to 116 and becomes the step.
			parseNodeTest(1);
			n1_AST = (QueryAstNode)returnAST;
			axisStep_AST = (QueryAstNode)currentAST.root;
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
				
			axisStep_AST.setType(116);
			
			if (n1_AST.getType() == 28) {
				axisStep_AST.qname = n1_AST.qname;
			} else if (n1_AST.getType() == 132) {
				axisStep_AST.qname = resolveQName("*", 1);
			} else if (n1_AST.getType() == 193) {
				axisStep_AST.qname = n1_AST.qname;
			} else {
				// For any other kind of test, the step is replaced by a bare type-4 node and the
				// outer wrapping is suppressed, even if no context binding was found.
				createContextAccess = false;
				axisStep_AST = (QueryAstNode)astFactory.create(4);
			}
			
			axisStep_AST.setFirstChild( var );				
			currentAST.root = axisStep_AST;
			currentAST.child = axisStep_AST!=null &&axisStep_AST.getFirstChildNode()!=null ?
				axisStep_AST.getFirstChildNode() : axisStep_AST;
			currentAST.advanceChildToEnd();
			break;
		}
		case 117:
		{
			match(117);
			parseNodeTest(0);
			test_AST = (QueryAstNode)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
			test_AST.setFirstChild(var);
				
			break;
		}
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
		{
			parseAxisSpec();
			axis_AST = (QueryAstNode)returnAST;
			parseNodeTest(0);
			n1_AST = (QueryAstNode)returnAST;
			astFactory.addASTChild(currentAST, returnAST);
			
			QueryAstNode var = (QueryAstNode)astFactory.create(133, "%$");
			var.leftExpr = symbol;
			// The context reference feeds the axis node. The axis node is then made the node
			// test's first child, so the test is the root and the axis is its input.
			axis_AST.setFirstChild(var);
			
			
			n1_AST.setFirstChild(axis_AST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		axisStep_AST = (QueryAstNode)currentAST.root;
		
		// Only set when no binding was found on line 389 and line 502 did not clear it. The
		// wrapper carries the fallback binding in leftExpr.
		if (createContextAccess) {
			axisStep_AST = (QueryAstNode)astFactory.make( (new ASTArray(3)).add((QueryAstNode)astFactory.create(6)).add((QueryAstNode)astFactory.create(25)).add(axisStep_AST));
			axisStep_AST.leftExpr = symbol;
		}
		
		currentAST.root = axisStep_AST;
		currentAST.child = axisStep_AST!=null &&axisStep_AST.getFirstChildNode()!=null ?
			axisStep_AST.getFirstChildNode() : axisStep_AST;
		currentAST.advanceChildToEnd();
		axisStep_AST = (QueryAstNode)currentAST.root;
		returnAST = axisStep_AST;
	}
	
	public final void parsePrimaryExpr() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode primaryExpr_AST = null;
		
		switch ( LA(1)) {
		case 30:
		case 181:
		case 182:
		case 183:
		{
			literal();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 50:
		{
			match(50);
			QueryAstNode tmp173_AST = null;
			tmp173_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp173_AST);
			match(133);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			
			// Variable references must already be declared in an enclosing scope. For example, an
			// undeclared $x on line 4 throws error 3902 with "line 4: unknown variable $x".
			QName3 qn = resolveQName(primaryExpr_AST.getText(),3);
			NameBinding symbol = variables.findVariable(qn);
			if (symbol == null)
			   throw new MinetraException(3902,"line "+primaryExpr_AST.getLine()+": unknown variable $"+primaryExpr_AST.getText());
			primaryExpr_AST.leftExpr = symbol;
			
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 13:
		{
			unorderedExpr();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 134:
		{
			orderedExpr();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 59:
		{
			parenthesizedExpr();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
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
		{
			constructor();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 146:
		{
			functionCall();
			astFactory.addASTChild(currentAST, returnAST);
			primaryExpr_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = primaryExpr_AST;
	}
	
	public final void parseNodeTest(
		int axis
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode nodeTest_AST = null;
		
		switch ( LA(1)) {
		case 28:
		case 99:
		case 128:
		{
			parseNameTest(axis);
			astFactory.addASTChild(currentAST, returnAST);
			nodeTest_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 129:
		case 130:
		case 131:
		case 132:
		case 190:
		case 191:
		case 193:
		{
			nodeKindTest();
			astFactory.addASTChild(currentAST, returnAST);
			nodeTest_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = nodeTest_AST;
	}
	
	public final void parseAxisSpec() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode axisSpec_AST = null;
		
		switch ( LA(1)) {
		case 118:
		{
			QueryAstNode tmp183_AST = null;
			tmp183_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp183_AST);
			match(118);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 119:
		{
			QueryAstNode tmp184_AST = null;
			tmp184_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp184_AST);
			match(119);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 120:
		{
			QueryAstNode tmp185_AST = null;
			tmp185_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp185_AST);
			match(120);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 121:
		{
			QueryAstNode tmp186_AST = null;
			tmp186_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp186_AST);
			match(121);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 122:
		{
			QueryAstNode tmp187_AST = null;
			tmp187_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp187_AST);
			match(122);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 123:
		{
			QueryAstNode tmp188_AST = null;
			tmp188_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp188_AST);
			match(123);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 124:
		{
			QueryAstNode tmp189_AST = null;
			tmp189_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp189_AST);
			match(124);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 125:
		{
			QueryAstNode tmp190_AST = null;
			tmp190_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp190_AST);
			match(125);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 126:
		{
			QueryAstNode tmp191_AST = null;
			tmp191_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp191_AST);
			match(126);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		case 127:
		{
			QueryAstNode tmp192_AST = null;
			tmp192_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp192_AST);
			match(127);
			axisSpec_AST = (QueryAstNode)currentAST.root;
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = axisSpec_AST;
	}
	
	public final void parseNameTest(
		int axis
	) throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		QueryAstNode nodeNameTest_AST = null;
		
		switch ( LA(1)) {
		case 28:
		{
			QueryAstNode tmp193_AST = null;
			tmp193_AST = (QueryAstNode)astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp193_AST);
			match(28);
			break;
		}
		case 99:
		case 128:
		{
			{
			switch ( LA(1)) {
			case 99:
			{
				QueryAstNode tmp194_AST = null;
				tmp194_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp194_AST);
				match(99);
				break;
			}
			case 128:
			{
				QueryAstNode tmp195_AST = null;
				tmp195_AST = (QueryAstNode)astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp195_AST);
				match(128);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			nodeNameTest_AST = (QueryAstNode)currentAST.root;
			// Both alternatives are retyped to 28, so callers such as parseAxisStep see a single
			// name-test type.
			nodeNameTest_AST.setType(28);
			
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		nodeNameTest_AST = (QueryAstNode)currentAST.root;
		// The axis argument comes from the caller. parseAxisStep passes 1 only after tokens 115 or
		// 116, and 0 otherwise.
		nodeNameTest_AST.qname = resolveQName(nodeNameTest_AST.getText(),axis);
		nodeNameTest_AST = (QueryAstNode)currentAST.root;
		returnAST = nodeNameTest_AST;
	}
	

    /**
     * Pushed and restored by parseLetExpr. It also supplies the snapshot taken at the start of
     * that method.
     */
    private DebugOptions staticContext = new DebugOptions();
}
