/*
 * Combines a term cursor with term positions; each next position is read from the inherited cursor
 * field.
 */
package minetra;

public class IndexTermSource extends IndexTermCursor implements TermPositions {

    public IndexTermSource(SearchIndex searchIndex) {
        super(searchIndex);
    }

	public final int nextTermPosition() {
		return cursor.nextPosition();
	}
}
