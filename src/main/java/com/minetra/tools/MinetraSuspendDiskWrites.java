/*
 * Suspends or resumes disk writes on the session's federation. -resume takes priority, and the
 * three suspend switches are then ignored. Otherwise the switches are combined into bit flags for
 * suspendDiskWrites.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

public class MinetraSuspendDiskWrites extends MinetraDBTool {

	public static void main(String args[]) {
		new MinetraSuspendDiskWrites().run(args);
	}

	public MinetraSuspendDiskWrites() {
		super("Disk suspend utility", true);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addBooleanOption("flush", false, "Flush dirty cache pages");
		addBooleanOption("checkpoint", false, "Checkpoint");
		addBooleanOption("sync", false, "Sync files to disk");
		addBooleanOption("resume", false, "Resume disk writes");
	}

	public void performAction(MinetraSessionIf session) throws Exception {
		MinetraFederationIf federation = session.getFederation();

		// Any -flush, -checkpoint or -sync given together with -resume has no effect.
		if (getBooleanArgument("resume")) {
			federation.resumeDiskWrites();
		} else {
			// bit flags passed to suspendDiskWrites
			int options = 0;
			if (getBooleanArgument("flush")) {
				options |= 1;
			}
			if (getBooleanArgument("checkpoint")) {
				options |= 2;
			}
			if (getBooleanArgument("sync")) {
				options |= 4;
			}

			federation.suspendDiskWrites(options);
		}
	}
}
