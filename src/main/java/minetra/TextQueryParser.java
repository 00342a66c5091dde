/*
 * Turns a text query string into a WeightedQuery tree by recursive descent over numbered token
 * kinds. parse resets the tokenizer and calls Query. Query reads modifiers and a clause, then
 * keeps reading conjunction, modifiers and clause while the lookahead can start one. Each result
 * is recorded as a FlaggedRef and wrapped in a BooleanQuery unless there is a single unmodified
 * clause. Term builds term, phrase, prefix, wildcard or fuzzy queries with optional slop and
 * boost. getNextToken peeks and consumeToken advances; generation and choiceGeneration record
 * which choice points fell through, so generateParseException can list the expected kinds. All
 * parse state lives in the instance and is reset by ReInit.
 */
package minetra;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

/**
 * Simple recursive descent parser for a text query string.
 */
public class TextQueryParser implements TokenManager
{
	// The analyzer is used to tokenize the fielded queries.
	// There can be only one field, so the field name is ignored.
	public Analyzer analyzer;

	// if true, then wildcard, prefix and fuzzy terms are analyzed too.
	public boolean analyzeWildcards;

	/**
	 * Converts tokenizer errors into ParseException with the same message, so callers deal with
	 * one exception type.
	 */
	public static WeightedQuery parseQuery(String queryString, Analyzer analyzer, boolean analyzeWildcards) throws ParseException
	{
		try
		{
			TextQueryParser qp = new TextQueryParser(analyzer, analyzeWildcards);
			return qp.parse(queryString);
		}
		catch (TokenMgrError tme)
		{
			throw new ParseException(tme.getMessage());
		}
	}

	// The slop to apply to fielded phrase queries.
	public int phraseSlop = 0;

	/**
	 * Tokenizer over the current query string; ReInit resets it for each parse.
	 */
	public QueryTokenManager tokenManager;

	/**
	 * Last consumed token; its next chain holds tokens already fetched by lookahead.
	 */
	public QueryToken currentToken;

	public QueryToken nextToken;

	/**
	 * Kind of the peeked token, or -1 when no peek is cached; consumeToken resets it.
	 */
	private int nextTokenKind;

	/**
	 * Counts successfully consumed tokens. Choice points record it to show whether they fell
	 * through at the current position.
	 */
	private int generation;

	public TextQueryParser(Analyzer analyzer, boolean analyzeWildcards)
	{
		// The empty reader only satisfies the main constructor; parse replaces it through ReInit.
		this(new BufferedCharReader(new StringReader(""))); // dummy for
															// tokenization
		this.analyzer = analyzer;
		this.analyzeWildcards = analyzeWildcards;
	}

	public WeightedQuery parse(String query) throws ParseException, TokenMgrError
	{
		// Resets the token chain, lookahead and choice records, so one parser instance can parse
		// string after string.
		ReInit(new BufferedCharReader(new StringReader(query)));
		return Query();
	}

	/**
	 * Example: with clauses [A], conjunction 1, modifier 10 and clause B, A becomes required
	 * unless it is prohibited, and B is added prohibited and not required. Only conjunction 1
	 * changes flags; 0 and 2 leave them to the modifier.
	 */
	private void addClause(Vector clauses, int conj, int mods, WeightedQuery q)
	{
		// a conjunction of kind 1 makes the previous clause required as well
		if (conj == 1 && clauses.size() > 0)
		{
			FlaggedRef last = (FlaggedRef) (clauses.elementAt(clauses.size() - 1));
			if (!last.prohibited)
				last.required = true;
		}

		// The previous clause is already marked before this check, so an empty clause after
		// conjunction 1 still makes its predecessor required.
		if (q == null)
			return; // ignore empty queries

		// Modifier values come from Modifiers: 11 means required, 10 prohibited, and 0 neither.
		boolean required = mods == 11;
		boolean prohibited = mods == 10;

		if (conj == 1 && !prohibited)
			required = true;

		clauses.addElement(new FlaggedRef(q, required, prohibited));
	}

	// tokenizes a fielded string and returns a term query for a single token
	// or a phrase query if more than 1 token.
	private WeightedQuery getFieldQuery(Analyzer analyzer, String queryText)
	{
		// Requires a non-null analyzer. An IOException from the stream ends tokenization as if the
		// stream were exhausted.
		TokenStream source = analyzer.tokenStream(null, new StringReader(queryText));
		Vector v = new Vector();
		Token t;

		while (true)
		{
			try
			{
				t = source.next();
			}
			catch (IOException e)
			{
				t = null;
			}
			if (t == null)
				break;
			v.addElement(t.termText());
		}
		// No tokens give null, which addClause drops. One token gives a term query. Several give a
		// phrase using phraseSlop, e.g. two tokens become a two-term phrase.
		if (v.size() == 0)
			return null;
		else if (v.size() == 1)
			return new TermQueryWeight((String) v.elementAt(0));
		else
		{
			PhraseQueryWeight q = new PhraseQueryWeight();
			q.setSlop(phraseSlop);
			for (int i = 0; i < v.size(); i++)
			{
				q.addTerm((String) v.elementAt(i));
			}
			return q;
		}
	}

	/**
	 * Try to analyze a single term or return the term if the analyzer has
	 * issues with it.
	 */
	private String analyzeTerm(String term)
	{
		if (analyzeWildcards && analyzer != null)
		{
			TokenStream source = analyzer.tokenStream(null, new StringReader(term));

			Token t;
			try
			{
				t = source.next();
			}
			catch (IOException e)
			{
				t = null;
			}
			// Only the first token is kept; when there is none, the raw term is returned.
			return t == null ? term : t.termText();
		}
		else
		{
			return term;
		}
	}

	/**
	 * Returns 1 for kind 7 and 2 for kind 8. When the lookahead is neither, it returns 0 without
	 * consuming, and the fallback records choice point 1 for error reporting.
	 */
	final public int Conjunction() throws ParseException
	{
		int ret = 0;
		switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
		{
		case 7:
		case 8:
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 7:
				consumeToken(7);
				ret = 1;
				break;
			case 8:
				consumeToken(8);
				ret = 2;
				break;
			default:
				choiceGeneration[0] = this.generation;
				consumeToken(-1);
				throw new ParseException();
			}
			break;
		default:
			choiceGeneration[1] = this.generation;
		}
		return ret;
	}

	/**
	 * Maps kinds 9 and 11 to 10 and kind 10 to 11, so in addClause kinds 9 and 11 prohibit a
	 * clause and kind 10 requires it. It returns 0 when no modifier is present.
	 */
	final public int Modifiers() throws ParseException
	{
		int ret = 0;
		switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
		{
		case 9:
		case 10:
		case 11:
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 9:
				consumeToken(9);
				ret = 10;
				break;
			case 10:
				consumeToken(10);
				ret = 11;
				break;
			case 11:
				consumeToken(11);
				ret = 10;
				break;
			default:
				choiceGeneration[2] = this.generation;
				consumeToken(-1);
				throw new ParseException();
			}
			break;
		default:
			choiceGeneration[3] = this.generation;
		}
		return ret;
	}

	final public WeightedQuery Query() throws ParseException
	{
		Vector clauses = new Vector();
		WeightedQuery firstQuery = null;
		WeightedQuery q;
		int mods, conj;
		mods = Modifiers();
		q = Clause();
		addClause(clauses, 0, mods, q); // ie no conjunction
		// firstQuery stays null if the first clause had a modifier, which forces the BooleanQuery
		// wrapper even for a single clause.
		if (mods == 0)
			firstQuery = q;
		label_1: while (true)
		{
			// Loops while the lookahead can start a conjunction, modifier or clause. Any other
			// kind, including kind 13 that closes a nested query, ends the list.
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 15:
			case 16:
			case 17:
			case 20:
			case 21:
			case 22:
				;
				break;
			default:
				choiceGeneration[4] = this.generation;
				break label_1;
			}
			conj = Conjunction();
			mods = Modifiers();
			q = Clause();
			addClause(clauses, conj, mods, q);
		}
		// When every clause analyzed to nothing, clauses is empty and an empty BooleanQuery is
		// returned rather than null.
		if (clauses.size() == 1 && firstQuery != null)
			return firstQuery; // skip BooleanQuery wrapper
		else
		{
			BooleanQuery query = new BooleanQuery();
			for (int i = 0; i < clauses.size(); i++)
			{
				query.add((FlaggedRef) (clauses.elementAt(i)));
			}
			return query;
		}
	}

	final public WeightedQuery Clause() throws ParseException
	{
		QueryToken field = null;
		WeightedQuery q;
		switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
		{
		case 15:
		case 16:
		case 17:
		case 20:
		case 21:
		case 22:
			q = Term();
			break;
		// Kind 12 opens a nested query that must be closed by kind 13; the nested result becomes
		// one clause here.
		case 12:
			consumeToken(12);
			q = Query();
			consumeToken(13);
			break;
		default:
			choiceGeneration[5] = this.generation;
			// Passing -1 sets expectedKind to -1 on a mismatch. The generated exception then lists
			// only kinds from choice points recorded at this generation.
			consumeToken(-1);
			throw new ParseException();
		}
		return q;
	}

	final public WeightedQuery Term() throws ParseException
	{
		QueryToken boost = null, slop = null, term;
		boolean prefix = false;
		boolean wildcard = false;
		boolean fuzzy = false;
		WeightedQuery q;
		switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
		{
		case 15:
		case 16:
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 15:
				term = consumeToken(15);
				break;
			case 16:
				term = consumeToken(16);
				break;
			default:
				choiceGeneration[10] = this.generation;
				consumeToken(-1);
				throw new ParseException();
			}
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 19:
				slop = consumeToken(19);
				break;
			default:
				choiceGeneration[11] = this.generation;
			}
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 14:
				consumeToken(14);
				// A boost marker must be followed by a kind 22 token, or parsing fails.
				boost = consumeToken(22);
				break;
			default:
				choiceGeneration[12] = this.generation;
			}
			// Strips the first and last characters of the token text, so a 9-character token
			// yields the 7 characters inside it.
			q = getFieldQuery(analyzer, term.text.substring(1, term.text.length() - 1));
			if (slop != null && q instanceof PhraseQueryWeight)
			{
				try
				{
					// Drops the slop token's first character, parses the rest as a float and
					// truncates it, so a remainder of 2.7 gives slop 2. Bad text leaves phraseSlop
					// in place, and slop applies only when the analyzer produced a phrase.
					int s = Float.valueOf(slop.text.substring(1)).intValue();
					((PhraseQueryWeight) q).setSlop(s);
				}
				catch (Exception e)
				{
				}
			}
			break;
		case 17:
		case 20:
		case 21:
		case 22:
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 17:
				term = consumeToken(17);
				break;
			case 20:
				term = consumeToken(20);
				prefix = true;
				break;
			case 21:
				term = consumeToken(21);
				wildcard = true;
				break;
			case 22:
				term = consumeToken(22);
				break;
			default:
				choiceGeneration[6] = this.generation;
				consumeToken(-1);
				throw new ParseException();
			}
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 18:
				consumeToken(18);
				fuzzy = true;
				break;
			default:
				choiceGeneration[7] = this.generation;
			}
			switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
			{
			case 14:
				consumeToken(14);
				// The fuzzy marker is accepted either before or after the boost.
				boost = consumeToken(22);
				switch ((nextTokenKind == -1) ? getNextToken() : nextTokenKind)
				{
				case 18:
					consumeToken(18);
					fuzzy = true;
					break;
				default:
					choiceGeneration[8] = this.generation;
				}
				break;
			default:
				choiceGeneration[9] = this.generation;
			}
			// Wildcard takes precedence over prefix, and prefix over fuzzy. Only the plain case
			// goes through getFieldQuery and can become a phrase or null.
			if (wildcard)
				q = new TermFilter(analyzeTerm(term.text));
			else if (prefix)
				q = new PrefixTermQuery(analyzeTerm(term.text.substring(0, term.text.length() - 1)));
			else if (fuzzy)
				q = new TermReaderFilter(analyzeTerm(term.text));
			else
				q = getFieldQuery(analyzer, term.text);
			break;
		default:
			choiceGeneration[13] = this.generation;
			consumeToken(-1);
			throw new ParseException();
		}
		if (boost != null)
		{
			float f = 1.0f;
			try
			{
				// Unparsable boost text leaves the default of 1.0. A null query, from text that
				// analyzed to nothing, gets no boost.
				f = Float.valueOf(boost.text).floatValue();
			}
			catch (Exception ignored)
			{
			}
			if (q != null)
				q.setBoost(f);
		}
		return q;
	}

	/**
	 * Generation at which each of the 14 choice points last fell through to its default; -1 until
	 * that happens.
	 */
	private final int[] choiceGeneration = new int[14];

	public TextQueryParser(CharReader stream)
	{
		tokenManager = new QueryTokenManager(stream);
		currentToken = new QueryToken();
		nextTokenKind = -1;
		generation = 0;
		for (int i = 0; i < 14; i++)
			choiceGeneration[i] = -1;
	}

	public void ReInit(CharReader stream)
	{
		tokenManager.reInit(stream);
		currentToken = new QueryToken();
		nextTokenKind = -1;
		generation = 0;
		for (int i = 0; i < 14; i++)
			choiceGeneration[i] = -1;
	}

	/**
	 * Advances one token, reusing one already peeked. On a kind mismatch it restores currentToken,
	 * so the error points at the last good token, and records the expected kind.
	 */
	final private QueryToken consumeToken(int kind) throws ParseException
	{
		QueryToken oldToken;
		if ((oldToken = currentToken).next != null)
			currentToken = currentToken.next;
		else
			currentToken = currentToken.next = tokenManager.getNextToken();
		nextTokenKind = -1;
		if (currentToken.kind == kind)
		{
			generation++;
			return currentToken;
		}
		currentToken = oldToken;
		expectedKind = kind;
		throw generateParseException();
	}

	/**
	 * Peeks without consuming: fetches at most one new token, links it after currentToken so
	 * consumeToken reuses it, and caches its kind.
	 */
	final private int getNextToken()
	{
		if ((nextToken = currentToken.next) == null)
		{
			return nextTokenKind = (currentToken.next = tokenManager.getNextToken()).kind;
		}
		else
			return nextTokenKind = nextToken.kind;
	}

	private Vector expectedTokenSequences = new Vector();

	private int[] tempTokenSequence;

	private int expectedKind = -1;

	/**
	 * One bitmask of token kinds per choice point, indexed like choiceGeneration.
	 */
	private final int[] tokenMasks = { 384, 384, 3584, 3584, 7577472, 7573504, 7471104, 262144, 262144, 16384, 98304, 524288, 16384, 7569408 };

	/**
	 * Combines the expected kind from a failed consume with the mask bits of every choice point
	 * that fell through at the current generation, then reports each kind as a one-token sequence.
	 * expectedKind is cleared so a later error does not reuse it.
	 */
	final public ParseException generateParseException()
	{
		expectedTokenSequences.removeAllElements();
		boolean[] la1tokens = new boolean[23];
		for (int i = 0; i < 23; i++)
		{
			la1tokens[i] = false;
		}
		if (this.expectedKind >= 0)
		{
			la1tokens[expectedKind] = true;
			expectedKind = -1;
		}
		for (int i = 0; i < 14; i++)
		{
			if (choiceGeneration[i] == this.generation)
			{
				for (int j = 0; j < 32; j++)
				{
					if ((tokenMasks[i] & (1 << j)) != 0)
					{
						la1tokens[j] = true;
					}
				}
			}
		}
		for (int i = 0; i < 23; i++)
		{
			if (la1tokens[i])
			{
				tempTokenSequence = new int[1];
				tempTokenSequence[0] = i;
				expectedTokenSequences.addElement(tempTokenSequence);
			}
		}
		int[][] exptokseq = new int[expectedTokenSequences.size()][];
		for (int i = 0; i < expectedTokenSequences.size(); i++)
		{
			exptokseq[i] = (int[]) (int[]) expectedTokenSequences.elementAt(i);
		}
		return new ParseException(currentToken, exptokseq, tokenImage);
	}

}
