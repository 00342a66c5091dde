/*
 * Token record with kind, span, text and a next link; create ignores the kind and returns a blank
 * token.
 */
package minetra;

public class Token2 {
	public int kind;
	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;
	public String text;
	public Token2 next;

	public final String toString() {
		return text;
	}

	public static final Token2 create(final int ofKind) {
		switch (ofKind) {
		default:
			return new Token2();
		}

	}

}
