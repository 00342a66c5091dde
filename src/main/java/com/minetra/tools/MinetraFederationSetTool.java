/*
 * Edits a named federation set from the command line. The create command only makes the set. The
 * addfd and removefd commands open the set and change the map returned by getFederationMap in
 * place. All commands are matched case-insensitively, so CREATE works as well as create.
 */
package com.minetra.tools;

import com.minetra.federationset.interfaces.MinetraFederationSetFactory;
import com.minetra.federationset.interfaces.MinetraFederationSetIf;

import java.util.Map;

public final class MinetraFederationSetTool extends MinetraCommandLineTool {

	public static void main(String[] args) {
		new MinetraFederationSetTool().run(args);
	}

	private MinetraFederationSetTool() {
		super(VERSION);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addArgument("command", "Tool command (create, addfd, removefd)", String.class);
		addArgument("federationset", "Federation set", String.class);
		addValueOption("name", "Name in map", String.class);
		addValueOption("value", "Value in map", String.class);
	}

	public void performAction() throws Exception {
		String command = getStringArgument("command");
		String fsName = getStringArgument("federationset");
		// The create command needs no -name or -value; only the two map commands check for those
		// options.
		if ("create".equalsIgnoreCase(command)) {
			MinetraFederationSetFactory.createFederationSet(fsName);
		} else {
			// An unknown command is reported only after -name has been checked and the set opened,
			// because the command is tested inside this branch.
			checkOptionPresent("name");
			String name = getStringArgument("name");
			// No page cache is passed here, whereas the server passes its cache as this second
			// argument.
			MinetraFederationSetIf fs = MinetraFederationSetFactory.getFederationSet(fsName, null);
			Map federationMap = fs.getFederationMap();
			if ("addfd".equalsIgnoreCase(command)) {
				checkOptionPresent("value");
				String value = getStringArgument("value");
				// For example, addfd with -name a -value b puts the entry a mapped to b, replacing
				// any earlier value for a.
				federationMap.put(name, value);
			} else if ("removefd".equalsIgnoreCase(command)) {
				// A null result means no entry existed, and that is turned into an error rather
				// than being ignored.
				if (federationMap.remove(name) == null) {
					throw new MinetraToolException("Name " + name + " was not present in federation set");
				}
			} else {
				throw new MinetraToolException("Unknown command " + command);
			}
		}
	}

	private static final String VERSION = "Federation set tool";
}
