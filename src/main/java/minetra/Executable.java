/*
 * Declares a single action with no arguments or result.
 */
package minetra;

public interface Executable {
	void execute();
}
