package minetra;

import java.io.IOException;

/**
 * Only shows the given term from the reader passed to applyTo().
 */
public final class TermFilter extends TermQuery
{
	private String term;

	/**
	 * Only show the given term.
	 * 
	 * @param term
	 *            the term to show
	 */
	public TermFilter(String term)
	{
		// The term is passed to the superclass and also kept for building the stream in applyTo.
		super(term);
		this.term = term;
	}

	public final void prepare(IndexReader reader)
	{
		try
		{
			// An IOException is rethrown unchecked, keeping its cause.
			setTermEnum(new TermTokenStream(reader, term));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
}
