/*
 * Lists, registers or unregisters replica ids in a federation and can then fully replicate it to a
 * new bootstrap path, while connected as super user. The options are first reduced to at most one
 * id to add and one to remove. A single pass over the registered ids then records which of the two
 * already exist, and prints every id when listing. Registration and removal happen only when they
 * would change something, and replication runs last, whenever a replica bootstrap path is given
 * and -list is not set.
 */
package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.PrintStream;
import java.util.Iterator;

public class MinetraCreateReplica extends MinetraDBTool {
  public final static String MINETRA_INSTALL_FEDERATION_TOOL = "Create replica utility";

  public MinetraCreateReplica() {
    super(MINETRA_INSTALL_FEDERATION_TOOL, true);
  }

  static public void main(String[] args) {
    new MinetraCreateReplica().run(args);
  }


  // ------------------------------------------
  // Command line initialization
  // ------------------------------------------

  public void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption("replicaid", "replica id to register on master", java.lang.String.class);
    addValueOption("replicabootstrappath", "Full bootstrap path of new target replica\n(-" +
                   FEDERATION_OPTION + " should be master bootstrap URL)", java.lang.String.class);

    addValueOption("add", "add replica id to federation", java.lang.String.class);
    addValueOption("remove", "remove replica id from federation", java.lang.String.class);
    addBooleanOption("list", false, "list all replica ids of federation");
  }

  public void printHelp(PrintStream ps) {
    ps.println();
    ps.println("Help:");
    ps.println();

    ps.println("when using option '-list', all other options ignored");
    ps.println("when using option '-replicaid', options '-add' and '-remove' are ignored");

    ps.println();
  }


  public void performAction(MinetraSessionIf session) {
    MinetraFederationIf federation = session.getFederation();

    String replicaId = getStringArgument("replicaid");

    String idToAdd = getStringArgument("add");

    String idToRemove = getStringArgument("remove");

    boolean list = getBooleanArgument("list");

    // -list clears every other id. Otherwise -replicaid is the id to add, and -add and -remove are
    // dropped.
    if (list) {
      // Clearing the ids only matters for the verbose message; the early return after the scan
      // already ignores them, and it skips -replicabootstrappath too.
      if (replicaId != null || idToAdd != null || idToRemove != null) {
        verboseMessage("when using option '-list', all other options ignored");
        idToRemove = null;
        idToAdd = null;
        replicaId = null;
      }
    } else {
      if (replicaId != null) {
        // replicaid takes precedence over add/remove
        if (idToAdd != null || idToRemove != null) {
          verboseMessage("when using option '-replicaid', options '-add' and '-remove' are ignored");
        }
        // For example, -replicaid r2 -add r3 -remove r1 ends up adding r2 and removing nothing.
        idToAdd = replicaId;
        idToRemove = null;
      }
    }

    boolean idToRemoveFound = false;
    boolean idToAddFound = false;
    // One scan answers both lookups. When an id is null, equals never matches it, so its found
    // flag stays false.
    Iterator i = federation.getReplicators();
    while (i.hasNext()) {
      String id = (String) i.next();
      if (id.equals(idToAdd)) {
        idToAddFound = true;
      }

      if (id.equals(idToRemove)) {
        idToRemoveFound = true;
      }
      if (list) {
        System.out.println("replicaId: '" + id + "'");
      }
    }

    if (list) {
      return; // finished
    }

    // An id already registered is reported and skipped instead of being registered twice.
    if (idToAdd != null) {
      if (idToAddFound) {
        System.out.println("replicaId: '" + idToAdd + "' already exists, skipped");
      } else {
        federation.registerReplicator(idToAdd);
        System.out.println("replicaId: '" + idToAdd + "' added");
      }
    }

    // Removal happens only for an id the scan actually saw.
    if (idToRemove != null) {
      if (!idToRemoveFound) {
        System.out.println("replicaId: '" + idToRemove + "' not exists, skipped");
      } else {
        federation.unregisterReplicator(idToRemove);
        System.out.println("replicaId: '" + idToRemove + "' removed");
      }
    }

    String replicaBootstrapPath = getStringArgument("replicabootstrappath");
    if (replicaBootstrapPath != null) {
      System.out.println("Creating replica at: " + replicaBootstrapPath);
      // Replication does not depend on the add and remove steps above, so it also runs when only
      // -replicabootstrappath is given.
      federation.replicateFully(replicaBootstrapPath, null);
      System.out.println("Replica successfully created");
    }
  }


}
