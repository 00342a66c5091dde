package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;

/** A computed attribute constructor of XQuery. */
public class ComputedAttributeConstructor extends BinaryExpr {
	private NamespaceBindings.Scope scope;
	private String qnameString;
	
    public ComputedAttributeConstructor(ParseLocation info, NamespaceBindings.Scope scope, ExpressionBase qnameExpr, ExpressionBase contentExpr, String qnameString) {
        super(info, qnameExpr, contentExpr);
        this.scope = scope;
        this.qnameString = qnameString;
    }

    public SequenceTypeInfo resultType() {
        return new SequenceTypeInfo((short) 350, (short) 0);
    }

    /** {@inheritDoc} */
    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        // The attribute is only built when the single item is requested.
        return new AttributeResult(context);
    }
    
    /** Return the lexical name given for this attribute constructor. */
    public static String getNameString(ComputedAttributeConstructor e) {
		return e.qnameString;
	}
    
    public static NamespaceBindings.Scope getScope(ComputedAttributeConstructor e) {
		return e.scope;
	}
    
    private class AttributeResult extends SingleItemResult {
        private SequenceResult nameResult;
        private SequenceResult contentResult;

        public final ComputedAttributeConstructor owner;

        private AttributeResult(QueryContext context) {
            super(context);
            this.owner = ComputedAttributeConstructor.this;
        }

        public XPathValue getValue() {
            XPathValue qnameValue = null;
            // The name comes from the left expression when present, otherwise from the lexical
            // qnameString.
            if (owner.left != null) { // the name is given by an expression
               	// evaluate left into an atom
               	nameResult = owner.left.evaluate(context, true).atomize();
               	// if there are no values or more than one value, that is an error
               	qnameValue = nameResult.nextValue();
               	// The second nextValue() call rejects sequences of two or more; zero values are
               	// rejected too, both with error 3902.
               	if (qnameValue == null || nameResult.nextValue() != null)
               		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + owner.getSourceLine() + ": name of computed attribute must be exactly one value");
            } else { // the name is given as a lexical string
            	// A null or empty lexical name is rejected before any QName resolution.
            	if (getNameString(owner)==null || getNameString(owner).equals("")) {
            		throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "line " + owner.getSourceLine() + ": empty sequence as name of computed attribute");
            	} else {
            		qnameValue = new StringValue(getNameString(owner));
            	}
            }
            // the name is resolved via the statically known in scope namespace bindings
            QNameValue qname = qnameValue.toAttributeQName(getScope(owner));

            Document document = context.getCreationDocument();
            String uri = qname.getNamespaceUri();
            String nodename = qname.getLexicalName();
            // DOM createAttributeNS raises NAMESPACE_ERR for the qualified name "xmlns" unless its
            // URI is the xmlns namespace, so the URI is supplied here.
            if (uri == null && "xmlns".equals(nodename))
            	uri = "http://www.w3.org/2000/xmlns/";
            Attr attr = document.createAttributeNS(uri,nodename);
            
            // evaluate the content
            contentResult = owner.right.evaluate(context, true).atomize();
            StringBuffer value = new StringBuffer();
            // wasLiteralContent starts true so the first value never gets a leading space.
            boolean wasLiteralContent = true, isLiteralContent = false;
            
            XPathValue val;
            while ((val = contentResult.nextValue()) != null) {
            	//If there are two or more adjacent atomic values, a single 
            	//space is inserted between them (but non-adjacent text node 
            	//items from the content sequences are not separated by spaces).
            	isLiteralContent = val.getNodeType() == 400;
            	// A space is added only between two consecutive values whose node type is not 400;
            	// atomic values "a", "b", "c" give "a b c".
            	if (wasLiteralContent || isLiteralContent)
            		value.append(val.asString());
            	else
            		value.append(' ').append(val.asString());
            	wasLiteralContent = isLiteralContent;
            }
            attr.setValue(value.toString());
            // The cast requires the creation document's Attr implementation to be an XPathValue as
            // well.
            return (XPathValue) attr;
        }

        /**
         * A single item is always in order.
         */
        public boolean isOrdered() {
            return true;
        }
    }

}
