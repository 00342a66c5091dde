/*
 * Walks an ANTLR tree built from an XPath or XPointer expression and assembles a tree of evaluator
 * objects, whose root parse returns. Each rule method matches the node it is handed, leaves the
 * next unread sibling in _retTree for its caller to read back, and returns the piece it built. The
 * rules descend from or, and, equality, relational, additive, multiplicative and unary levels down
 * to unions, paths, steps, node tests, function calls and literals. Two holders travel down the
 * rules: a BooleanHolder that is set when position() is called, and a StateFlags whose short
 * carries a result-type code (1 is a node set) and whose flag is cleared by location paths and by
 * calls such as last() or user functions. Predicates get fresh holders, and the values left in
 * them choose the predicate wrapper. A third holder, justChildren, is shared along a location path
 * and is cleared by axes and steps that leave the child axis.
 */
package minetra;

import antlr.CommonAST;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;
import org.w3c.dom.Node;

public class XPathTreeParser extends TreeParser {
	// axis codes as produced by axisName; 12 is preceding-sibling, 13 is self
	private final short axisNone = (short)0;
	private final short axisAncestor = (short)1;
	private final short axisAncestorOrSelf = (short)2;
	private final short axisAttribute = (short)3;
	private final short axisChild = (short)4;
	private final short axisDescendant = (short)5;
	private final short axisDescendantOrSelf = (short)6;
	private final short axisFollowing = (short)7;
	private final short axisFollowingSibling = (short)8;
	private final short axisNamespace = (short)9;
	private final short axisParent = (short)10;
	private final short axisPreceding = (short)11;

	/**
	 * Root of the evaluator tree. startXPath sets it and parse returns it, so it holds the result
	 * of the most recent parse call.
	 */
	private NodeQueryBase query;
	/**
	 * parse resets this to empty, and number sets it when a numeric literal cannot be converted.
	 */
	private String errorMessage;
	/**
	 * Collects each PrefixedName for which nameTest built an iterator, in the order the steps are
	 * walked. parse creates a fresh list before the walk and hands it to the root query
	 * afterwards.
	 */
	private SequenceList qNames;
	/**
	 * The XPathQuery handed to parse. It is passed into every wrapper built here that takes a
	 * context argument: filters, nested paths, unions, predicates and the XPointer iterators.
	 */
	private XPathQuery context;
	/**
	 * When false, the XPointer functions (string-range, range, range-inside, start-point,
	 * end-point, here, origin) and the point(), range() and range-to() tests throw XPathException
	 * with code 24 instead of building anything.
	 */
	private boolean xpointer;

	/**
	 * Entry point for one expression. The fields it sets are read by the rules during the walk, so
	 * they must be in place before startXPath runs. The returned object is the query field, typed
	 * as Object.
	 */
	public Object parse (AST asTree, XPathQuery owner, boolean xpointer) throws RecognitionException {
		this.context=owner;
		this.xpointer=xpointer;
		// Both resets come before the walk so that one parser instance can be reused: names
		// collected by an earlier parse would otherwise be handed to the new query.
		errorMessage = "";
		qNames = new SequenceList();
		startXPath ( asTree);
		// The names can only be attached after the walk, because nameTest adds to qNames while it
		// builds each step.
		query.setNames( qNames);
		return query;
	}
/**
 * Installs the token name table on the TreeParser base so that match failures and reported errors
 * can print token names instead of bare numbers.
 */
public XPathTreeParser() {
	tokenNames = _tokenNames;
}

	/**
	 * Top-level rule. It only stores what the query rule returns into the query field, so parse
	 * can read it after the walk.
	 */
	public final void startXPath(AST _t) throws RecognitionException {
		CommonAST startXPathRule_AST_in = (CommonAST)_t;
		
		try {
			query=query(_t);
			_t = _retTree;
		} catch (RecognitionException ex) {
			// Every rule recovers the same way: report the error through the TreeParser base, skip
			// the offending node, and still return whatever was built so far. A failed walk can
			// therefore leave null results behind.
			reportError(ex);
			if (_t != null) {_t = _t.getNextSibling();}
		}
		// Every rule ends by storing the next unread node in _retTree. The caller reads it back
		// straight after the call, which is how position in the tree moves between rules.
		_retTree = _t;
	}
	
	/**
	 * Parses one whole expression, then requires the SEMICOLON token that ends the top-level tree,
	 * and stamps the final result-type code on the returned object.
	 */
	public final NodeQueryBase  query(AST _t) throws RecognitionException {
		NodeQueryBase result;
		
		CommonAST query_AST_in = (CommonAST)_t;
		result = null;
		// Top-level holders. The type starts at 1 and is overwritten by whichever rule writes
		// last. For example, 1 + 2 = 3 ends with 2, because the equality tail writes after the
		// additive level has written 4.
		BooleanHolder positionAsked=new BooleanHolder(false);
		StateFlags resultType=new StateFlags((short)1);//1 is nodeset
		
		try {
			result=expr(_t,positionAsked,resultType);
			_t = _retTree;
			CommonAST tmp1_AST_in = (CommonAST)_t;
			// Token 55 is SEMICOLON. If it is missing, match throws, and the catch below skips one
			// node.
			match(_t,55);
			_t = _t.getNextSibling();
			// The code is read only after the whole expression is parsed, so it reflects the last
			// operator or operand that wrote it.
			result.setType(resultType.getShortValue());
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t != null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Starts the operator-precedence chain with an empty or-list. Parenthesised sub-expressions
	 * and function arguments re-enter here, so each gets its own list and never appends to an
	 * outer one.
	 */
	public final NodeQueryBase  expr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		CommonAST expr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			// A new list per call keeps the operands of nested expressions apart. The caller's
			// holders are passed through, so inner writes reach the caller.
			result=orExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t != null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses one and-level operand, then any number of or-tails. All operands go into a flat list,
	 * with no operator objects between them.
	 */
	public final NodeQueryBase  orExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList orList
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST orExpr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			result=andExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			orList.add(result);
			{
			_loop9:
			do {
				// A null node means the sibling list ran out. Substituting ASTNULL lets getType be
				// called, and its type does not match the loop token, so the loop ends.
				if (_t==null) _t=ASTNULL;
				// Token 21 is the or keyword. Each or-tail consumes the keyword and appends one
				// more operand to orList.
				if ((_t.getType()==21)) {
					orTail(_t,positionAsked,resultType,orList);
					_t = _retTree;
				}
				else {
					break _loop9;
				}
				
			} while (true);
			}
			// a or b or c leaves [a, b, c] in orList, and one OrExpression is built over all
			// three. A lone operand is returned as it is, so a plain path never gets an or
			// wrapper.
			if (orList.size() >1) {result=new OrExpression(orList);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Same shape as orExpr one level down. Operands are equality expressions, joined by token 20,
	 * the and keyword.
	 */
	public final NodeQueryBase  andExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList andList
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST andExpr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			result=equalityExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			andList.add(result);
			{
			_loop12:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==20)) {
					andTail(_t,positionAsked,resultType,andList);
					_t = _retTree;
				}
				else {
					break _loop12;
				}
				
			} while (true);
			}
			// An and-list of size one is returned unwrapped, so the and wrapper only appears when
			// an and keyword was really matched.
			if (andList.size() >1) {result=new AndExpression(andList);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Consumes one or keyword and the and-level operand after it, and appends that operand to the
	 * caller's list.
	 */
	public final void orTail(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList orList
	) throws RecognitionException {
		
		CommonAST orSign_AST_in = (CommonAST)_t;
		
		try {
			CommonAST tmp2_AST_in = (CommonAST)_t;
			match(_t,21);
			_t = _t.getNextSibling();
			NodeQueryBase followUp=andExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			// The code is written after the operand has been parsed, because the operand's own
			// rules write to the same holder. Writing 2 first would let a numeric or path operand
			// overwrite it.
			resultType.setShortValue((short)2);
			orList.add(followUp);
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
	/**
	 * Parses relational operands joined by EQ (40) or NE (41). Unlike the or and and levels, the
	 * operator object is kept in the list between operands.
	 */
	public final NodeQueryBase  equalityExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList eqList
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST equalityExpr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			result=relationalExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			eqList.add(result);
			{
			_loop16:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==40||_t.getType()==41)) {
					equalityTail(_t,positionAsked,resultType,eqList);
					_t = _retTree;
				}
				else {
					break _loop16;
				}
				
			} while (true);
			}
			// Unlike the or and and lists, this list alternates operand and operator object,
			// because each tail adds its operator before its right operand. a = b != c becomes [a,
			// EqualOperator, b, NotEqualOp, c].
			if (eqList.size() >1) {result=new SequenceEvaluator(eqList);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Consumes one and keyword and the equality-level operand after it. Like orTail, it sets code
	 * 2 only after the operand has written its own type.
	 */
	public final void andTail(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList andList
	) throws RecognitionException {
		
		CommonAST andSign_AST_in = (CommonAST)_t;
		
		try {
			CommonAST tmp4_AST_in = (CommonAST)_t;
			match(_t,20);
			_t = _t.getNextSibling();
			NodeQueryBase followUp=equalityExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			resultType.setShortValue((short)2);
			andList.add(followUp);
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
	/**
	 * Parses additive operands joined by the comparison tokens 42 to 45 (LE, LT, GE, GT). The list
	 * alternates operand and operator, like the equality level.
	 */
	public final NodeQueryBase  relationalExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList reList
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST relationalExpr_AST_in = (CommonAST)_t;
		result=null;
		
		try {
			result=additiveExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			reList.add(result);
			{
			_loop20:
			do {
				if (_t==null) _t=ASTNULL;
				if (((_t.getType() >= 42 && _t.getType() <= 45))) {
					relationalTail(_t,positionAsked,resultType,reList);
					_t = _retTree;
				}
				else {
					break _loop20;
				}
				
			} while (true);
			}
			// a < b <= c yields [a, LessThanOperator, b, LessOrEqualOperator, c], which is wrapped
			// in an OpChain. One operand alone is returned unwrapped.
			if (reList.size() >1) {result=new OpChain(reList);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles one EQ or NE. The operator object is appended before the right operand so that the
	 * list keeps its alternating order.
	 */
	public final void equalityTail(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList eqList
	) throws RecognitionException {
		
		CommonAST equalitySign_AST_in = (CommonAST)_t;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 40:
			{
				CommonAST tmp6_AST_in = (CommonAST)_t;
				match(_t,40);
				_t = _t.getNextSibling();
				eqList.add(new EqualOperator());
				NodeQueryBase followUp=relationalExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				// Code 2 is written after the right operand, for the same reason as in orTail.
				resultType.setShortValue((short)2);
				eqList.add(followUp);
				break;
			}
			case 41:
			{
				CommonAST tmp7_AST_in = (CommonAST)_t;
				match(_t,41);
				_t = _t.getNextSibling();
				eqList.add(new NotEqualOp());
				NodeQueryBase followUp=relationalExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				resultType.setShortValue((short)2);
				eqList.add(followUp);
				break;
			}
			default:
			{
				// The loop in equalityExpr only calls this on EQ or NE, so this branch is reached
				// only if the rule is called from somewhere else.
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
	/**
	 * Parses multiplicative operands joined by PLUS or DASH and collects them with their operator
	 * objects in one alternating list.
	 */
	public final NodeQueryBase  additiveExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList addList
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST additiveExpr_AST_in = (CommonAST)_t;
		result=null;
		
		try {
			result=multiplicativeExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			addList.add(result);
			{
			_loop24:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==39||_t.getType()==52)) {
					additiveTail(_t,positionAsked,resultType,addList);
					_t = _retTree;
				}
				else {
					break _loop24;
				}
				
			} while (true);
			}
			// Tokens 39 (PLUS) and 52 (DASH) build an alternating list as well. 1 + 2 - 3 becomes
			// [1, AddOperator, 2, SubtractOperator, 3]. A single operand is returned
			// unwrapped.
			if (addList.size() >1) {result=new OperandChain(addList);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Maps each comparison token to its operator object: 44 (GE), 42 (LE), 45 (GT), 43 (LT). The
	 * operator is appended before its right operand.
	 */
	public final void relationalTail(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList reList
	) throws RecognitionException {
		
		CommonAST relationalSign_AST_in = (CommonAST)_t;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 44:
			{
				CommonAST tmp9_AST_in = (CommonAST)_t;
				match(_t,44);
				_t = _t.getNextSibling();
				reList.add(new GreaterOrEqualOperator());
				NodeQueryBase followUp=additiveExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				// Code 2 is written after the additive operand, so a numeric right side such as a
				// > 1 + 2 still leaves the comparison's code 2.
				resultType.setShortValue((short)2);
				reList.add(followUp);
				break;
			}
			case 42:
			{
				CommonAST tmp10_AST_in = (CommonAST)_t;
				match(_t,42);
				_t = _t.getNextSibling();
				reList.add(new LessOrEqualOperator());
				NodeQueryBase followUp=additiveExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				resultType.setShortValue((short)2);
				reList.add(followUp);
				break;
			}
			case 45:
			{
				CommonAST tmp11_AST_in = (CommonAST)_t;
				match(_t,45);
				_t = _t.getNextSibling();
				reList.add(new GreaterThanOperator());
				NodeQueryBase followUp=additiveExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				resultType.setShortValue((short)2);
				reList.add(followUp);
				break;
			}
			case 43:
			{
				CommonAST tmp12_AST_in = (CommonAST)_t;
				match(_t,43);
				_t = _t.getNextSibling();
				reList.add(new LessThanOperator());
				NodeQueryBase followUp=additiveExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				resultType.setShortValue((short)2);
				reList.add(followUp);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
	/**
	 * Parses unary operands joined by STAR (46), mod (22) or div (23), into an alternating list
	 * like the additive level.
	 */
	public final NodeQueryBase  multiplicativeExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList multList
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST multiplicativeExpr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			result=unaryExpr(_t,positionAsked,resultType);
			_t = _retTree;
			multList.add(result);
			{
			_loop28:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==22||_t.getType()==23||_t.getType()==46)) {
					multiplicativeTail(_t,positionAsked,resultType,multList);
					_t = _retTree;
				}
				else {
					break _loop28;
				}
				
			} while (true);
			}
			// 6 div 2 * 3 yields [6, DivideOperator, 2, MultiplyOperator, 3], wrapped in an
			// OperandChain. One operand is returned as it is.
			if (multList.size() >1) {result=new OperandChain(multList);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles one PLUS (39) or DASH (52). The operator is appended first, then the multiplicative
	 * operand, and code 4 is written last.
	 */
	public final void additiveTail(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList addList
	) throws RecognitionException {
		
		CommonAST additiveSign_AST_in = (CommonAST)_t;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 39:
			{
				CommonAST tmp14_AST_in = (CommonAST)_t;
				match(_t,39);
				_t = _t.getNextSibling();
				addList.add(new AddOperator());
				NodeQueryBase followUp=multiplicativeExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				resultType.setShortValue((short)4);
				addList.add(followUp);
				break;
			}
			case 52:
			{
				CommonAST tmp15_AST_in = (CommonAST)_t;
				match(_t,52);
				_t = _t.getNextSibling();
				addList.add(new SubtractOperator());
				NodeQueryBase followUp=multiplicativeExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				resultType.setShortValue((short)4);
				addList.add(followUp);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
	/**
	 * Chooses between an ordinary union operand and a MINUS subtree. Any other token is a parse
	 * error.
	 */
	public final NodeQueryBase  unaryExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST unaryExpr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			// These are the tokens that can start a path or primary expression. The list is the
			// union of pathExpr's three branches, so a token added there has to be added here too.
			case 16:
			case 17:
			case 18:
			case 19:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 34:
			case 47:
			case 48:
			case 49:
			case 56:
			case 63:
			case 64:
			case 67:
			case 68:
			case 69:
			{
				result=unionExpr(_t,positionAsked,resultType,new SequenceList());
				_t = _retTree;
				break;
			}
			// Token 32 is MINUS, the tree node that carries one or more leading DASH children.
			case 32:
			{
				result=negatedExpr(_t,positionAsked,resultType);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles one STAR, mod or div token. The right operand is parsed by unaryExpr, so negated
	 * operands such as 2 * -x are accepted.
	 */
	public final void multiplicativeTail(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList multList
	) throws RecognitionException {
		
		CommonAST multiplicativeSign_AST_in = (CommonAST)_t;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 46:
			{
				CommonAST tmp17_AST_in = (CommonAST)_t;
				match(_t,46);
				_t = _t.getNextSibling();
				multList.add(new MultiplyOperator());
				NodeQueryBase followUp=unaryExpr(_t,positionAsked,resultType);
				_t = _retTree;
				// Code 4 is written after the operand, so a path operand such as 2 * a, which
				// writes 1, still ends as 4.
				resultType.setShortValue((short)4);
				multList.add(followUp);
				break;
			}
			case 22:
			{
				CommonAST tmp18_AST_in = (CommonAST)_t;
				match(_t,22);
				_t = _t.getNextSibling();
				multList.add(new ModuloOperator());
				NodeQueryBase followUp=unaryExpr(_t,positionAsked,resultType);
				_t = _retTree;
				resultType.setShortValue((short)4);
				multList.add(followUp);
				break;
			}
			case 23:
			{
				CommonAST tmp19_AST_in = (CommonAST)_t;
				match(_t,23);
				_t = _t.getNextSibling();
				multList.add(new DivideOperator());
				NodeQueryBase followUp=unaryExpr(_t,positionAsked,resultType);
				_t = _retTree;
				resultType.setShortValue((short)4);
				multList.add(followUp);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
	/**
	 * Parses one path expression, then any number of LINE-token tails. Each tail appends one more
	 * path to the flat union list.
	 */
	public final NodeQueryBase  unionExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList unionList
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST unionExpr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			result=pathExpr(_t,positionAsked,resultType);
			_t = _retTree;
			unionList.add(result);
			{
			_loop33:
			do {
				if (_t==null) _t=ASTNULL;
				// Token 38 is LINE. Each one is followed by another path expression.
				if ((_t.getType()==38)) {
					unionTail(_t,positionAsked,resultType,unionList);
					_t = _retTree;
				}
				else {
					break _loop33;
				}
				
			} while (true);
			}
			// Only two or more operands get a UnionExpressionBuilder, which also receives the
			// query context. A single path is passed through.
			if (unionList.size() >1) {result=new UnionExpressionBuilder(unionList,context);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Walks a MINUS subtree: at least one DASH child, then the operand. The operand is negated or
	 * not depending on how many dashes were counted.
	 */
	public final NodeQueryBase  negatedExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST invertedExpr_AST_in = (CommonAST)_t;
		int invertCount=0;
		result = null;
		
		try {
			// The MINUS node is saved so that, after its children are walked, the walk can resume
			// at its next sibling instead of somewhere inside the subtree.
			AST __t113 = _t;
			CommonAST tmp20_AST_in = (CommonAST)_t;
			match(_t,32);
			_t = _t.getFirstChild();
			int _cnt115=0;
			{
			_loop115:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==52)) {
					CommonAST tmp21_AST_in = (CommonAST)_t;
					match(_t,52);
					_t = _t.getNextSibling();
					invertCount++;
				}
				else {
					// _cnt115 counts the dashes matched. A MINUS node with no DASH child throws
					// NoViableAltException instead of being treated as a plain operand.
					if ( _cnt115>=1 ) { break _loop115; } else {throw new NoViableAltException(_t);}
				}
				
				_cnt115++;
			} while (true);
			}
			// Code 4 is written before the operand is parsed, so an operand rule that writes its
			// own code afterwards, such as a location path writing 1, has the last word.
			resultType.setShortValue((short)4);
			NodeQueryBase followUp=unionExpr(_t,positionAsked,resultType,new SequenceList());
			_t = _retTree;
			// Restore the saved MINUS node and step past it. The tree walk position does not
			// depend on where the operand left off.
			_t = __t113;
			_t = _t.getNextSibling();
			// an odd number of minus signs negates the operand
			if (invertCount%2==1) {result= new NegateExpression(followUp);} else {result= followUp;}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Dispatches on the first token: a primary expression with optional predicates and path, a
	 * CLASSNAME subtree holding a function call with optional predicates and path, or a plain
	 * location path.
	 */
	public final NodeQueryBase  pathExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST pathExpr_AST_in = (CommonAST)_t;
		result=null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			// NUMBER, LPAREN, DOLLAR and LITERAL start a primary expression, which filterExpr
			// parses together with its predicates and any trailing path.
			case 29:
			case 34:
			case 56:
			case 64:
			{
				result=filterExpr(_t,positionAsked,resultType);
				_t = _retTree;
				break;
			}
			// Token 30 is CLASSNAME. Its children are walked by filterPathExpr, and then the walk
			// resumes after the CLASSNAME node.
			case 30:
			{
				AST __t117 = _t;
				CommonAST tmp23_AST_in = (CommonAST)_t;
				match(_t,30);
				_t = _t.getFirstChild();
				result=filterPathExpr(_t,positionAsked,resultType);
				_t = _retTree;
				_t = __t117;
				_t = _t.getNextSibling();
				break;
			}
			// Tokens that start a location path: node-type keywords, axis subtrees, ABSDESC,
			// ABSCHILD, WILDCARD, DOT, DOTDOT, NCNAME and the point, range and range-to tests.
			case 16:
			case 17:
			case 18:
			case 19:
			case 25:
			case 26:
			case 27:
			case 28:
			case 47:
			case 48:
			case 49:
			case 63:
			case 67:
			case 68:
			case 69:
			{
				NodeIteratorBase followUp=locationPath(_t);
				_t = _retTree;
				// A bare location path always gives code 1 and clears the flag. In a predicate
				// such as a[@b], this makes step choose FilteredNodeSet instead of a constant
				// variant.
				resultType.setShortValue((short)1);
				resultType.setFlag(false);result= new NodeSetExpression(followUp);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Consumes one LINE token and the path after it, then sets code 1. A union is a node set
	 * whatever its operands wrote.
	 */
	public final void unionTail(AST _t,
		BooleanHolder positionAsked,StateFlags resultType,SequenceList unionList
	) throws RecognitionException {
		
		CommonAST unionSign_AST_in = (CommonAST)_t;
		
		try {
			CommonAST tmp25_AST_in = (CommonAST)_t;
			match(_t,38);
			_t = _t.getNextSibling();
			NodeQueryBase followUp=pathExpr(_t,positionAsked,resultType);
			_t = _retTree;
			resultType.setShortValue((short)1);
			unionList.add(followUp);
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
	/**
	 * Parses the children of a CLASSNAME node: a function call with its predicates, then
	 * optionally one DESCENDANTOP or CHILDOP path.
	 */
	public final NodeQueryBase  filterPathExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST fun_AST_in = (CommonAST)_t;
		NodeIteratorBase followUp2=null;
		result = null;
		
		try {
			NodeQueryBase followUp1=stepChain(_t,positionAsked,resultType);
			_t = _retTree;
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 31:
			case 33:
			{
				followUp2=absoluteStep(_t);
				_t = _retTree;
				break;
			}
			// Type 3 is the null lookahead from ASTNULL, meaning the CLASSNAME subtree has no
			// trailing path.
			case 3:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			
			// Without a trailing path the function result is returned as it is, and its code is
			// left as the call wrote it. With a path, a FilterExpression is built and the code
			// becomes 1.
			if (followUp2==null) {result=followUp1;}
			else {
			resultType.setShortValue((short)1);
			result=new FilterExpression(followUp1,followUp2,context);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses a primary expression with its predicates, then optionally a DESCENDANTOP or CHILDOP
	 * path. It combines them the same way filterPathExpr does.
	 */
	public final NodeQueryBase  filterExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST filter_AST_in = (CommonAST)_t;
		NodeIteratorBase followUp2=null;
		result = null;
		
		try {
			NodeQueryBase followUp1=filterExprChain(_t,positionAsked,resultType);
			_t = _retTree;
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 31:
			case 33:
			{
				followUp2=absoluteStep(_t);
				_t = _retTree;
				break;
			}
			// These are the tokens that may follow a filter expression at expression level:
			// operators, closing brackets and parentheses, COMMA, SEMICOLON, or the end of the
			// sibling list. Any of them means there is no trailing path.
			case 3:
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
				throw new NoViableAltException(_t);
			}
			}
			
			if (followUp2==null) {result=followUp1;}
			else {
			resultType.setShortValue((short)1);
			result=new FilterExpression(followUp1,followUp2,context);}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	
	/**
	 * Splits absolute paths (ABSDESC, ABSCHILD) from relative ones. For a relative path, it starts
	 * with a new justChildren holder set to true.
	 */
	public final NodeIteratorBase  locationPath(AST _t) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST locationPath_AST_in = (CommonAST)_t;
		result=null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 27:
			case 28:
			{
				result=absoluteLocationPath(_t);
				_t = _retTree;
				break;
			}
			case 16:
			case 17:
			case 18:
			case 19:
			case 25:
			case 26:
			case 47:
			case 48:
			case 49:
			case 63:
			case 67:
			case 68:
			case 69:
			{
				// The holder is created here and never read back. The relative path uses it only
				// to build its own nested steps.
				result=relativeLocationPath(_t,new BooleanHolder(true));
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses a function call, then folds each following LBRACK predicate around it, innermost
	 * first.
	 */
	public final NodeQueryBase  stepChain(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST func_AST_in = (CommonAST)_t;
		SequenceList predicateList=new SequenceList();
		result=null;
		
		try {
			NodeQueryBase followUp1=functionCall(_t,positionAsked,resultType);
			_t = _retTree;
			// Each predicate gets fresh holders. The predicate's position() call and result type
			// describe that predicate only, and never reach the holders of the enclosing
			// expression.
			BooleanHolder predicatePositionAsked=new BooleanHolder(false);
			StateFlags predicateResultType=new StateFlags((short)1);//1 is nodeset
			{
			_loop101:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==36)) {
					NodeQueryBase followUp2=predicate(_t,predicatePositionAsked,predicateResultType);
					_t = _retTree;
					// f()[1][2] builds PredicateFilter(2, PredicateFilter(1, f())). Each wrapper
					// records the position flag, type code and constant flag left by its own
					// predicate.
					followUp1=new PredicateFilter(followUp2,followUp1,predicatePositionAsked.getValue(),predicateResultType.getShortValue(),predicateResultType.isFlag(),context);
					predicatePositionAsked=new BooleanHolder(false);
					predicateResultType=new StateFlags((short)1);//1 is nodeset
				}
				else {
					break _loop101;
				}
				
			} while (true);
			}
			result=followUp1;
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles the path that follows a filter or function result. It starts from a fresh
	 * justChildren holder, so anything the path clears stays local to it.
	 */
	public final NodeIteratorBase  absoluteStep(AST _t) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST filterSign_AST_in = (CommonAST)_t;
		NodeIteratorBase followUp=null;
		result = null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 31:
			{
				CommonAST tmp30_AST_in = (CommonAST)_t;
				match(_t,31);
				_t = _t.getNextSibling();
				followUp=relativeLocationPath(_t,new BooleanHolder(true));
				_t = _retTree;
				// After DESCENDANTOP the path is nested under a DescendantOrSelfAnyNodeIterator with false for
				// justChildren. After CHILDOP it is used unchanged.
				result=new NestedLocationPath(new DescendantOrSelfAnyNodeIterator(),followUp,false,context);
				break;
			}
			case 33:
			{
				CommonAST tmp31_AST_in = (CommonAST)_t;
				match(_t,33);
				_t = _t.getNextSibling();
				// Token 33 is CHILDOP. The relative path after it is returned without a wrapper.
				followUp=relativeLocationPath(_t,new BooleanHolder(true));
				_t = _retTree;
				result=followUp;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Same loop as stepChain, with a primary expression in place of the function call. Each
	 * predicate wraps the result built so far, with its own fresh holders.
	 */
	public final NodeQueryBase  filterExprChain(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST filterExpr_AST_in = (CommonAST)_t;
		SequenceList predicateList=new SequenceList();
		result=null;
		
		try {
			NodeQueryBase followUp1=primaryExpr(_t,positionAsked,resultType);
			_t = _retTree;
			BooleanHolder predicatePositionAsked=new BooleanHolder(false);
			StateFlags predicateResultType=new StateFlags((short)1);//1 is nodeset
			{
			_loop104:
			do {
				if (_t==null) _t=ASTNULL;
				if ((_t.getType()==36)) {
					NodeQueryBase followUp2=predicate(_t,predicatePositionAsked,predicateResultType);
					_t = _retTree;
					followUp1=new PredicateFilter(followUp2,followUp1,predicatePositionAsked.getValue(),predicateResultType.getShortValue(),predicateResultType.isFlag(),context);
					predicatePositionAsked=new BooleanHolder(false);
					predicateResultType=new StateFlags((short)1);//1 is nodeset
				}
				else {
					break _loop104;
				}
				
			} while (true);
			}
			result=followUp1;
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses one step, then optionally a CHILDOP or DESCENDANTOP with the rest of the path. The
	 * rest recurses back into this rule, so a/b/c becomes Nested(a, Nested(b, c)).
	 */
	public final NodeIteratorBase  relativeLocationPath(AST _t,
		BooleanHolder justChildren
	) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST relativeLocationPath_AST_in = (CommonAST)_t;
		NodeIteratorBase followUp2=null;
		result = null;
		
		try {
			// step can clear justChildren through an axis such as parent:: or through range-to.
			// The holder is shared with the recursive call, so a later step can clear it for this
			// level too.
			NodeIteratorBase followUp1=step(_t,justChildren);
			_t = _retTree;
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 31:
			case 33:
			{
				// abbreviatedStep recurses into relativeLocationPath with the same holder, and it
				// clears the holder itself after DESCENDANTOP.
				followUp2=abbreviatedStep(_t,justChildren);
				_t = _retTree;
				break;
			}
			case 3:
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
				throw new NoViableAltException(_t);
			}
			}
			
			if (followUp2==null){result=followUp1;}
			else {
			// The value is read only after the rest of the path has been parsed. For
			// a/b/ancestor::c, the ancestor step clears the holder, and both enclosing levels then
			// pass false.
			result=new NestedLocationPath(followUp1,followUp2,justChildren.getValue(),context); }
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Matches NCNAME LPAREN, an optional argument list, and RPAREN. It then picks the function by
	 * its exact name text, checks the argument count, writes the result-type code, and builds the
	 * matching object. Unknown names become user functions.
	 */
	public final NodeQueryBase  functionCall(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST functionCall_AST_in = (CommonAST)_t;
		CommonAST ncName = null;
		result=null;
		NodeQueryBase arg1=null;
		NodeQueryBase arg2=null;
		NodeQueryBase arg3=null;
		NodeQueryBase arg4=null;
		SequenceList argList=new SequenceList();
		
		try {
			ncName = (CommonAST)_t;
			match(_t,63);
			_t = _t.getNextSibling();
			CommonAST tmp35_AST_in = (CommonAST)_t;
			match(_t,34);
			_t = _t.getNextSibling();
			if (_t==null) _t=ASTNULL;
			// An argument list starts with any expression-start token, MINUS included. RPAREN (35)
			// means a call with no arguments.
			switch ( _t.getType()) {
			case 16:
			case 17:
			case 18:
			case 19:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 34:
			case 47:
			case 48:
			case 49:
			case 56:
			case 63:
			case 64:
			case 67:
			case 68:
			case 69:
			{
				argumentList(_t,argList,resultType);
				_t = _retTree;
				break;
			}
			case 35:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			CommonAST tmp36_AST_in = (CommonAST)_t;
			match(_t,35);
			_t = _t.getNextSibling();
			
			// Arguments are taken from the iterator in source order. Each branch reads as many as
			// its arity check has allowed.
			int size=argList.size();
			ObjectSequenceIterator iterator=argList.toSequence();
				/* functions on  node-sets */
			if (ncName.getText().equals("last")) {
			// A wrong argument count throws XPathException with code 9 and the function name,
			// before any object is built.
			if (size !=0)
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)4);
			resultType.setFlag(false);
			// last() writes code 4 and clears the flag, so in a predicate like a[last()] step
			// picks NumericPredicateNodeSet.
			result=new SizeExpr();
			}
			else
				if (ncName.getText().equals("position")) {
			if (size !=0)
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)4);
			resultType.setFlag(false);
			// This writes into the caller's holder. The predicate loops pass that value on to the
			// wrapper they build, and also use it to choose between ConstantPredicateIterator and
			// FilteredNodeSet variants.
			positionAsked.setValue(true);
			result=new DefaultExpression();
			}
			else
				if (ncName.getText().equals("count")) {
			// count takes exactly one argument and gives code 4. The argument keeps the flag its
			// own parse left.
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			
			resultType.setShortValue((short)4);
			result = new WrappedExpression( (NodeQueryBase)iterator.nextItem() );
			}
			else if (ncName.getText().equals("id")) {
			if (!(size==1)){
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			}
			resultType.setShortValue((short)1);
			// id takes exactly one argument and gives code 1, wrapping an IdFunctionNodeSet in a
			// NodeSetExpression.
			result= new NodeSetExpression(new IdFunctionNodeSet( (NodeQueryBase)iterator.nextItem() ));
			}
			else if (ncName.getText().equals("local-name")) {
			if (!(size<=1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			// For local-name, namespace-uri, name, string, string-length, normalize-space and
			// number, a call with no argument clears the flag. A call with one argument keeps the
			// flag its argument left.
			if ( size==0) {resultType.setFlag(false);}
			resultType.setShortValue((short)3);
			result= new LocalNameExpr( (NodeQueryBase)iterator.nextItem() );
			}
			else
				if (ncName.getText().equals("namespace-uri")) {
			if (!(size<=1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			if ( size==0) {resultType.setFlag(false);}
			resultType.setShortValue((short)3);
			result = new NamespaceUriExpression( (NodeQueryBase)iterator.nextItem() );
			}
			else
				if (ncName.getText().equals("name")) {
			if (!(size<=1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			if ( size==0) {resultType.setFlag(false);}
			resultType.setShortValue((short)3);
			result = new StringValueExpression( (NodeQueryBase)iterator.nextItem() );
			}
				/* string functions */
			else
				if (ncName.getText().equals("string")) {
			if (!(size<=1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			if ( size==0) {resultType.setFlag(false);}
			resultType.setShortValue((short)3);
			result = new WrappedResult( (NodeQueryBase)iterator.nextItem() );
			}
			else
				if (ncName.getText().equals("concat")) {
			if (!(size>=2))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)3);
			// concat receives the whole argument list instead of single items, so it accepts any
			// count of two or more.
			result = new ConcatExpression(argList);
				}
			else if (ncName.getText().equals("starts-with")) {
			// starts-with and contains take exactly two arguments, in source order, and give code
			// 2.
			if (!(size==2))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)2);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 = (NodeQueryBase) iterator.nextItem();
			result = new StartsWith(arg1,arg2);
			}
			else if (ncName.getText().equals("contains")) {
			if (!(size==2))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)2);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 =(NodeQueryBase) iterator.nextItem();
			result = new ContainsExpression(arg1,arg2);
			}
			else
				if (ncName.getText().equals("substring-before")) {
			if (!(size==2))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)3);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 = (NodeQueryBase) iterator.nextItem();
			result = new SubstringBeforeExpr(arg1,arg2);
			}
			else
				if (ncName.getText().equals("substring-after")){
			if (!(size==2))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)3);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 = (NodeQueryBase) iterator.nextItem();
			result = new SubstringAfterOperator(arg1,arg2);
			}
			else if (ncName.getText().equals("substring")) {
			if(!((size>=2)&&(size<=3)))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)3);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 = (NodeQueryBase) iterator.nextItem();
			// substring(s, 2) passes null as the third argument, and substring(s, 2, 3) passes all
			// three. Any other count has already thrown.
			if (size==2) {
			result = new SubstringExpr(arg1,arg2,null);}
			else{
			arg3 = (NodeQueryBase) iterator.nextItem();
			result = new SubstringExpr(arg1,arg2,arg3);
			}
			}
			else if (ncName.getText().equals("string-length")) {
			if (!(size<=1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			if ( size==0) {resultType.setFlag(false);}
			resultType.setShortValue((short)4);
			result = new StringLengthExpr( (NodeQueryBase)iterator.nextItem());
			}
			else if (ncName.getText().equals("normalize-space")) {
			if (!(size<=1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			if ( size==0) {resultType.setFlag(false);}
			resultType.setShortValue((short)3);
			result = new NormalizeSpaceExpr( (NodeQueryBase)iterator.nextItem());
			}
			else if (ncName.getText().equals("translate")) {
			// translate requires exactly three arguments and gives code 3.
			if (!(size==3))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)3);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 = (NodeQueryBase) iterator.nextItem();
			arg3 = (NodeQueryBase) iterator.nextItem();
			result = new CharacterTranslator(arg1,arg2,arg3); 			
			} 
			/* boolean functions */
			else if (ncName.getText().equals("boolean")) {
			// boolean, not, true and false all give code 2, after the count check: exactly one
			// argument for the first two, none for the last two.
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)2);
			result = new BooleanValueExpr((NodeQueryBase) iterator.nextItem());
			}
			else if (ncName.getText().equals("not")) {
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)2);
			result = new NotExpr((NodeQueryBase)(iterator.nextItem()));
			}
			else if (ncName.getText().equals("true")) {
			if (size !=0)
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)2);
			result = new TrueExpression();
			}
			else if (ncName.getText().equals("false")) {
			if (size !=0)
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)2);
			result = new FalseExpression();
			}
			else if (ncName.getText().equals("lang")) {
			if (size !=1)
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)2);
			// lang also clears the flag even though it takes one argument, unlike the one-argument
			// string functions above.
			resultType.setFlag(false);
			result = new LangExpr( (NodeQueryBase)iterator.nextItem() );
			}
			/* number functions */
			else if (ncName.getText().equals("number")) {
			// number, sum, floor, ceiling and round give code 4. Only number accepts zero
			// arguments, and it clears the flag when called that way.
			if (!(size<=1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			if ( size==0) {resultType.setFlag(false);}
			resultType.setShortValue((short)4);
			result = new NumericExpression((NodeQueryBase)(iterator.nextItem()));
			}
			else if (ncName.getText().equals("sum")) {
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)4);
			result = new SumExpr((NodeQueryBase)(iterator.nextItem()));
			}
			else if (ncName.getText().equals("floor")) {
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)4);
			result = new FloorFunction((NodeQueryBase)(iterator.nextItem()));
			}
			else  if (ncName.getText().equals("ceiling")) {
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)4);
			result = new CeilExpr((NodeQueryBase)(iterator.nextItem()));
			}
			else if (ncName.getText().equals("round")) {
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)4);
			result = new RoundExpr((NodeQueryBase)(iterator.nextItem()));
			}
			else if (ncName.getText().equals("getNodesByKey")) {
			// getNodesByKey requires exactly two arguments and gives code 1.
			if (!(size==2))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 = (NodeQueryBase) iterator.nextItem();
			result = new ConcatExpr(arg1,arg2);}
			else if (ncName.getText().equals("string-range")) {
			// The XPointer check comes before the count check. In plain XPath mode, string-range()
			// with a wrong count reports code 24, not 9.
			if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY",ncName.getText());}
			if(!((size>=2)&&(size<=4)))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			arg1 = (NodeQueryBase) iterator.nextItem();
			arg2 = (NodeQueryBase) iterator.nextItem();
			// string-range accepts 2 to 4 arguments and fills the missing ones with null.
			// string-range(a, "x", 2) passes arg3 and a null arg4.
			if (size==2) {
			result = new NodeSetExpression(new SubstringRangeIterator(arg1,arg2,null,null,context));
			}
			else if (size==3)
				{arg3 = (NodeQueryBase) iterator.nextItem();
			result = new NodeSetExpression(new SubstringRangeIterator(arg1,arg2,arg3,null,context));
				}
				else
				{arg3 = (NodeQueryBase) iterator.nextItem();
			arg4 = (NodeQueryBase) iterator.nextItem();
			result = new NodeSetExpression(new SubstringRangeIterator(arg1,arg2,arg3,arg4,context));	
				}
		        }
			else if (ncName.getText().equals("range")) {
			// range, range-inside, start-point and end-point each need XPointer mode and exactly
			// one argument. Each gives code 1 and a NodeSetExpression over its iterator.
			if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY",ncName.getText());}
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			result = new NodeSetExpression(
			new RangeNodeSet(
			(NodeQueryBase)(iterator.nextItem()),context
			));
			}
			else if (ncName.getText().equals("range-inside")) {
			if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY",ncName.getText());}
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			result = new NodeSetExpression(
			new LocationSetSpanIterator(
			(NodeQueryBase)(iterator.nextItem()),context
			));
			}
			else if (ncName.getText().equals("start-point")) {
			if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY",ncName.getText());}
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			result = new NodeSetExpression(new RangeLocationIterator((NodeQueryBase)(iterator.nextItem()),context));
			}
			else if (ncName.getText().equals("end-point")) {
			if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY",ncName.getText());}
			if (!(size==1))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			result = new NodeSetExpression(new LocationIterator((NodeQueryBase)(iterator.nextItem()),context));}
			else if (ncName.getText().equals("here")) {
			// here and origin need XPointer mode and take no arguments. Both give code 1.
			if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY",ncName.getText());}
			if (!(size==0))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			result = new NodeSetExpression( new HereFunction());
			}
			else if (ncName.getText().equals("origin")) {
			if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY",ncName.getText());}
			if (!(size==0))
				throw new XPathException(9,"USER SPECIFIED METHOD CALLED WITH WRONG NUMBER OF ARGS",ncName.getText());
			resultType.setShortValue((short)1);
			result = new NodeSetExpression(new HereFunction());}
			else
			{ //user defined extension function
			// Any other name becomes a UserFunction over the full argument list, with code 5 and a
			// cleared flag. In step, this combination selects FilteredNodeIterator.
			result= new UserFunction(ncName.getText(),argList);
			resultType.setFlag(false);
			resultType.setShortValue((short)5);
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Matches LBRACK, the predicate expression and RBRACK. The holders passed in are the fresh
	 * ones the caller made for this predicate, so the caller can read them afterwards.
	 */
	public final NodeQueryBase  predicate(AST _t,
		BooleanHolder positionAsked,StateFlags  resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST predicate_AST_in = (CommonAST)_t;
		result=null;
		
		try {
			CommonAST tmp37_AST_in = (CommonAST)_t;
			match(_t,36);
			_t = _t.getNextSibling();
			result=predicateExpr(_t,positionAsked,resultType);
			_t = _retTree;
			CommonAST tmp38_AST_in = (CommonAST)_t;
			match(_t,37);
			_t = _t.getNextSibling();
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses a variable reference, a parenthesised expression, a string literal or a number. Each
	 * writes its own result-type code.
	 */
	public final NodeQueryBase  primaryExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST primaryExpr_AST_in = (CommonAST)_t;
		CommonAST l = null;
		result=null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 56:
			{
				result=variableReference(_t,positionAsked,resultType);
				_t = _retTree;
				break;
			}
			case 34:
			{
				CommonAST tmp39_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				// The parenthesised expression gets the caller's holders, so (position()) still
				// marks the enclosing predicate, and the inner expression's type becomes the outer
				// type.
				result=expr(_t,positionAsked,resultType);
				_t = _retTree;
				CommonAST tmp40_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				break;
			}
			case 64:
			{
				l = (CommonAST)_t;
				match(_t,64);
				_t = _t.getNextSibling();
				resultType.setShortValue((short) 3);	
				// The literal's token text is used as it stands. Code 3 is written before the
				// object is built.
				result=new QuotedStringLiteral(l.getText());
				break;
			}
			case 29:
			{
				result=number(_t);
				_t = _retTree;
				resultType.setShortValue((short)4);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Matches DOLLAR and a qualified name. The result-type code is not fixed here; it is copied
	 * from the VariableReference object.
	 */
	public final NodeQueryBase  variableReference(AST _t,
		BooleanHolder PositionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST variableReference_AST_in = (CommonAST)_t;
		PrefixedName name = null;
		result=null;
		
		try {
			CommonAST tmp41_AST_in = (CommonAST)_t;
			match(_t,56);
			_t = _t.getNextSibling();
			name=qName(_t);
			_t = _retTree;
			result= new VariableReference(name);
			// The type comes from the built object, so a variable's code depends on what
			// VariableReference reports. This code is not always 1.
			resultType.setShortValue(result.getType());
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Rebuilds a numeric literal from the children of a NUMBER node: an INTEGER, optionally a DOT,
	 * and then optionally a second INTEGER. The pieces are concatenated and converted with
	 * Double.valueOf.
	 */
	public final NodeQueryBase  number(AST _t) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST number_AST_in = (CommonAST)_t;
		CommonAST integerPart = null;
		CommonAST point = null;
		CommonAST fraction = null;
		String num="";
		result=null;
		
		try {
			AST __t134 = _t;
			CommonAST tmp42_AST_in = (CommonAST)_t;
			match(_t,29);
			_t = _t.getFirstChild();
			integerPart = (CommonAST)_t;
			// The first child must be INTEGER (65). A NUMBER node that starts with a DOT is
			// rejected here.
			match(_t,65);
			_t = _t.getNextSibling();
			num += integerPart.getText();
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 48:
			{
				point = (CommonAST)_t;
				match(_t,48);
				_t = _t.getNextSibling();
				// Children INTEGER "3", DOT "." and INTEGER "25" build the string "3.25", which
				// becomes 3.25. Without a fraction, "3." is built, which Double.valueOf also
				// accepts.
				num +=point.getText();
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 65:
				{
					fraction = (CommonAST)_t;
					match(_t,65);
					_t = _t.getNextSibling();
					num +=fraction.getText();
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
			// Restore the NUMBER node and step past it, so the caller resumes after the whole
			// literal.
			_t = __t134;
			_t = _t.getNextSibling();
			try{Double value= Double.valueOf(num);result= new NumberLiteral(value.doubleValue());}
			catch (NumberFormatException e){errorMessage="INVALID NUMBER ENCOUNTERED";
			throw new XPathException(1,"INVALID NUMBER ENCOUNTERED");}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles the two absolute path subtrees. Each one must open with its own operator child,
	 * optionally followed by a relative path.
	 */
	public final NodeIteratorBase  absoluteLocationPath(AST _t) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST absoluteLocationPath_AST_in = (CommonAST)_t;
		NodeIteratorBase followUp=null;
		result=null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 27:
			{
				AST __t121 = _t;
				CommonAST tmp44_AST_in = (CommonAST)_t;
				match(_t,27);
				_t = _t.getFirstChild();
				CommonAST tmp45_AST_in = (CommonAST)_t;
				// Under ABSDESC (27), the first child must be DESCENDANTOP (31).
				match(_t,31);
				_t = _t.getNextSibling();
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 16:
				case 17:
				case 18:
				case 19:
				case 25:
				case 26:
				case 47:
				case 48:
				case 49:
				case 63:
				case 67:
				case 68:
				case 69:
				{
					followUp=relativeLocationPath(_t,new BooleanHolder(true));
					_t = _retTree;
					break;
				}
				// Null lookahead means the absolute operator has no path after it.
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
				// ABSDESC must hold DESCENDANTOP. Alone it yields a DescendantOrSelfAnyNodeIterator, and with a path
				// the path is nested under a DescendantOrSelfAnyNodeIterator and wrapped.
				if (followUp==null) {result= new DescendantOrSelfAnyNodeIterator();} 
				else {result=  new LocationPathWrapper(new NestedLocationPath(new DescendantOrSelfAnyNodeIterator(),followUp,false,context));}
				_t = __t121;
				_t = _t.getNextSibling();
				break;
			}
			case 28:
			{
				AST __t122 = _t;
				CommonAST tmp46_AST_in = (CommonAST)_t;
				match(_t,28);
				_t = _t.getFirstChild();
				CommonAST tmp47_AST_in = (CommonAST)_t;
				// Under ABSCHILD (28), the first child must be CHILDOP (33).
				match(_t,33);
				_t = _t.getNextSibling();
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 16:
				case 17:
				case 18:
				case 19:
				case 25:
				case 26:
				case 47:
				case 48:
				case 49:
				case 63:
				case 67:
				case 68:
				case 69:
				{
					followUp=relativeLocationPath(_t,new BooleanHolder(true));
					_t = _retTree;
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
				// With no path, ABSCHILD yields a SelfNodeIterator. With a path, the path is
				// wrapped in a LocationPathWrapper without any descendant nesting.
				if (followUp==null) {result= new SelfNodeIterator(); } 
				else {result=  new LocationPathWrapper(followUp);}
				_t = __t122;
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses one step: DOT, DOTDOT, or an optional axis with a node test and any number of
	 * predicates. Predicates are only looked for in the third form.
	 */
	public final NodeIteratorBase  step(AST _t,
		BooleanHolder justChildren
	) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST step_AST_in = (CommonAST)_t;
		short axis=(short)0;
		SequenceList predicateList=new SequenceList();
		result=null;
		BooleanHolder predicatePositionAsked=null;
		StateFlags predicateResultType=null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			// DOT (48) gives a self iterator and DOTDOT (49) a parent iterator. Neither touches
			// justChildren.
			case 48:
			{
				CommonAST tmp48_AST_in = (CommonAST)_t;
				match(_t,48);
				_t = _t.getNextSibling();
				result=new SelfAnyNodeIterator();
				break;
			}
			case 49:
			{
				CommonAST tmp49_AST_in = (CommonAST)_t;
				match(_t,49);
				_t = _t.getNextSibling();
				result=new ParentAnyNodeIterator();
				break;
			}
			case 16:
			case 17:
			case 18:
			case 19:
			case 25:
			case 26:
			case 47:
			case 63:
			case 67:
			case 68:
			case 69:
			{
				{
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				// With no AXIS or AXISAT node, axis stays at axisNone, and the node test rules
				// treat that as the child axis.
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
				// AXIS (25) and AXISAT (26) are subtrees. axisSpecifier walks them and may clear
				// justChildren.
				case 25:
				case 26:
				{
					axis=axisSpecifier(_t,justChildren);
					_t = _retTree;
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				}
				// The axis is passed by value, but justChildren is shared, so range-to inside the
				// node test can clear it for the whole path.
				NodeIteratorBase followUp1=nodeTest(_t,axis,justChildren);
				_t = _retTree;
				predicatePositionAsked=new BooleanHolder(false);
				predicateResultType=new StateFlags((short)1);//1=nodeset
				{
				_loop126:
				do {
					if (_t==null) _t=ASTNULL;
					if ((_t.getType()==36)) {
						NodeQueryBase followUp2=predicate(_t,predicatePositionAsked,predicateResultType);
						_t = _retTree;
						// Each predicate's code and flag choose the wrapper, checked in this
						// order: numeric and constant; numeric; constant; code 5; everything else.
						short type=predicateResultType.getShortValue();
						boolean constant=predicateResultType.isFlag();
						// a[last()] has code 4 with the flag cleared, so it takes
						// NumericPredicateNodeSet. a[@b] has code 1 with the flag cleared, so it
						// falls through to FilteredNodeSet. Code 5 is only tested once the flag is
						// known to be false.
						if ((type==4)&&(constant)) followUp1= new PositionalPredicateIterator(followUp2,followUp1,context);
						else if ((type==4)&&(!constant)) followUp1= new NumericPredicateNodeSet(followUp2,followUp1,context);
						else if ((type!=4)&&(constant)) followUp1= new ConstantPredicateIterator(followUp2,followUp1,predicatePositionAsked.getValue(),context);
						else if (type==5) followUp1= new FilteredNodeIterator(followUp2,followUp1,context);
						else followUp1= new FilteredNodeSet(followUp2,followUp1,predicatePositionAsked.getValue(),context);
						// Fresh holders for the next predicate, so a[position()=1][@b] does not
						// carry the first predicate's position flag into the second wrapper.
						predicatePositionAsked=new BooleanHolder(false);
						predicateResultType=new StateFlags((short)1);//1=nodeset
					}
					else {
						break _loop126;
					}
					
				} while (true);
				}
				result= followUp1;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles the operator between two steps and the rest of the path after it. The caller's
	 * justChildren holder is passed on, so clears made further along the path reach back to the
	 * caller.
	 */
	public final NodeIteratorBase  abbreviatedStep(AST _t,
		BooleanHolder justChildren
	) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST childop_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 31:
			{
				CommonAST tmp52_AST_in = (CommonAST)_t;
				match(_t,31);
				_t = _t.getNextSibling();
				NodeIteratorBase followUp=relativeLocationPath(_t,justChildren);
				_t = _retTree;
				// After DESCENDANTOP the rest is nested under a DescendantOrSelfAnyNodeIterator with false for
				// justChildren, and the enclosing path is no longer children only, as after an
				// explicit descendant axis. After CHILDOP it is returned as is. absoluteStep follows
				// the same rule.
				result= new NestedLocationPath(new DescendantOrSelfAnyNodeIterator(),followUp,false,context);
				justChildren.setValue(false);
				break;
			}
			case 33:
			{
				CommonAST tmp53_AST_in = (CommonAST)_t;
				match(_t,33);
				_t = _t.getNextSibling();
				// After CHILDOP, the rest of the path comes back as it is. The holder is passed
				// through, so a later axis step can still clear it.
				result=relativeLocationPath(_t,justChildren);
				_t = _retTree;
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Turns an AXIS subtree into an axis code through axisName, or an AXISAT subtree into
	 * axisAttribute. Each subtree is walked and then left at its next sibling.
	 */
	public final short  axisSpecifier(AST _t,
		BooleanHolder justChildren
	) throws RecognitionException {
		short axis;
		
		
		CommonAST axisSpecifier_AST_in = (CommonAST)_t;
		axis=0;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 25:
			{
				AST __t128 = _t;
				CommonAST tmp54_AST_in = (CommonAST)_t;
				match(_t,25);
				_t = _t.getFirstChild();
				axis=axisName(_t,justChildren);
				_t = _retTree;
				_t = __t128;
				_t = _t.getNextSibling();
				break;
			}
			case 26:
			{
				AST __t129 = _t;
				CommonAST tmp55_AST_in = (CommonAST)_t;
				match(_t,26);
				_t = _t.getFirstChild();
				CommonAST tmp56_AST_in = (CommonAST)_t;
				// AXISAT must hold an AT (50) child. The attribute axis leaves justChildren as it
				// was.
				match(_t,50);
				_t = _t.getNextSibling();
				axis=axisAttribute;
				_t = __t129;
				_t = _t.getNextSibling();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return axis;
	}
	
	/**
	 * Routes the node test by token: text, comment, node, point, range and range-to go to
	 * nodeTypeTest, NCNAME and WILDCARD go to nameTest, and processing-instruction is handled
	 * here.
	 */
	public final NodeIteratorBase  nodeTest(AST _t,
		short axis,BooleanHolder justChildren
	) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST nodeTest_AST_in = (CommonAST)_t;
		CommonAST name = null;
		result = null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 16:
			case 17:
			case 19:
			case 67:
			case 68:
			case 69:
			{
				result=nodeTypeTest(_t,axis,justChildren);
				_t = _retTree;
				break;
			}
			case 63:
			case 47:
			{
				result=nameTest(_t,axis);
				_t = _retTree;
				break;
			}
			// processing-instruction(), with an optional LITERAL target, is handled here instead
			// of in nodeTypeTest because of the target.
			case 18:
			{
				CommonAST tmp57_AST_in = (CommonAST)_t;
				match(_t,18);
				_t = _t.getNextSibling();
				CommonAST lparen1_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				if (_t==null) _t=ASTNULL;
				switch ( _t.getType()) {
				case 64:
				{
					name = (CommonAST)_t;
					match(_t,64);
					_t = _t.getNextSibling();
					break;
				}
				case 35:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(_t);
				}
				}
				CommonAST rparen1_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				if (axis==axisNone) {axis=axisChild;}
				if (name!=null)//processing-instruction with a target literal
				{switch (axis){
				case axisAncestor: result =   new AncestorPiTargetIterator(name.getText());break;
				case axisAncestorOrSelf: result =   new AncestorOrSelfPiTargetIterator(name.getText());break;
				case axisAttribute: result =   new ValueCursor(name.getText());break; 
				case axisChild: result =   new ProcessingInstructionNodeSet(name.getText());break;
				case axisDescendant: result =   new PiTargetCursor(name.getText());break; 
				case axisDescendantOrSelf: result =   new PiIterator(name.getText());break; 
				case axisFollowing: result =   new ProcessingInstructionCursor(name.getText());break; 
				case axisFollowingSibling: result =   new ProcessingInstructionAxis(name.getText());break; 
				case axisNamespace: result =   new NamespacePiStep(name.getText());break;
				case axisParent: result =   new ParentPiStep(name.getText());break;
				case axisPreceding: result =   new PrecedingPiTargetIterator(name.getText());break;
				case 12: result =   new ProcessingInstructionIterator(name.getText());break;
				case 13: result =   new SelfPiTargetIterator(name.getText());break;
				default: break;
				}
				// This break leaves the outer token switch, so the no-target switch below is
				// skipped once a target literal has been seen.
				break;
				}
				// Without a target, the same iterator classes as nodeTypeTest are used, with the
				// DOM processing-instruction node type.
				switch (axis){
				case axisAncestor: result =   new AncestorNodeTypeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisAncestorOrSelf: result =   new AncestorOrSelfNodeTypeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisAttribute: result =   new AttributeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisChild: result =   new ChildTypeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisDescendant: result =   new NodeTypeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisDescendantOrSelf: result =   new NodeTypeNodeSet(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisFollowing: result =   new FollowingNodeTypeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisFollowingSibling: result =   new SiblingNodeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisNamespace: result =   new NamespaceNodeTypeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisParent: result =   new NodeTypeStep(Node.PROCESSING_INSTRUCTION_NODE);break;
				case axisPreceding: result =   new PrecedingNodeTypeIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case 12: result =   new SiblingLocationIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				case 13: result =   new SelfAxisIterator(Node.PROCESSING_INSTRUCTION_NODE);break;
				default: break;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex1) {
			reportError(ex1);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Reads an axis keyword and the COLONCOLON after it, and returns the axis code. The keyword
	 * tokens 4 to 15 and 24 map to codes 1 to 13 in the order of the constants above.
	 */
	public final short  axisName(AST _t,
		BooleanHolder justChildren
	) throws RecognitionException {
		short axis;
		
		
		CommonAST axisName_AST_in = (CommonAST)_t;
		axis=0;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 4:
			{
				CommonAST tmp58_AST_in = (CommonAST)_t;
				match(_t,4);
				_t = _t.getNextSibling();
				CommonAST tmp59_AST_in = (CommonAST)_t;
				// Every axis keyword must be followed by COLONCOLON (54). Otherwise match throws,
				// and the catch skips one node.
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisAncestor;justChildren.setValue(false);
				break;
			}
			case 5:
			{
				CommonAST tmp60_AST_in = (CommonAST)_t;
				match(_t,5);
				_t = _t.getNextSibling();
				CommonAST tmp61_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisAncestorOrSelf;justChildren.setValue(false);
				break;
			}
			case 6:
			{
				CommonAST tmp62_AST_in = (CommonAST)_t;
				match(_t,6);
				_t = _t.getNextSibling();
				CommonAST tmp63_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				// The attribute, child and self axes leave justChildren as it is. Every other axis
				// keyword here sets it to false.
				axis=axisAttribute;
				break;
			}
			case 7:
			{
				CommonAST tmp64_AST_in = (CommonAST)_t;
				match(_t,7);
				_t = _t.getNextSibling();
				CommonAST tmp65_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisChild;
				break;
			}
			case 8:
			{
				CommonAST tmp66_AST_in = (CommonAST)_t;
				match(_t,8);
				_t = _t.getNextSibling();
				CommonAST tmp67_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisDescendant;justChildren.setValue(false);
				break;
			}
			case 9:
			{
				CommonAST tmp68_AST_in = (CommonAST)_t;
				match(_t,9);
				_t = _t.getNextSibling();
				CommonAST tmp69_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisDescendantOrSelf;justChildren.setValue(false);
				break;
			}
			case 10:
			{
				CommonAST tmp70_AST_in = (CommonAST)_t;
				match(_t,10);
				_t = _t.getNextSibling();
				CommonAST tmp71_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisFollowing;justChildren.setValue(false);
				break;
			}
			case 11:
			{
				CommonAST tmp72_AST_in = (CommonAST)_t;
				match(_t,11);
				_t = _t.getNextSibling();
				CommonAST tmp73_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisFollowingSibling;justChildren.setValue(false);
				break;
			}
			case 12:
			{
				CommonAST tmp74_AST_in = (CommonAST)_t;
				match(_t,12);
				_t = _t.getNextSibling();
				CommonAST tmp75_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisNamespace;justChildren.setValue(false);
				break;
			}
			case 13:
			{
				CommonAST tmp76_AST_in = (CommonAST)_t;
				match(_t,13);
				_t = _t.getNextSibling();
				CommonAST tmp77_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisParent;justChildren.setValue(false);
				break;
			}
			case 14:
			{
				CommonAST tmp78_AST_in = (CommonAST)_t;
				match(_t,14);
				_t = _t.getNextSibling();
				CommonAST tmp79_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=axisPreceding;justChildren.setValue(false);
				break;
			}
			case 15:
			{
				CommonAST tmp80_AST_in = (CommonAST)_t;
				match(_t,15);
				_t = _t.getNextSibling();
				CommonAST tmp81_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=12;justChildren.setValue(false);// preceding-sibling
				break;
			}
			case 24:
			{
				CommonAST tmp82_AST_in = (CommonAST)_t;
				match(_t,24);
				_t = _t.getNextSibling();
				CommonAST tmp83_AST_in = (CommonAST)_t;
				match(_t,54);
				_t = _t.getNextSibling();
				axis=13;// self
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return axis;
	}
	
	/**
	 * Builds the step iterator for a qualified name, a prefixed wildcard, or a bare WILDCARD,
	 * chosen by the axis code. Only the qualified-name forms record their name in qNames.
	 */
	public final NodeIteratorBase  nameTest(AST _t,
		short axis
	) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST nameTest_AST_in = (CommonAST)_t;
		PrefixedName name = null;
		result=null;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 63:
			{
				name=qName(_t);
				_t = _retTree;
				
				if (axis==axisNone){axis=axisChild;}
				// qName takes the part after a colon from nameToken, which also accepts a WILDCARD
				// token. A prefixed wildcard therefore arrives here with that token's text as its
				// local name.
				if (name.getLocalName().equals("*")) //named wildcard
				{
				switch (axis){
				case axisAncestor: result =   new AncestorPrefixWildcardIterator(name);break;
				case axisAncestorOrSelf: result =   new AncestorOrSelfPrefixWildcardIterator(name);break;
				case axisAttribute: result =   new AttributePrefixWildcardIterator(name);break; 
				case axisChild: result =   new ChildPrefixWildcardIterator(name);break;
				case axisDescendant: result =   new NodeTreeIterator(name);break; 
				case axisDescendantOrSelf: result =   new DescendantOrSelfPrefixWildcardIterator(name);break; 
				case axisFollowing: result =   new FollowingPrefixWildcardIterator(name);break; 
				case axisFollowingSibling: result =   new FollowingSiblingPrefixWildcardIterator(name);break; 
				case axisNamespace: result =   new NullAxisIterator(name);break;
				case axisParent: result =   new ParentPrefixWildcardIterator(name);break;
				case axisPreceding: result =   new NodeTraversal(name);break; 
				case 12: result =   new PrecedingSiblingPrefixWildcardIterator(name);break;
				case 13: result =   new ElementFilter(name);break; 
				default: break;
				}
				/*put in qnames*/
				if (result!=null){qNames.add(name);}
				}
				else //nameTest
				{
				switch (axis){
				case axisAncestor: result =   new MatchingNodeIterator(name);break;
				case axisAncestorOrSelf: result =   new AncestorOrSelfNameIterator(name);break;
				case axisAttribute: result =   new AttributeNameIterator(name);break; 
				case axisChild: result =   new NamedNodeIterator(name);break;
				case axisDescendant: result =   new TagNameIterator(name);break; 
				case axisDescendantOrSelf: result =   new DescendantOrSelfNameIterator(name);break; 
				case axisFollowing: result =   new ElementIterator(name);break; 
				case axisFollowingSibling: result =   new FollowingSiblingNameIterator(name);break; 
				case axisNamespace: result =   new NamespaceNameIterator(name);break;
				case axisParent: result =   new NamedElementIterator(name);break;
				case axisPreceding: result =   new PrecedingNameIterator(name);break; 
				case 12: result =   new PrecedingSiblingNameIterator(name);break;
				case 13: result =   new SelfNameIterator(name);break;
				default: break;
				}
				/*put in qnames*/
				if (result!=null){qNames.add(name);}
				}
				break;
			}
			case 47:
			{
				CommonAST tmp84_AST_in = (CommonAST)_t;
				match(_t,47);
				_t = _t.getNextSibling();
				// A bare WILDCARD has no name, so no qNames entry is made for it.
				if (axis==axisNone) {axis=axisChild;}
				switch (axis){
				case axisAncestor: result = new AncestorIterator();break;
				case axisAncestorOrSelf: result = new AncestorOrSelfWildcardIterator();break;    
				case axisAttribute: result = new AttributeWildcardIterator();break;
				case axisChild: result = new ElementChildAxis();break;
				case axisDescendant: result = new ElementAxisIterator();break; 
				case axisDescendantOrSelf: result = new DescendantOrSelfWildcardIterator();break;  
				case axisFollowing: result = new FollowingWildcardIterator();break;  
				case axisFollowingSibling: result =   new ElementSiblingIterator();break; 
				case axisNamespace: result =   new NamespaceAxisIterator();break;
				case axisParent: result = new SingleElementIterator();break;              
				case axisPreceding: result =   new PrecedingWildcardIterator();break; 
				case 12: result =   new NodeAxisIterator();break;
				case 13: result =   new SelfAxis();break;
				default: break;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Handles the type tests text(), comment(), point(), range(), node() and range-to(expr). Each
	 * returns an iterator chosen by the axis code, or null for a code outside the cases.
	 */
	public final NodeIteratorBase  nodeTypeTest(AST _t,
		short axis,BooleanHolder justChildren
	) throws RecognitionException {
		NodeIteratorBase result;
		
		
		CommonAST nodeType_AST_in = (CommonAST)_t;
		result=null;
		short type=-1;
		NodeQueryBase arg=null;
		BooleanHolder predicatePositionAsked=new BooleanHolder(false);
		StateFlags predicateResultType=new StateFlags((short)1);//1 is nodeset
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 16:
			case 17:
			case 67:
			case 68:
			{
				// nodeTypeName consumes the keyword with its parentheses, returns the node type,
				// and does the XPointer check for point and range.
				type=nodeTypeName(_t);
				_t = _retTree;
				if (axis==axisNone) {axis=axisChild;}
				switch (axis){
				case axisAncestor: result =   new AncestorNodeTypeIterator(type);break;
				case axisAncestorOrSelf: result =   new AncestorOrSelfNodeTypeIterator(type);break;
				case axisAttribute: result =   new AttributeIterator(type);break; 
				case axisChild: result =   new ChildTypeIterator(type);break;
				case axisDescendant: result =   new NodeTypeIterator(type);break; 
				case axisDescendantOrSelf: result =   new NodeTypeNodeSet(type);break; 
				case axisFollowing: result =   new FollowingNodeTypeIterator(type);break; 
				case axisFollowingSibling: result =   new SiblingNodeIterator(type);break; 
				case axisNamespace: result =   new NamespaceNodeTypeIterator(type);break;
				case axisParent: result =   new NodeTypeStep(type);break;
				case axisPreceding: result =   new PrecedingNodeTypeIterator(type);break; 
				case 12: result =   new SiblingLocationIterator(type);break;
				case 13: result =   new SelfAxisIterator(type);break;
				default: break;
				}
				break;
			}
			// node() matches any node type and has its own set of iterator classes per axis.
			case 19:
			{
				CommonAST tmp85_AST_in = (CommonAST)_t;
				match(_t,19);
				_t = _t.getNextSibling();
				CommonAST lparen2_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				CommonAST rparen2_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				if (axis==axisNone) {axis=axisChild;}
				switch (axis){
				case axisAncestor: result =   new AncestorAnyNodeIterator();break;
				case axisAncestorOrSelf: result =   new AncestorOrSelfAnyNodeIterator();break;
				case axisAttribute: result =   new AttributeAnyNodeIterator();break;
				case axisChild: result =   new ChildAxis();break;
				case axisDescendant: result =   new DomNodeCursor();break;
				case axisDescendantOrSelf: result =   new DescendantOrSelfAnyNodeIterator();break;
				case axisFollowing: result =   new DocumentOrderIterator();break;
				case axisFollowingSibling: result =   new FollowingSiblingIterator();break; 
				case axisNamespace: result =   new NamespaceAnyNodeIterator();break;
				case axisParent: result =   new ParentAnyNodeIterator();break;
				case axisPreceding: result =   new PrecedingAnyNodeIterator();break;
				case 12: result =   new PrecedingSiblingNodeIterator();break;
				case 13: result =   new SelfAnyNodeIterator();break; 
				default: break;
				}
				break;
			}
			case 69:
			{
				CommonAST tmp86_AST_in = (CommonAST)_t;
				match(_t,69);
				_t = _t.getNextSibling();
				CommonAST lparen_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				// The range-to argument is parsed with holders local to this method, so its type
				// and position flag never reach the step's predicates.
				arg=expr(_t,predicatePositionAsked,predicateResultType);
				_t = _retTree;
				CommonAST rparen_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				// The argument is parsed before the mode is checked, so errors inside it are
				// reported first. With an explicit axis in XPointer mode, result stays null.
				if(xpointer){	
				// range-to is only taken without an explicit axis
				if (axis==axisNone) {
				result=new RangeToLocation(arg);
				justChildren.setValue(false);}
				}
				else {throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY","range-to");}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex1) {
			reportError(ex1);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses the expression inside brackets with the predicate's own holders. Those holders are
	 * then read by stepChain, filterExprChain or step.
	 */
	public final NodeQueryBase  predicateExpr(AST _t,
		BooleanHolder positionAsked,StateFlags resultType
	) throws RecognitionException {
		NodeQueryBase result;
		
		
		CommonAST predicateExpr_AST_in = (CommonAST)_t;
		result = null;
		
		try {
			result=expr(_t,positionAsked,resultType);
			_t = _retTree;
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Parses comma-separated arguments into argList. Each argument is parsed with fresh holders
	 * and passes on only a cleared flag to the call's holder.
	 */
	public final void argumentList(AST _t,
		SequenceList argList,StateFlags resultType
	) throws RecognitionException {
		
		CommonAST exprList_AST_in = (CommonAST)_t;
		NodeQueryBase followUp=null;
		BooleanHolder predicatePositionAsked=new BooleanHolder(false);
		StateFlags predicateResultType=new StateFlags((short)1);//1 is nodeset
		
		try {
			followUp=expr(_t,predicatePositionAsked,predicateResultType);
			_t = _retTree;
			argList.add(followUp);
			// If any argument clears its flag, so does the call. The argument's type code and
			// position flag are dropped, so count(position()) does not mark the enclosing
			// predicate.
			if (!predicateResultType.isFlag()) {resultType.setFlag(false);}
			predicatePositionAsked=new BooleanHolder(false);
			predicateResultType=new StateFlags((short)1);//1 is nodeset
			{
			_loop120:
			do {
				if (_t==null) _t=ASTNULL;
				// COMMA (51) separates arguments. The loop ends at any other token, and
				// functionCall then expects RPAREN.
				if ((_t.getType()==51)) {
					CommonAST tmp87_AST_in = (CommonAST)_t;
					match(_t,51);
					_t = _t.getNextSibling();
					followUp=expr(_t,predicatePositionAsked,predicateResultType);
					_t = _retTree;
					argList.add(followUp);
					if (!predicateResultType.isFlag()) {resultType.setFlag(false);}
					predicatePositionAsked=new BooleanHolder(false);
					predicateResultType=new StateFlags((short)1);//1 is nodeset
				}
				else {
					break _loop120;
				}
				
			} while (true);
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
	}
	
    /*unfolding of the QName in the tokens*/
	public final PrefixedName  qName(AST _t) throws RecognitionException {
		PrefixedName result;
		
		
		CommonAST qName_AST_in = (CommonAST)_t;
		CommonAST qnC = null;
		String followUp="";
		String expanded="";
		result = null;
		
		try {
			qnC = (CommonAST)_t;
			// Matches an NCNAME and, if a COLON follows, the name part after it, and builds a
			// PrefixedName from the one or two texts.
			match(_t,63);
			_t = _t.getNextSibling();
			{
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			// COLON (53) means a prefixed name. The part after it is read by namePrefix.
			case 53:
			{
				followUp=namePrefix(_t);
				_t = _retTree;
				break;
			}
			// The tokens that may follow a name without a colon: operators, closing tokens, path
			// operators, LBRACK (36), COMMA, SEMICOLON, or the end of the sibling list.
			case 3:
			case 20:
			case 21:
			case 22:
			case 23:
			case 31:
			case 33:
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
			case 36:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
			}
			// a:b gives PrefixedName("a", "b") and b alone gives PrefixedName("", "b"). The NCNAME text is the
			// first argument only when a colon part follows.
			if (followUp.equals(""))
				result= new PrefixedName("",qnC.getText());
			else result= new PrefixedName(qnC.getText(), followUp);
			
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Consumes the COLON and returns the text of the token after it. That text becomes the local
	 * part of the PrefixedName, not the prefix.
	 */
	public final String  namePrefix(AST _t) throws RecognitionException {
		String result;
		
		
		CommonAST restName_AST_in = (CommonAST)_t;
		CommonAST qnP = null;
		result = "";
		
		try {
			qnP = (CommonAST)_t;
			match(_t,53);
			_t = _t.getNextSibling();
			String followUp=nameToken(_t);
			_t = _retTree;
			result= followUp;
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Returns the text of a WILDCARD or an NCNAME token. Anything else is a parse error, and the
	 * result then stays as the empty string.
	 */
	public final String  nameToken(AST _t) throws RecognitionException {
		String result;
		
		
		CommonAST restrestName_AST_in = (CommonAST)_t;
		CommonAST token1 = null;
		CommonAST token2 = null;
		result = "";
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 47:
			{
				token1 = (CommonAST)_t;
				match(_t,47);
				_t = _t.getNextSibling();
				result= token1.getText();
				break;
			}
			case 63:
			{
				token2 = (CommonAST)_t;
				match(_t,63);
				_t = _t.getNextSibling();
				result= token2.getText();
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	/**
	 * Consumes a type keyword with its LPAREN and RPAREN and returns a node-type code. text() and
	 * comment() use the DOM Node constants, while point and range use the numbers given below.
	 */
	public final short  nodeTypeName(AST _t) throws RecognitionException {
		short result;
		
		
		CommonAST typeSpec_AST_in = (CommonAST)_t;
		result = 0;
		
		try {
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case 16:
			{
				CommonAST tmp89_AST_in = (CommonAST)_t;
				match(_t,16);
				_t = _t.getNextSibling();
				CommonAST lparen3_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				CommonAST rparen3_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				result=Node.TEXT_NODE;
				break;
			}
			case 17:
			{
				CommonAST tmp90_AST_in = (CommonAST)_t;
				match(_t,17);
				_t = _t.getNextSibling();
				CommonAST lparen4_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				CommonAST rparen4_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				result=Node.COMMENT_NODE;
				break;
			}
			case 67:
			{
				CommonAST tmp91_AST_in = (CommonAST)_t;
				match(_t,67);
				_t = _t.getNextSibling();
				CommonAST lparen5_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				CommonAST rparen5_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				result=301;// point
				// The check runs after the parentheses have been consumed. Outside XPointer mode,
				// point() throws code 24 even though its tokens were matched.
				if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY","point");}
				break;
			}
			
			
			case 68:
			{
				CommonAST tmp92_AST_in = (CommonAST)_t;
				match(_t,68);
				_t = _t.getNextSibling();
				CommonAST lparen6_AST_in = (CommonAST)_t;
				match(_t,34);
				_t = _t.getNextSibling();
				CommonAST rparen6_AST_in = (CommonAST)_t;
				match(_t,35);
				_t = _t.getNextSibling();
				result=302;// range
				if(!xpointer){throw new XPathException(24,"XPOINTER CONSTRUCT USED IN XPATH QUERY","range");}
				break;
			}
			
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		} catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return result;
	}
	
	
	/**
	 * Index equals token type: entry 31 is DESCENDANTOP and entry 63 is NCNAME. The constructor
	 * installs the table, and the numeric token constants used throughout the rules must stay in
	 * step with it.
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
