/*
 * Declares a character source with read, peek and skip, reporting line, column and offset
 * positions.
 */
package minetra;

import java.io.IOException;

public interface CharReader{
	int getLine();
	int getColumn();
	int getOffset();
	char read() throws IOException;
	char peek() throws IOException;
	void skip(int max);
	int getMark();
	String getToken();
}
