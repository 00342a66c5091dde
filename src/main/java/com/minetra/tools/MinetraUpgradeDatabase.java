/*
 * Opening the federation is the tool's whole work; the optional message is printed only in verbose
 * mode.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Opens the federation through MinetraDBTool, and only prints a message after that.
 */
public class MinetraUpgradeDatabase extends MinetraDBTool {	

	public static void main(String args[]) {
		new MinetraUpgradeDatabase().run(args);
	}

	public MinetraUpgradeDatabase() {
		super("Federation upgrade utility", true);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
	}
	
	public void verboseMessage(String message) {
		// The message is printed only when the boolean verbose option is set.
		if (getBooleanArgument("verbose")) {
			System.out.println(message);
		}
	}

	public void performAction(MinetraSessionIf session) throws Exception {
		// The returned federation is discarded, because obtaining it is the step that matters
		// here.
		session.getFederation();

		verboseMessage("Federation is up to date");
	}
}
