/*
 * Deletes the database named by the required dbName argument from the federation of the session
 * passed to performAction, and prints the name first.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/**
 * Command-line tool that deletes one database from the federation of the session opened by
 * MinetraDBTool.
 */
public class MinetraDeleteDatabase extends MinetraDBTool {	

	public static void main(String args[]) {
		new MinetraDeleteDatabase().run(args);
	}

	public MinetraDeleteDatabase() {
		super(MINETRA_DELETE_DATABASE_VERSION, true);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addArgument("dbName", "Name of database to delete", String.class);
	}

	public void performAction(MinetraSessionIf session) {
		MinetraFederationIf federation = session.getFederation();
		String databaseName = getStringArgument("dbName");

		System.out.println("Deleting database " + databaseName +"\n");
		// The message is printed before this call, so it appears even when deleteDatabase then
		// fails.
		federation.deleteDatabase(databaseName);
	}

	public static final String MINETRA_DELETE_DATABASE_VERSION = "Delete database utility";
}
