/*
 * A checked exception that the tools throw to end a run with a message.
 */
package com.minetra.tools;

public class MinetraToolException extends Exception {
	public MinetraToolException(String message) {
		super(message);
	}
}
