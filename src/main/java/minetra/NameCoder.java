/*
 * Abstract pair: encode a name to an int code, and nextCode.
 */
package minetra;

import java.io.IOException;

public abstract class NameCoder {

	public abstract int encode(String name) throws IOException;
	
	public abstract int nextCode() throws IOException;
}
