/*
 * Builds a DOM processing instruction. The target and data are either fixed at construction, or
 * the target comes from the left expression, resolved with a stored namespace scope, and the
 * content comes from the right expression. getValue settles the target first and rejects a
 * namespace URI or the name xml in any case. It then builds the data string if none was fixed, and
 * asks the context's document to create the node.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Document;
import org.w3c.dom.ProcessingInstruction;

/**
 * Constructor of processing instructions.
 */
public class PIConstructor extends BinaryExpr{
			
	private ExpandedName target;
	private String data;
	private NamespaceBindings.Scope scope;
	
	/**
	 * Both operands are null here, so getValue uses the given target and data directly; a null
	 * data gives empty content.
	 */
	public PIConstructor(ParseLocation info, ExpandedName target, String data){
		super(info, null, null);
		this.target = target;
		this.data = data;
	}
	
	/**
	 * data stays null with this constructor, so getValue builds the content from the right
	 * operand, or uses an empty string when the right operand is null.
	 */
	public PIConstructor(ParseLocation info, NamespaceBindings.Scope scope, ExpressionBase e1,ExpressionBase e2,ExpandedName targetQName){
		super(info, e1,e2);
		target = targetQName;
		this.scope = scope;
	}
	
	
	
	
	public SequenceResult evaluate(QueryContext context, boolean singleton){			
		return new PIConstructorResult (context);	
	}
	
	
	
	public SequenceTypeInfo getSignature() {
		return new SequenceTypeInfo((short) 350, (short) 0);
	}
	
	
	
	
	private class PIConstructorResult extends SingleItemResult {

		public final PIConstructor owner = PIConstructor.this;
		private SequenceResult targetIter, contentIter;
											
		public PIConstructorResult(QueryContext context){			
			super(context);
		}
		
		
		public XPathValue getValue(){			
			// A null target means the target is computed from the left expression. It must yield
			// exactly one value with type code 332, 318 or 347, resolved against the stored scope.
			// The computed target and data are kept for this evaluation only.
			ExpandedName target = getTarget(owner);
			// These locals shadow the fields, so values computed during one evaluation never
			// change the stored target or data.
			String data = getData(owner);
			if (target==null){		        	
				XPathValue qnameValue = null;
				targetIter = owner.left.evaluate(context,true);
				qnameValue = targetIter.nextValue();						            
				if (qnameValue==null)
					throw new MinetraException(	MinetraException.XQUERY_ERROR_VALUE,
												"line "+owner.getLine()+": empty target of processing instruction");		            					
		        // A second nextValue call checks that exactly one item was produced; a two-item
		        // sequence fails here even when both items are valid.
		        if (targetIter.nextValue()!=null)
					throw new MinetraException(	MinetraException.XQUERY_ERROR_VALUE,
												"line "+owner.getLine()+": multiple values for target of processing instruction");		            					
		        if (qnameValue.getTypeCode()!=332 && 
		        	qnameValue.getTypeCode()!=318 &&
		        	qnameValue.getTypeCode()!=347){
					throw new MinetraException(	MinetraException.XQUERY_ERROR_VALUE,
												"line "+owner.getLine()+": target expression of computed processing instruction should be NCName or string");
				}
		        
				QNameValue qname = qnameValue.toAttributeQName(getScope(owner));
		        target = qname.toNameParts();
									
			}
			// A null URI and an empty URI both pass. This check applies to fixed and computed
			// targets alike.
			if (target.getUri()!=null && !target.getUri().equals("")){
				throw new MinetraException(	MinetraException.XQUERY_PARSE_ERROR,
											"line "+owner.getLine()+": target of computed processing instruction has namespace uri");
			}
			String targetLocalName = target.getLocalPart();
		    // The whole name is compared, so "XML" and "Xml" are rejected while "xml-stylesheet"
		    // is accepted.
		    if ("xml".equalsIgnoreCase(targetLocalName)){
				throw new MinetraException(	MinetraException.XQUERY_ERROR_VALUE,
											"line "+owner.getLine()+": target of processing instruction may not equal reserved target 'xml' (case ignorant).");
		    }
			if (data==null){		        	
				if (owner.right!=null){
					// Atomized values are joined with single spaces, so "a", 1, "b" gives "a 1 b"
					// once the trailing space is removed. An empty sequence leaves the buffer
					// empty, skips the delete, and yields "".
					contentIter = owner.right.evaluate(context,true).atomize();
			        XPathValue value = contentIter.nextValue();
					StringBuffer s = new StringBuffer();					
					while (value!=null) {
						s.append(value.asString()).append(" ");
						value = contentIter.nextValue();
					}
					if (s.length()>0)
						s=s.deleteCharAt(s.length()-1);
			        data = s.toString();
				} else 
					data = "";	        
			}
			Document document = context.getDocument();
			// The node is created through the context's document, so it belongs to that document.
			ProcessingInstruction pi = document.createProcessingInstruction(targetLocalName, data);
			return (XPathValue)pi;
		}
							
		
		public boolean isOrdered(){
			//order is irrelevant:
			return true;
		}
	}


	public static ExpandedName getTarget(PIConstructor node) {
		return node.target;
	}


	public static NamespaceBindings.Scope getScope(PIConstructor node) {
		return node.scope;
	}


	public static String getData(PIConstructor node) {
		return node.data;
	}


    
    
}
