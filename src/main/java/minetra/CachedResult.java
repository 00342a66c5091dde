package minetra;

import java.util.ArrayList;

/**
 * Caches the result of an expression.
 *
 * The result is evaluated lazily: items are only fetched from the expression when they are asked for.
 */
public class CachedResult {
    private final ExpressionBase factory;
    private final QueryContext context;
    private SequenceResult iterator;
    private ArrayList<XPathValue> cache;
    private boolean exhausted;


    public CachedResult(ExpressionBase factory, QueryContext context) {
        this.factory = factory; this.context = context;
    }


    /**
     * The expression is evaluated once, on first access, in lazy mode.
     */
    private void ensureLoaded() {
        if (iterator == null) {
            iterator = factory.evaluate(context, true);
            cache = new ArrayList<XPathValue>();
        }
    }

    /**
     * Iterates upto and including the i-th item in the result. Returns null if result is shorter.
     * @param i zero based index.
     */
    public XPathValue get(int i) {
	ensureLoaded();
	// Items already fetched are served from the cache without touching the iterator.
	if (i < cache.size()) return cache.get(i);
	while (!exhausted && i >= cache.size()) {
	    XPathValue next = iterator.nextValue();
	    // Once the iterator returns null, the exhausted flag stops any further nextValue calls.
	    if (next == null) exhausted =  true;
	    else cache.add(next);
	}
	return i < cache.size() ? cache.get(i) : null;
    }

    /**
     * Returns the result size.
     */
    public int size() { ensureLoaded(); while (get(cache.size()) != null) ; return cache.size(); }
}
