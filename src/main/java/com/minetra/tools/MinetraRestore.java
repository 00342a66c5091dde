/*
 * Command-line tool that restores a federation from a stream read from a named file or, without
 * one, from standard input. It passes that stream's channel and an optional new bootstrap path to
 * the driver's federation factory.
 */
package com.minetra.tools;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MinetraRestore extends MinetraCommandLineTool {

	public static void main(String args[]) {
		new MinetraRestore().run(args);
	}

	public MinetraRestore() {
		super(MINETRA_RESTORE_VERSION);
	}

	/**
	 * Adds the file and federation value options after the base class's own declarations.
	 */
	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption("federation", "New bootstrap file path", String.class);
		addValueOption("file", "Input file", String.class);
	}

	public void performAction() throws Exception {
		String filename = getStringArgument("file");
		FileInputStream input;
		if (filename == null)
			input = new FileInputStream(FileDescriptor.in);
		else
			input = new FileInputStream(filename);

		try {
			String bootstrap = getStringArgument("federation");

			MinetraFederationFactoryIf factory = MinetraDriverFactory.getFederationFactory();
			// The bootstrap is null when the federation option is absent.
			factory.restoreFederation(input.getChannel(), bootstrap, null);
		} finally {
			// Standard input stays open; only a file opened here is closed.
			if (filename != null)
				input.close();
		}
	}

	static final String MINETRA_RESTORE_VERSION = "Restore utility";
}
