/*
 * Removes a replicator registration from the session's federation. The id must be given with
 * -replicaid. It is matched exactly against the ids returned by getReplicators. An unknown id is
 * reported on standard output, and the run continues without an error.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.util.Iterator;

/**
 * The <code>MinetraUnregisterReplica</code> utility can be used to unregister
 * a replica on the master federation.
 */
public class MinetraUnregisterReplica extends MinetraDBTool {

	public MinetraUnregisterReplica() {
		// The constant passed here is this class's own field, whose text names the unregister
		// utility.
		super(MINETRA_INSTALL_FEDERATION_TOOL, true);
	}

	public static void main(String args[]) {
		new MinetraUnregisterReplica().run(args);
	}

	public void initArgumentDeclarations() {
		super.initArgumentDeclarations();
		addValueOption("replicaid", "replica id to unregister on master", String.class);
	}

	public void performAction(MinetraSessionIf session) throws Exception {
		MinetraFederationIf federation = session.getFederation();

		String replicaId = getStringArgument("replicaid");
		// A missing id is an error, while an unknown id further down only prints a message.
		if (replicaId == null) {
			throw new MinetraToolException("-replicaid [value] option is required");
		}
		Iterator existingReplicas = federation.getReplicators();

		boolean replicaExists = false;

		// The linear scan stops at the first equal id, comparing with equals so that the match is
		// case-sensitive.
		while (existingReplicas.hasNext()) {
			if (replicaId.equals(existingReplicas.next())) {
				replicaExists = true;
				break;
			}
		}
		if (replicaExists) {
			federation.unregisterReplicator(replicaId);
			System.out.println("Removed replicaId: " + replicaId);
		} else {
			// The tool returns normally here, so scripts see no failure for an id that is already
			// gone.
			System.out.println("Replica with id '" + replicaId + "' does not exists, skipped");
		}
	}

	public static final String MINETRA_INSTALL_FEDERATION_TOOL = "Unregister replica utility";
}
