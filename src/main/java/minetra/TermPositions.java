/*
 * Adds one method to TermDocs, nextTermPosition, returning an int.
 */
package minetra;

public interface TermPositions extends TermDocs {
    int nextTermPosition();
}
