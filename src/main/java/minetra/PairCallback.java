package minetra;

/**
 * Callback that is handed pairs of values.
 * The accept function is called with two values, v and w.
 */
public abstract class PairCallback {
    public abstract void accept(Object v, Object w);
    public abstract void reset();
};
