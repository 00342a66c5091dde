package minetra;

import java.io.IOException;

/**
 * Abstract source of a NumericPair. Reading it may fail with IOException.
 */
public abstract class ValueSource {

    // Returns the next hit (node id, score), or null when there are no more.
    public abstract NumericPair nextHit()
            throws IOException;
}
