package minetra;

final public class BTreeKeyPart extends AbstractSlotValue
{

    public BTreeKeyPart(PageHandle handle, int index)
    {
        super(handle, index);
    }

    /**
     * Other must be a BTreeKeyPart, otherwise the cast throws ClassCastException.
     */
    final public void assign(CompositeKeyPart other)
    {
        setValue((BTreeKeyPart) other);
    }
}
