/*
 * Command-line tool that gets a driver, from the given bootstrap file or the factory default,
 * initializes it and prints its session information to standard output.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;

import java.io.PrintWriter;

public class MinetraSessionInfo extends MinetraCommandLineTool {

	public static void main(String args[]) {
		new MinetraSessionInfo().run(args);
	}

	public MinetraSessionInfo() {
		super(MINETRA_SESSION_INFO_VERSION);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption("federation", "Bootstrap file path", String.class);
	}

	public void performAction() throws Exception {
		String bsFile = getStringArgument("federation");

		MinetraDriverIf driver;
		if (bsFile == null) {
			driver = MinetraDriverFactory.getDriver();
		} else {
			driver = MinetraDriverFactory.getDriver(bsFile);
		}

		// The driver is initialized before it is asked for session information.
		driver.init(8);

		PrintWriter pw = new PrintWriter(System.out);
		driver.printSessionInformation(pw);
		// PrintWriter buffers, so output may not reach the console without this flush.
		pw.flush();
	}

	static final String MINETRA_SESSION_INFO_VERSION = "Session information utility";
}
