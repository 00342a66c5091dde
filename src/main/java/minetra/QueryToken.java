package minetra;

public class QueryToken {
	public int kind;
	public int beginLine;
	public int beginColumn;
	public int endLine;
	public int endColumn;
	public String text;
	public QueryToken next;

	public final String toString() {
		return text;
	}

	/**
	 * Every kind gets a plain QueryToken, and kind is left unset.
	 */
	public static final QueryToken create(final int ofKind) {
		switch (ofKind) {
		default:
			return new QueryToken();
		}

	}

}
