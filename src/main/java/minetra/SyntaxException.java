/*
 * An unchecked exception that carries a message and a public integer location.
 */
package minetra;

public class SyntaxException extends RuntimeException
{
	public int location;

	public SyntaxException(String mes, int location)
	{
		super(mes);
		this.location = location;
	}
}
