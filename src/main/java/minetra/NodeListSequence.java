package minetra;

import java.util.List;

import org.w3c.dom.Node;

/**
 * This class returns a fixed list of nodes.
 */
 
public class NodeListSequence extends NamedNodeMapBase 
{

    /**
     * list of nodes returned as sequence
     */
    private List<Node> nodes;
    
    public NodeListSequence(boolean masterNode, List<Node> nodes) 
    {
        super(masterNode);
        this.nodes = nodes;
    }
    
    /**
     * Returns the held list itself, not a copy, so changes made through it affect this sequence.
     */
    public List<Node> getNodes(boolean readOnly) 
    {
      return nodes;
    }

}
