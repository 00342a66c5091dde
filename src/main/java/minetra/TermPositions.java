/*
 * TermDocs that also report a position count; phrase scorers consume them.
 */
package minetra;

public interface TermPositions extends TermDocs {
    int getPositionCount();
}
