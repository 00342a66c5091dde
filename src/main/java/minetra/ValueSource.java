package minetra;

import java.io.IOException;

/**
 * Abstract source of a NumericPair. Reading it may fail with IOException.
 */
public abstract class ValueSource {

    // Supplies the value on request.
    public abstract NumericPair getBinding()
            throws IOException;
}
