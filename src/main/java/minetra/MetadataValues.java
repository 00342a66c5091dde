package minetra;

import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Iterator;

/**
 * Binary operation yielding the metadata values of the library children in a node set
 */
public class MetadataValues extends BinaryExpr {
    /**
     * basic constructor
     */
    public MetadataValues(ParseLocation info, ExpressionBase left, ExpressionBase right) {
        super(info, left, right);
    }

    /**
     * new instance evaluation
     */
    public SequenceResult evaluate(QueryContext context, boolean ordered) {
        // Each call builds a fresh iterator, so both operands are evaluated again for every
        // evaluation.
        return new MetadataResult(context);
    }

    /**
     * Return the type returned by this function
     */
    public SequenceTypeInfo getSignature() {
        return new SequenceTypeInfo(
                (short) 347,
                (short) 1);
    }

    // the results iterator
    private class MetadataResult extends SequenceResult {
        public MetadataResult(QueryContext context) {
            super(context);
            // The node set is requested in order, while the key side is requested unordered.
            source = left.evaluate(context, true);
            keyProvider = right.evaluate(context, false);
            // make sure keyvalue is only evaluated once
            final XPathValue keyvalue = keyProvider.getValue();
            // A null key value switches the iterator to returning every metadata value of each
            // child. Otherwise it returns only the value stored under this one key.
            key = (null == keyvalue) ? null : keyvalue.asString();
            // none yet
            valueIterator = null;
        }


        /**
         * Returns null once the node set is exhausted. Items that are not library children are
         * skipped. A null metadata value does not end the sequence; the outer loop moves on to the
         * next candidate.
         */
        public XPathValue nextValue() {
            while (true) {
                String value;
                if (key == null) {
                    // A child with empty metadata yields an iterator that has no next value, so
                    // this loop fetches the next child instead of stopping.
                    while (valueIterator == null || !valueIterator.hasNext()) {
                        XPathValue candidate;
                        do {
                            candidate = source.nextValue();
                            if (candidate == null) return null;
                        } while (!(candidate instanceof MinetraLibraryChildIf));
                        final MinetraLibraryChildIf libraryChild = (MinetraLibraryChildIf) candidate;
                        valueIterator = libraryChild.getMetadata().values().iterator();
                    }
                    value = (String) valueIterator.next();
                } else {
                    XPathValue candidate;
                    do {
                        candidate = source.nextValue();
                        if (null == candidate) return null;
                    } while (!(candidate instanceof MinetraLibraryChildIf));
                    final MinetraLibraryChildIf libraryChild = (MinetraLibraryChildIf) candidate;
                    value = (String) libraryChild.getMetadata().get(key);
                }
                // A child without the key gives null here, and the outer loop tries the next
                // child.
                if (null != value) return new UntypedAtomicValue(value);
            }
        }


        public int getFlags() {
            // no orderings needed
            return 0;
        }

        // the nodeset iterator
        private SequenceResult source;
        // the iterator for the key value
        private SequenceResult keyProvider;
        // the current key
        private String key;
        // the iterator over metadata values
        private Iterator valueIterator;
    }
}
