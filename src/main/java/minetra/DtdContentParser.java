/*
 * Parses the content part of a DTD element declaration into an ANTLR tree, using the token codes
 * listed in _tokenNames (4 EMPTY, 5 ANY, 6 LPAREN, 7 _PCDATA, 8 PIPE, 9 RPAREN, 10 TIMES, 11
 * QUESTION_MARK, 12 PLUS, 13 COMMA, 14 NAME, 1 EOF). contentspec is the entry rule and dispatches
 * to mixed or children, and children descends through choiceORseq and cp, which call each other
 * for nested groups. Every rule leaves its subtree in returnAST, which the caller must add at
 * once, before the next rule call overwrites it. Parentheses never become nodes; separators and
 * occurrence marks become roots over what was parsed before them.
 */
package minetra;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;

public class DtdContentParser extends LLkParser
 {

public DtdContentParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public DtdContentParser(TokenStream lexer) {
  // Four tokens of lookahead are needed because mixed tells its two forms apart only at the fourth
  // token.
  this(lexer,4);
}

	public final void contentspec() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST contentspec_AST = null;
		
		switch ( LA(1)) {
		case 4:
		{
			AST tmp1_AST = null;
			tmp1_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp1_AST);
			match(4);
			contentspec_AST = (AST)currentAST.root;
			break;
		}
		case 5:
		{
			AST tmp2_AST = null;
			tmp2_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp2_AST);
			match(5);
			contentspec_AST = (AST)currentAST.root;
			break;
		}
		default:
			// Both mixed and children start with LPAREN, so the second token decides: _PCDATA
			// means mixed content, while a NAME or a nested LPAREN means an element-content model.
			if ((LA(1)==6) && (LA(2)==7)) {
				mixed();
				astFactory.addASTChild(currentAST, returnAST);
				contentspec_AST = (AST)currentAST.root;
			}
			else if ((LA(1)==6) && (LA(2)==6||LA(2)==14)) {
				children();
				astFactory.addASTChild(currentAST, returnAST);
				contentspec_AST = (AST)currentAST.root;
			}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		returnAST = contentspec_AST;
	}
	
	public final void mixed() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST mixed_AST = null;
		
		// Taken when the token after _PCDATA is PIPE, or is RPAREN followed by TIMES; for example
		// (#PCDATA|a)* gives TIMES over PIPE(_PCDATA, a).
		if ((LA(1)==6) && (LA(2)==7) && (LA(3)==9||LA(3)==8) && (LA(4)==10||LA(4)==14)) {
			match(6);
			AST tmp3_AST = null;
			tmp3_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp3_AST);
			match(7);
			{
			_loop38:
			do {
				if ((LA(1)==8)) {
					AST tmp4_AST = null;
					tmp4_AST = astFactory.create(LT(1));
					// Each PIPE becomes root over everything so far, so (#PCDATA|a|b)* nests to
					// the left: TIMES(PIPE(PIPE(_PCDATA,a),b)).
					astFactory.makeASTRoot(currentAST, tmp4_AST);
					match(8);
					name();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop38;
				}
				
			} while (true);
			}
			match(9);
			AST tmp6_AST = null;
			tmp6_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp6_AST);
			match(10);
			mixed_AST = (AST)currentAST.root;
		}
		else if ((LA(1)==6) && (LA(2)==7) && (LA(3)==9) && (LA(4)==1)) {
			match(6);
			AST tmp7_AST = null;
			tmp7_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp7_AST);
			match(7);
			match(9);
			mixed_AST = (AST)currentAST.root;
		}
		else {
			throw new NoViableAltException(LT(1), getFilename());
		}
		
		returnAST = mixed_AST;
	}
	
	public final void children() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST children_AST = null;
		
		choiceORseq();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// An occurrence mark after the outer group becomes its root; otherwise the group must end
		// the input, and any other token is an error.
		switch ( LA(1)) {
		case 10:
		{
			AST tmp8_AST = null;
			tmp8_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp8_AST);
			match(10);
			break;
		}
		case 11:
		{
			AST tmp9_AST = null;
			tmp9_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp9_AST);
			match(11);
			break;
		}
		case 12:
		{
			AST tmp10_AST = null;
			tmp10_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp10_AST);
			match(12);
			break;
		}
		case 1:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		children_AST = (AST)currentAST.root;
		returnAST = children_AST;
	}
	
	public final void name() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST name_AST = null;
		AST tmp13_AST = null;
		// The node is created from the lookahead token before match consumes it.
		tmp13_AST = astFactory.create(LT(1));
		astFactory.addASTChild(currentAST, tmp13_AST);
		match(14);
		name_AST = (AST)currentAST.root;
		returnAST = name_AST;
	}
	
	public final void choiceORseq() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST choiceORseq_AST = null;
		
		match(6);
		cp();
		astFactory.addASTChild(currentAST, returnAST);
		{
		// The first separator fixes the group's kind: PIPE makes a choice, while COMMA or an
		// immediate RPAREN makes a sequence, so a mix such as (a|b,c) fails at the COMMA where
		// RPAREN is expected.
		switch ( LA(1)) {
		case 8:
		{
			{
			int _cnt42=0;
			_loop42:
			do {
				if ((LA(1)==8)) {
					AST tmp15_AST = null;
					tmp15_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp15_AST);
					match(8);
					cp();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					// The switch has already seen a PIPE, so the first pass always matches, and
					// the counter only enforces the one-or-more rule.
					if ( _cnt42>=1 ) { break _loop42; } else {throw new NoViableAltException(LT(1), getFilename());}
				}
				
				_cnt42++;
			} while (true);
			}
			break;
		}
		case 9:
		case 13:
		{
			{
			_loop44:
			do {
				if ((LA(1)==13)) {
					AST tmp16_AST = null;
					tmp16_AST = astFactory.create(LT(1));
					// Sequences nest to the left like choices: (a,b,c) gives COMMA(COMMA(a,b),c),
					// and a single (a) yields just a.
					astFactory.makeASTRoot(currentAST, tmp16_AST);
					match(13);
					cp();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop44;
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
		match(9);
		choiceORseq_AST = (AST)currentAST.root;
		returnAST = choiceORseq_AST;
	}
	
	public final void cp() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST cp_AST = null;
		
		{
		switch ( LA(1)) {
		case 14:
		{
			name();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		case 6:
		{
			choiceORseq();
			astFactory.addASTChild(currentAST, returnAST);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		// An optional mark after a particle becomes its root, e.g. a+ gives PLUS(a); RPAREN, COMMA
		// and PIPE may follow a particle without a mark.
		switch ( LA(1)) {
		case 10:
		{
			AST tmp18_AST = null;
			tmp18_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp18_AST);
			match(10);
			break;
		}
		case 11:
		{
			AST tmp19_AST = null;
			tmp19_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp19_AST);
			match(11);
			break;
		}
		case 12:
		{
			AST tmp20_AST = null;
			tmp20_AST = astFactory.create(LT(1));
			astFactory.makeASTRoot(currentAST, tmp20_AST);
			match(12);
			break;
		}
		case 9:
		case 13:
		case 8:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		cp_AST = (AST)currentAST.root;
		returnAST = cp_AST;
	}
	
	
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"EMPTY\"",
		"\"ANY\"",
		"LPAREN",
		"\"_PCDATA\"",
		"PIPE",
		"RPAREN",
		"TIMES",
		"QUESTION_MARK",
		"PLUS",
		"COMMA",
		"NAME"
	};
	
	public void buildTokenTypeASTClassMap() {
		// No token type is bound to a node class of its own, so the factory is built with a null
		// map.
		tokenTypeToASTClassMap = null;
	}
	
	}
