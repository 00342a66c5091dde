/*
 * Unchecked exception whose getMessage joins a public code, message and argument; the two-argument
 * constructor sets the argument to empty, so the text then ends in ": ".
 */
package minetra;

public class XPathException extends RuntimeException
{
	public int code;
	public String message;
	public String argument;
	
	public XPathException(int code, String msg)
	{
		this.code = code;
		this.message = msg;
		this.argument = "";
	}
	
	public XPathException(int code, String msg, String arg)
	{
		this.code = code;
		this.message = msg;
		this.argument = arg;
	}
	
	public String getMessage()
	{
		return ("XPath Exception Number: " + code + ": " + message + ": " + argument);
	}
}
