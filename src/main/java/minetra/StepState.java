/*
 * Mutable per-step bookkeeping with public fields and no methods; position starts at -1, and bits,
 * children and history start empty.
 */
package minetra;

import java.util.ArrayList;
import java.util.BitSet;

public final class StepState {

    public int position = -1;

    public PathMatch source;

    public final BitSet bits = new BitSet();

    public final ArrayList<XPathStep> children = new ArrayList<XPathStep>();

    public XPathStep current;

    public final ArrayList<Integer> history = new ArrayList<Integer>();

    public int startOffset;

    public int endOffset;

    public boolean finished;

}
