package minetra;

import com.minetra.core.interfaces.MinetraLocationIteratorIf;
import com.minetra.core.interfaces.MinetraNodeIteratorIf;
import com.minetra.error.MinetraException;
import com.minetra.query.interfaces.MinetraQueryResultIf;

/**
 * The result of an XPath or XPointer query as the public interface gives it: the XPath 1 value
 * with its type and its conversions. An evaluation error while reading it is error 1007, as in
 * XPathQuery.evaluate.
 */
public class QueryResultWrapper implements MinetraQueryResultIf {

    private final XPathObject result;

    public QueryResultWrapper(XPathObject result) {
        this.result = result;
    }

    public short getType() {
        return result.getType();
    }

    public boolean getBooleanValue() {
        try {
            return result.toBoolean();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, e);
        }
    }

    public double getNumberValue() {
        try {
            return result.toNumber();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, e);
        }
    }

    public String getStringValue() {
        try {
            return result.toStringValue();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, e);
        }
    }

    public MinetraNodeIteratorIf getNodeSetValue() {
        return new NodeSetNodes(nodeSet());
    }

    public MinetraLocationIteratorIf getLocationSetValue() {
        return new NodeSetIterator(nodeSet());
    }

    private NodeIteratorBase nodeSet() {
        try {
            return result.toSequence();
        } catch (XPathException e) {
            throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, e);
        }
    }

    /**
     * The nodes of the node set, in its order.
     */
    private static class NodeSetNodes extends BaseNodeIterator {

        private final NodeIteratorBase nodes;

        private MinetraNode pending;

        private boolean started = false;

        private boolean ended = false;

        NodeSetNodes(NodeIteratorBase nodes) {
            super(0);
            this.nodes = nodes;
        }

        public boolean hasNext() {
            fetch();
            return pending != null;
        }

        public int size() {
            try {
                return nodes.lastPosition();
            } catch (XPathException e) {
                throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, e);
            }
        }

        public Object nextRaw() {
            fetch();
            MinetraNode node = pending;
            pending = null;
            return node;
        }

        private void fetch() {
            if (pending != null || ended) {
                return;
            }
            try {
                if (!started) {
                    started = true;
                    pending = nodes.firstNode();
                } else {
                    pending = nodes.nextNode();
                }
                ended = pending == null;
            } catch (XPathException e) {
                throw new MinetraException(MinetraException.QUERY_EXECUTE_ERROR, e);
            }
        }
    }
}
