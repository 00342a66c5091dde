package minetra;

import com.minetra.error.MinetraException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Implements id() with exactly one argument. It collects the element and attribute nodes of the
 * context document whose value matches one of the whitespace-separated references in the argument.
 */
public class IdrefFunction implements FunctionDefinition
{	
	
	public boolean acceptsArgCount(int argc)
	{
		return argc == 1;
	}
	
	public SequenceTypeInfo getSignature()
	{
		return new SequenceTypeInfo((short) 350, (short) 1);
	}

	class XFIdRefResult extends SequenceResult{
		
		
		/**
		 * Iterator over the nodes that matched one of the id references.
		 */
		private Iterator<DomNode> resultIterator;
		
		/**
		 * All matches are gathered here, eagerly, in tree-walker order; nextValue only replays the
		 * list.
		 */
		public XFIdRefResult(QueryContext context, ExpressionBase[] args){
			super(context);
			ArrayList<DomNode> resultList = new ArrayList<DomNode>();
			SequenceResult  result = null;
			result=	args[0].evaluate(context, true); 
			XPathValue value = result.getValue();
			// An absent argument value yields an empty sequence before the context node is
			// checked, so no error is raised in that case.
			if (value == null) {
				resultIterator = resultList.iterator();
				return; // return empty result.
			}
			String idRefs = value.asString();

			
			//check context node
			AbstractNodeDocument lc = context.getContextDocument();
			// Raises 3902 for any context node that is not a document node.
			if(lc.getNodeType() != Node.DOCUMENT_NODE){
				throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE,
						"Can only use id() function if query is called on document");
			}
			else{
				MinetraDocument doc = (MinetraDocument) lc;
				
				DomNode node;
				// walk over all nodes of the document
				DocumentTraversal documentTraversal = new DocumentTraversalImpl();
				TreeWalker treeWalker = documentTraversal.createTreeWalker(doc, NodeFilter.SHOW_ALL, null, false);
				
				// the walker passes attributes by: each node is followed by its attributes
				ArrayList<DomNode> nodes = new ArrayList<DomNode>();
				while ((node = (DomNode) treeWalker.nextNode()) != null) {
					nodes.add(node);
					NamedNodeMap attributes = node.getAttributes();
					for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
						nodes.add((DomNode) attributes.item(i));
					}
				}
				Iterator<DomNode> all = nodes.iterator();
			for (; all.hasNext() && ((node = all.next()) != null);) {
					if ((node.getNodeType() == Node.ELEMENT_NODE)
							|| node.getNodeType() == Node.ATTRIBUTE_NODE) {

					// storage type 325: the whole value must equal one of the references
					if (node.getStorageType() == 325) {
						// StringTokenizer splits on space, tab, newline, carriage return and form
						// feed, so "a  b" gives the references "a" and "b".
						StringTokenizer idTokenizer = new StringTokenizer(
								idRefs);
						while (idTokenizer.hasMoreTokens()) {
							String idRef = idTokenizer.nextToken();
							if (idRef.equals(node.getNodeValue())
									&& !resultList.contains(node)) {
								resultList.add(node);
								break;
							}
						}
					}
					// storage type 326: any token of the value may match a reference
					else if (node.getStorageType() == 326) {
						StringTokenizer idTokenizer = new StringTokenizer(
								idRefs);
						boolean found = false;
						// found stops checking further references once this node is added, so each
						// node is added at most once.
						while (idTokenizer.hasMoreTokens() && !found) {
							String idRef = idTokenizer.nextToken();
							String nodeValue = node.getNodeValue();
							// A node with a null value matches nothing.
							if (nodeValue != null) {
								StringTokenizer nodeTokenizer = new StringTokenizer(
										nodeValue);
								while (nodeTokenizer.hasMoreTokens()) {
									if (nodeTokenizer.nextToken()
											.equals(idRef)) {
										resultList.add(node);
										found = true;
										break;
									}
								}
							}
						}
					}
				}//if node is an element or attribute node
				} //for
				resultIterator = resultList.iterator();
			}
		}//constructor
		
		
		/**
		 * Returns null once every match has been handed out.
		 */
		public XPathValue nextValue() {
			if (resultIterator.hasNext()) {
				return resultIterator.next();
			} else {
				return null;
			}
		}

		
		public int getFlags(){
			return 0;
		}
		
	
	
	}
	
	
	/**
	 * Method for evaluating id function.
	 */
	public SequenceResult evaluate(ParseLocation info, QueryContext context, boolean ordered, ExpressionBase[] args){
		return new XFIdRefResult(context, args); 	
	}//evaluate	


	


}
