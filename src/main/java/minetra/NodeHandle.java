package minetra;

public final class NodeHandle extends PagedReference
{

  public NodeHandle(PageHandle page, int slot)
  {
    super(page, slot);
  }

  public Cursor<BaseIndex> getSuccessor()
  {
    return getReference();
  }

  /**
   * The cast means any Cursor other than a NodeHandle fails with ClassCastException.
   */
  public void setSuccessor(Cursor<BaseIndex> node)
  {
    setReference((NodeHandle) node);
  }

  public BaseIndex getListValue()
  {
    return getObjectReference();
  }

  public PageNode getPageNode()
  {
    return getListValue();
  }

}
