package minetra;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.collections.AST;

import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

import java.io.StringReader;

import org.w3c.dom.Node;

/**
 * Compiles an XPath or XPointer string once, caches it in compiledQuery and evaluates it against a
 * context node.
 */
public class XPathQuery {

	private String query = null;
	private NodeQueryBase compiledQuery = null;

	/**
	 * Constructs an XPathQuery instance from the specified query string,
	 * terminating it with ';' if it is not already.
	 */
	public XPathQuery(String queryExpression) {
		// A null expression fails here. The ';' is added only when absent, so "a;" is not turned
		// into "a;;".
		this.query = queryExpression;
		if (!queryExpression.endsWith(";"))
			this.query += ";";
	}

	/**
	 * Compiles only while nothing is cached, so xpointer takes effect on the first call only, and
	 * not at all after setCompiledQuery.
	 */
	private void compile(boolean xpointer) {
		if (this.compiledQuery == null) {
			XPathTreeParser xpathTreeWalker = null;
			try {
				XPathLexer xpathLexer = new XPathLexer(new StringReader(this.query));
				XPointerParser xpathParser = new XPointerParser(xpathLexer);
				xpathParser.parseExprSuffix();
				AST asTree = xpathParser.getAST();
				// The walker exists only once parsing has succeeded, so a non-null walker in the
				// catch below marks a translation failure (1002) rather than a parse failure
				// (1001).
				xpathTreeWalker = new XPathTreeParser();
				this.compiledQuery = (NodeQueryBase) xpathTreeWalker.parse(asTree, this, xpointer);
			} catch (XPathException xe) {
				throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, xe);
			} catch (RecognitionException re) {
				throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, re);
			} catch (TokenStreamException tse) {
				throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, tse);
			} catch (Exception e) {
				// failures after parsing come from the tree walker
				if (xpathTreeWalker != null)
					throw new MinetraException(MinetraException.QUERY_PARSE_ERROR_TREEWALKER, e);
				else
					throw new MinetraException(MinetraException.QUERY_PARSE_ERROR, e);
			}
		}
	}

	// Resolves the namespace prefixes of the query's names against the context.
	private void applyNamespaces(SequenceList names, XPathContext context) {
		try {
			if (names != null) {
				ObjectSequenceIterator nameIterator = names.toSequence();
				while (nameIterator.hasMoreItems()) {
					PrefixedName name = (PrefixedName) nameIterator.nextItem();
					String prefix = name.getPrefix();
					// Unprefixed names are left untouched. A prefix the context does not bind
					// fails with 1013.
					if (!prefix.equals("")) {
						String namespaceUri = context.getAttribute(prefix);
						if (namespaceUri == null) {
							throw new MinetraException(MinetraException.PREFIX_ERROR, prefix);
						}
						// The URI is written into the cached names, so each evaluation rebinds
						// them from its own context.
						name.setNamespaceUri(namespaceUri);
					}
				}
			}
		} catch (XPathException xe) {
			throw new MinetraException(MinetraException.INTERNAL_ERROR, xe);
		}
	}

	private void checkContext(Node contextNode, XPathContext context) {
		Assert.paramNotNull(context, "context");
		if (!XPathUtil.isWithinRoot((DomNode) context.getNode(), (DomNode) contextNode))
			throw new MinetraException(MinetraException.INVALID_ROOT_ERROR);
	}

	/**
	 * Compiles this query if needed and executes it at the specified node in
	 * the specified context.
	 * 
	 * @param contextNode
	 *            Node to start from.
	 * @param context
	 *            The context object on which to execute the query.
	 * @param xpointer
	 *            Whether to interpret the query as an XPointer.
	 */
	public MinetraQueryResultIf evaluate(Node contextNode, XPathContext context, boolean xpointer) {
		// The context is checked before compiling, and names can be resolved only after compile
		// has produced the query.
		checkContext(contextNode, context);
		compile(xpointer);
		applyNamespaces(compiledQuery.getNames(), context);
		DomNode absoluteRoot = (DomNode) context.getNode();
		// The start node is position 1 of a one-node cursor, and the context's node is the
		// absolute root.
		compiledQuery.setContext(context, (MinetraNode) contextNode, 1,
				new SingleNodeCursor((MinetraNode) contextNode), absoluteRoot);
		try {
			XPathObject result = compiledQuery.evaluate();
			
			// A result of type 1 is rebuilt as a sorted node set without duplicates before it is
			// wrapped.
			if(result.getType() == 1) {
				result = new NodeSetValue(SortedUniqueNodeSet.create(result.toSequence()));
			}
			
			return new QueryResultWrapper(result);
		} catch (XPathException xpe) {
			throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, xpe);
		}
	}

	/**
	 * Executes this query at the specified node in the specified context.
	 * This is the same as {@link #evaluate(Node, XPathContext, boolean)} with
	 * <code>xpointer</code> set to <code>false</code>.
	 * 
	 * @param contextNode
	 *            Node to start from.
	 * @param context
	 *            The context object on which to execute the query.
	 * @see #evaluate(Node, XPathContext, boolean)
	 */
	public MinetraQueryResultIf evaluate(Node contextNode, XPathContext context) {
		return this.evaluate(contextNode, context, false);
	}

	/**
	 * Replaces the cached query, so later evaluations skip parsing.
	 */
	public void setCompiledQuery(NodeQueryBase parsedQuery) {
		this.compiledQuery = parsedQuery;
	}

}
