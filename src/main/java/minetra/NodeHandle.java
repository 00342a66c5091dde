package minetra;

public final class NodeHandle extends PagedReference
{

  public NodeHandle(PageHandle page, int slot)
  {
    super(page, slot);
  }

  public LinkedNode<StoredNode> getLinked()
  {
    return getLinkedHandle();
  }

  /**
   * The cast means any LinkedNode other than a NodeHandle fails with ClassCastException.
   */
  public void setLinked(LinkedNode<StoredNode> node)
  {
    setLinkedHandle((NodeHandle) node);
  }

  public StoredNode getNode()
  {
    return readNode();
  }

  public PageNode getPageNode()
  {
    return getNode();
  }

}
