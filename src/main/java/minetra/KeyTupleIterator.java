/*
 * Enumerates all combinations of index keys, one value per key position drawn from the predicate
 * sequences, with the last position varying fastest. nextTuple advances the rightmost position
 * that still has a value and restarts every position to its right. nextKey converts each value
 * through toIndexKey, using that position's type from keyList.history. The sign left by the last
 * conversion is read with getSign.
 */
package minetra;

import com.minetra.error.MinetraException;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class KeyTupleIterator {

    private final StepState keyList;

    private final int keyCount;

    private final ValueSequence[] preds;

    private Iterator<XPathValue>[] iterators;

    private Object[] currentKeys;

    /**
     * Fixed-size list backed by currentKeys, so each nextTuple call overwrites the list it
     * returned before; callers keeping a tuple must copy it.
     */
    private List<Object> keyView;

    private int sign;

    private final int ignoredKeyIdx;

    private final int direction;

    private final int replacingExprId;

    private int rangeNodeIdx = -1;

    private final static Object END_MARKER = new Object();

    public KeyTupleIterator(StepState keyList, ValueSequence[] preds, int ignoredKeyIdx,
            int replacingExprId, int direction) {
        this.keyList = keyList;
        this.ignoredKeyIdx = ignoredKeyIdx;
        this.replacingExprId = replacingExprId;
        this.direction = direction;
        keyCount = keyList.children.size();
        this.preds = preds;
        iterators = createIterators();
        currentKeys = new Object[keyCount];
        keyView = Arrays.asList(currentKeys);
    }

    public KeyTupleIterator(StepState keyList, ValueSequence[] preds) {
        this(keyList, preds, -1, -1, 0);
    }

    private Iterator<XPathValue>[] createIterators() {
        return new Iterator[keyCount];
    }

    /**
     * Resets sign to 0. When an int or long conversion fails with XQUERY_ERROR_VALUE, the break
     * leaves the switch, so only the value's sign is recorded and null is returned.
     */
    public Object toIndexKey(BaseIndex index, int indexValueType, XPathValue value) {
        sign = 0;
        switch (indexValueType) {
        case 0:
            return value.asString();
        case 256:
            try {
                return new Integer(value.asInt());
            }
            catch (MinetraException e) {
                if (e.getErrorCode() != MinetraException.XQUERY_ERROR_VALUE) {
                    throw e;
                }
                break;
            }
        case 512:
            try {
                return new Long(value.asLong());
            }
            catch (MinetraException e) {
                if (e.getErrorCode() != MinetraException.XQUERY_ERROR_VALUE) {
                    throw e;
                }
                break;
            }
        case 768:
            return new Float(value.asFloat());
        case 1024:
            return new Double(value.asDouble());
        case 1280:
        case 1536:
        case 1792:
        case 3328:
        case 3584:
            return value.asString();
        default:
            throw new MinetraException(MinetraException.XQUERY_INTERNAL_ERROR,
                    "Unknown index type: " + index.getOptions());
        }
        // The value does not fit the index type: only its sign is recorded
        BigInteger integer = value.asInteger();
        sign = integer.signum();
        return null;
    }

    /**
     * Null keys are skipped only at positions below rangeNodeIdx, which is -1 by default, so then
     * every key is returned. A NAN_VALUE placeholder gives a null key and, for a nonzero
     * direction, sets sign to that direction.
     */
    private Object nextKey(int index) {
        do {
            if (!iterators[index].hasNext()) {
                return END_MARKER;
            }
            XPathValue value = iterators[index].next();
            if (value == PathIterator.NAN_VALUE) {
                if (direction != 0) {
                    sign = direction;
                }
                return null;
            }
            int indexValueType = keyList.history.get(index).intValue();
            Object key = toIndexKey(keyList.source.index, indexValueType, value);

            if (index >= rangeNodeIdx || key != null) {
                return key;
            }
        }
        while (true);
    }

    public List<Object> nextTuple() {
        int idx;
        // Positions whose iterator is still null are passed over, so on the first call idx ends at
        // -1 and every position is started in the loop below.
        for (idx = keyCount - 1; idx >= 0; --idx) {
            Object key;
            if (iterators[idx] != null) {
                if ((key = nextKey(idx)) != END_MARKER) {
                    currentKeys[idx] = key;
                    break;
                }
            }
        }
        // iterator exhausted
        if (idx < 0 && iterators[0] != null) {
            return null;
        }

        // Example with positions over {1,2} and {x,y}: calls yield (1,x) and (1,y). Then position
        // 1 runs out, position 0 moves to 2 and position 1 restarts, giving (2,x) and (2,y). The
        // fifth call returns null.
        for (++idx; idx < keyCount; ++idx) {
            // The ignored position reads preds[replacingExprId] when one is given, otherwise a
            // single NAN_VALUE, as does a child with no source index.
            if (idx == ignoredKeyIdx) {
                if (replacingExprId != -1) {
                    iterators[idx] = preds[replacingExprId].valueIterator();
                }
                else
                    iterators[idx] = Collections.singleton(PathIterator.NAN_VALUE)
                            .iterator();
            }
            else if (keyList.children.get(idx).sourceIndex == -1) {
                iterators[idx] = Collections.singleton(
                        PathIterator.NAN_VALUE).iterator();
            }
            else
                iterators[idx] = preds[keyList.children
                        .get(idx).sourceIndex].valueIterator();
            Object key;
            // An empty source sequence at any restarted position ends the iteration with null.
            if ((key = nextKey(idx)) == END_MARKER) {
                return null;
            }
            currentKeys[idx] = key;
        }
        return keyView;
    }

    public int getSign() {
        return sign;
    }

    public void setRangeNodeIdx(int rangeNodeIdx) {
        this.rangeNodeIdx = rangeNodeIdx;
    }

    public int getRangeNodeIdx() {
        return rangeNodeIdx;
    }
}
