/*
 * Slot record; assign links a part, which must be an IndexSlot, as next.
 */
package minetra;

public final class IndexSlot extends IndexSlotRecord
{

	public IndexSlot(PageHandle page, int nr)
	{
		super(page, nr);
	}

	public void assign(CompositeKeyPart node)
	{
		setNext((IndexSlot) node);
	}

}
