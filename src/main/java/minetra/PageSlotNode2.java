/*
 * A slot at an index within a page handle; assign takes its value from another PageSlotNode2.
 */
package minetra;

final public class PageSlotNode2 extends AbstractSlotValue
{

    public PageSlotNode2(PageHandle handle, int index)
    {
        super(handle, index);
    }

    final public void assign(Cursor2 other)
    {
        setValue((PageSlotNode2) other);
    }
}
