package minetra;

import com.minetra.dom.interfaces.MinetraFunctionIf;

import org.w3c.dom.Node;

/**
 * A traversal job that hands each visited node that passes test to process.
 */
public abstract class NodeCallback implements MinetraFunctionIf {

    public abstract boolean test(Node node);

    public abstract void process(Node node);

    public void call(Node node) {
        if (test(node)) {
            process(node);
        }
    }
}
