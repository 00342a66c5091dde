package minetra;

import com.ibm.icu.text.Collator;
import com.ibm.icu.text.UTF16;
import com.minetra.error.MinetraException;

/**
 * An implementation for xs:QName.
 *
 */
public class QNameValue extends SimpleValue
{
	/** The namespace uri of the value. May be null. */
	public String namespaceUri;

	/** The lexical name (possibly including the prefix). */
	public String lexicalName;

	/** Constructor. */
	private QNameValue(String aNamespaceUri, String aLexicalName)
	{
		// No check is made here; lexicalName is kept as given, prefix included, and namespaceUri
		// may be null for no namespace.
		namespaceUri = aNamespaceUri;
		lexicalName = aLexicalName;
	}

	/**
	 * Resolves the namespace of a string value with a given scope.
	 *
	 * @param aScope The scope at point of evaluation.
	 * @param aQName The name to resolve.
	 * @param isElement Whether to consider this as an element name.
	 *
	 * @return The QNameValue with namespace URI set accordingly.
	 */
	private static QNameValue resolve(NamespaceBindings.Scope aScope, String aQName, boolean isElement)
	{
		// The uri that will be used.
		String uri;
		// Position of the prefix separator, if any.
		int pos = aQName.indexOf(':');
		// If there is no prefix
		if (pos == -1)
		{
			if (isElement)
			{
				// For elements, this is the default namespace.
				uri = aScope.lookupUri("");
			}
			else
			{
				// For non-elements, this is no namespace
				uri = null;
			}
		}
		else
		{
			// Find this prefix in scope.
			uri = aScope.lookupUri(aQName.substring(0, pos));
			// A prefix the scope cannot resolve is an error (3902). It never falls back to no
			// namespace.
			if (uri == null)
			{
				String errMsg = "No namespace in scope for QName \"" + aQName + '\"';
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, errMsg);
			}
		}
		// Create the new QNameValue.
		return new QNameValue(uri, aQName);
	}

	/** Create a new QNameValue with no namespace. */
	public static QNameValue ofNoNamespace(String aLexicalName)
	{
		return new QNameValue(null, aLexicalName);
	}

	/**
	 * Creates a resolved QName from a lexical name.
	 *
	 * @param aScope The scope.
	 * @param anAttrName The name of the attribute.
	 *
	 * @return A Minetra QName.
	 */
	public static QNameValue resolveAttributeName(NamespaceBindings.Scope aScope, String anAttrName)
	{
		return resolve(aScope, anAttrName, false);
	}

	/**
	 * Creates a resolved QName from a lexical name in the context of the given node.
	 *
	 * @param aSourceNode A reference node.
	 * @param anAttrName The lexical name of the qname.
	 * @param isElement <code>true</code> when the name is used for an element node, <code>false</code> otherwise.
	 *
	 * @return A Minetra QName.
	 */
	public static QNameValue resolveInContext(DomNode aSourceNode, String anAttrName, boolean isElement)
	{
		// These are the same rules as resolve, but prefixes are looked up on the node. The default
		// namespace is asked for with a null prefix, not the empty string used with a scope.
		int pos = anAttrName.indexOf(':');
		// The uri that will be used.
		String uri;
		// If there is no prefix
		if (pos == -1)
		{
			if (isElement)
			{
				// For elements, this is the default namespace.
				uri = aSourceNode.lookupNamespaceURI(null);
			}
			else
			{
				// For non-elements, this is no namespace
				uri = null;
			}
		}
		else
		{
			// Find this prefix in scope.
			uri = aSourceNode.lookupNamespaceURI(anAttrName.substring(0, pos));
			// If the namespace was not found.
			if (uri == null)
			{
				String errMsg = "No namespace in scope for QName \"" + anAttrName + '\"';
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, errMsg);
			}
		}
		// Create the new QNameValue.
		return new QNameValue(uri, anAttrName);
	}

	/**
	 * Creates a resolved QName from a lexical name.
	 *
	 * @param aScope The scope.
	 * @param anElementName The name of the element.
	 *
	 * @return A Minetra QName.
	 */
	public static QNameValue resolveElementName(NamespaceBindings.Scope aScope, String anElementName)
	{
		return resolve(aScope, anElementName, true);
	}

	/**
	 * Creates a QName for given namespace and lexical name. No checks
	 * will be performed on the correctness of name.
	 *
	 * @param aNamespaceUri The namespace of the name.
	 * @param aLexicalName The lexical name.
	 *
	 * @return A Minetra QName.
	 */
	public static QNameValue of(String aNamespaceUri, String aLexicalName)
	{
		return new QNameValue(aNamespaceUri, aLexicalName);
	}

	public short getNodeType()
	{
		return 332;
	}

	public short getValueType()
	{
		return 332;
	}

	public String toString()
	{
		return lexicalName;
	}

	public AnySimpleTypeValue asAnySimpleTypeValue()
	{
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Simple value \"" + toString() + "\" is not an anySimpleType but a " + getTypeName());
	}

	public UntypedAtomicValue asUntypedAtomicValue()
	{
		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Simple value \"" + toString() + "\" is not an untypedAtomic but a " + getTypeName());
	}

	/**
	 * The scope is not used; the namespace stored at construction is kept.
	 */
	public QNameValue toAttributeQName(NamespaceBindings.Scope aScope)
	{
		return this;
	}

	public ExpandedName toNameParts()
	{
		// The prefix is "" for an unprefixed name, and the namespace may be null.
		return new ExpandedName(getPrefix(), getNamespaceUri(), getLocalName());
	}

	public QNameValue toElementQName(NamespaceBindings.Scope aScope)
	{
		return this;
	}

	public String getNamespaceUri()
	{
		return namespaceUri;
	}

	public String getLexicalName()
	{
		return lexicalName;
	}

	public String getLocalName()
	{
		// Only the first colon splits the name. For "a:b:c" the local name is "b:c" and the prefix
		// is "a".
		int pos = lexicalName.indexOf(':');
		if (pos == -1)
			return lexicalName;
		return lexicalName.substring(pos + 1);
	}

	public String getPrefix()
	{
		int pos = lexicalName.indexOf(':');
		// An unprefixed name yields the empty string, never null.
		if (pos == -1)
			return "";
		return lexicalName.substring(0, pos);
	}

	/**
	 * Orders first by namespace URI, then by local name; the prefix plays no part, so "a:x" and
	 * "b:x" bound to the same URI compare equal. A null namespace orders after any non-null one.
	 * Nodes pass the type check and are converted with a null scope.
	 */
	public int compareWith(XPathValue aValue, Collator aCollator)
	{
		// Sanity check type
		if (aValue.getNodeType() != 332 && !aValue.isNode())
		{
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + aValue.getTypeName());
		}
		// Fetch values.
		QNameValue q = aValue.toAttributeQName((NamespaceBindings.Scope) null);
		// Determine namespace sort order.
		String ns1 = getNamespaceUri();
		String ns2 = q.getNamespaceUri();
		int cmp = 0;
		if (ns1 == null)
		{
			// Equals when both are null.
			cmp = (ns2 == null) ? 0 : 1;
		}
		else if (ns2 != null)
		{
			// Sort on uni code points of the namespace URI.
			int l1 = ns1.length();
			int l2 = ns2.length();
			int l = Math.min(l1, l2);
			for (int i = 0; i < l; ++i)
			{
				// i steps one char at a time, and UTF16.charAt yields the whole code point at that
				// offset, so a surrogate pair compares by its code point.
				int i1 = UTF16.charAt(ns1, i);
				int i2 = UTF16.charAt(ns2, i);
				if (i1 > i2)
				{
					cmp = 1;
					break;
				}
				else if (i1 < i2)
				{
					cmp = -1;
					break;
				}
			}
			// When one string is a prefix of the other, the longest string orders after.
			if (cmp == 0)
			{
				// For example, "urn:a" against "urn:ab" matches on 5 chars, then 5 < 6 gives -1.
				if (l1 < l2)
				{
					cmp = -1;
				}
				else if (l1 > l2)
				{
					cmp = 1;
				}
			}
		}
		else
		{
			// Orders before.
			cmp = -1;
		}
		if (cmp == 0)
		{
			// Local names compare by UTF-16 code units with String.compareTo; the collator
			// argument is not used.
			cmp = getLocalName().compareTo(q.getLocalName());
		}
		return cmp;
	}

	/**
	 * Uses the same ordering as compareWith, but only values of type 332 are accepted; nodes are
	 * rejected here, unlike in compareWith.
	 */
	public boolean equalTo(XPathValue aValue, Collator aCollator)
	{
		// Use short-circuit comparision.
		if (aValue.getNodeType() == 332)
		{
			// Fetch values.
			QNameValue q = aValue.toAttributeQName((NamespaceBindings.Scope) null);
			// Determine namespace sort order.
			String ns1 = getNamespaceUri();
			String ns2 = q.getNamespaceUri();
			int cmp = 0;
			if (ns1 == null)
			{
				// Equals when both are null.
				cmp = (ns2 == null) ? 0 : 1;
			}
			else if (ns2 != null)
			{
				// Sort on uni code points of the namespace URI.
				int l1 = ns1.length();
				int l2 = ns2.length();
				int l = Math.min(l1, l2);
				for (int i = 0; i < l; ++i)
				{
					int i1 = UTF16.charAt(ns1, i);
					int i2 = UTF16.charAt(ns2, i);
					if (i1 > i2)
					{
						cmp = 1;
						break;
					}
					else if (i1 < i2)
					{
						cmp = -1;
						break;
					}
				}
				// When one string is a prefix of the other, the longest string orders after.
				if (cmp == 0)
				{
					if (l1 < l2)
					{
						cmp = -1;
					}
					else if (l1 > l2)
					{
						cmp = 1;
					}
				}
			}
			else
			{
				// Orders before.
				cmp = -1;
			}
			if (cmp == 0)
			{
				cmp = getLocalName().compareTo(q.getLocalName());
			}
			return (cmp == 0);
		}
		else
		{
			throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Comparison on uncomparable types " + getTypeName() + " and " + aValue.getTypeName());
		}
	}

	public String getTypeName()
	{
		return "xs:QName";
	}
}
