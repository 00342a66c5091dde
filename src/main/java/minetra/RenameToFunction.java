/*
 * Implements a two-argument update function that renames one node to a given QName without
 * changing the node at call time. combine checks that each argument sequence holds exactly one
 * value of the expected kind and then registers a RenameModification with the query context. The
 * rename itself happens only when that modification's execute is called, and the node type decides
 * which document operation performs it.
 */
package minetra;

import com.minetra.error.MinetraException;

import org.w3c.dom.Node;

public class RenameToFunction extends Function
{
  /**
   * Deferred rename of a single node: it keeps the target node and the new QName until execute is
   * called, and holds no other state.
   */
  class RenameModification implements Executable
  {
    private final DomNode node;    
    private final QNameValue newName;
    
    public RenameModification(DomNode node, QNameValue qname)
    {
      this.node = node;
      newName = qname;
    }
  
    public void execute()
    {
      // Unsupported node types are rejected here at execute time, not when the modification is
      // registered in combine.
      switch( node.getNodeType() ) 
      {
        case Node.ATTRIBUTE_NODE:
        case Node.ELEMENT_NODE:
          // Elements and attributes receive both the namespace URI and the lexical name of the
          // QName, so a prefixed name keeps its prefix.
          MinetraDocument doc = node.getMinetraDocument();
          doc.renameNode(node, newName.getNamespaceUri(), newName.getLexicalName());
          break;
          
         
        case Node.PROCESSING_INSTRUCTION_NODE:
          doc = node.getMinetraDocument();
          
          // A processing instruction target has no namespace, so only a QName whose URI is null is
          // accepted, and only its local name is used.
          if (newName.getNamespaceUri() != null) 
          {
            throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, 
              "Cannot rename a processing instruction to a QName that has a URI part.");
          }
          
          doc.renamePI((ProcessingInstructionNode)node, newName.getLocalName());
          break;
          
        // Nodes with these numeric type codes are renamed by setting the string form of the whole
        // QName as their name, with no namespace check.
        case 9:          
        case 203:
          ((AbstractLibraryNode)node).setName(newName.toString());
          break;
          
        default:
          throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, 
            "Cannot rename a node of type "+node.getNodeTypeName());
      }
    }
  }
  
  public SequenceResult combine( QueryContext ctxt, SequenceResult[] res )
  {
    // Evaluate the nodes that are to be updated and the qnames to which they has to be renamed.
    XPathValue targetVal = res[0].nextValue();
    // Reading one more value proves the sequence holds exactly one item: an empty sequence, a
    // sequence of two or more items, or a single non-node item all raise the same error.
    if (targetVal == null || res[0].nextValue() != null || !targetVal.isNode())
    {
      throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "First argument to minetra:rename-to() must be exactly one node!");
    }
    DomNode targetNode = targetVal.asInternalNode();
    
    XPathValue qnameVal = res[1].nextValue();
    // The second argument must be a single value with type code 332, which is then cast to QNameValue.
    if (qnameVal == null || res[1].nextValue() != null || qnameVal.getNodeType() != 332)
    {
      throw new MinetraException(MinetraException.XQUERY_ERROR_VALUE, "Second argument to minetra:rename-to() must be exactly one QName!");
    }
    QNameValue qn = (QNameValue)qnameVal;
    // Nothing is renamed yet; the modification is only queued on the context.
    ctxt.addModification(new RenameModification(targetNode, qn));
    // The call yields a single null value, not the renamed node.
    return new SingleValueResult(null);	
  }
	
	public boolean acceptsArgCount( int c )
  {
    return c == 2;
  }

  public SequenceTypeInfo getSignature()
  {
    return SequenceTypeInfo.ANY;
  }
}
