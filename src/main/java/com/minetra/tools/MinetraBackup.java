package com.minetra.tools;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;

import java.io.FileDescriptor;
import java.io.FileOutputStream;

/**
 * MinetraBackup is used to backup an X-Hive/DB federation.
 */
public class MinetraBackup extends MinetraDBTool {
  public static void main(String[] args) {
    // Without -file the backup alone goes to standard output; the tool's messages go to standard error.
    if (!java.util.Arrays.asList(args).contains("-file")) {
      System.setOut(System.err);
    }
    new MinetraBackup().run(args);
  }

  public MinetraBackup() {
    super("Backup utility", true);
  }

  @Override
  public void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption("file", "Output file", java.lang.String.class);
    addBooleanOption("incremental", false, "Incremental backup");
    addBooleanOption("keeplogfiles", false, "Keep log files");
    addBooleanOption("standalone", false, "Standalone backup");
  }


  @Override
  public void performAction(MinetraSessionIf session) throws Exception {
    MinetraFederationIf federation = session.getFederation();
    String filename = getStringArgument("file");
    FileOutputStream out;
    if (filename == null) {
      // With no -file option, the backup is written to standard output through a stream on the
      // process's stdout descriptor.
      out = new FileOutputStream(FileDescriptor.out);
    } else {
      out = new FileOutputStream(filename);
    }
    // Backup option flags: 1 = incremental, 2 = keep log files, 4 = standalone
    int options = 0;
    if (getBooleanArgument("incremental")) {
      options |= 1;
    }
    if (getBooleanArgument("keeplogfiles")) {
      options |= 2;
    }
    if (getBooleanArgument("standalone")) {
      options |= 4;
    }
    // The options bitmask is 0 when no flag is given; for example, -incremental -standalone gives
    // 1 | 4 = 5.
    try {
      federation.backup(out.getChannel(), options);
    } finally {
      // Standard output stays open; only a file opened here is closed.
      if (filename != null) {
        out.close();
      }
    }
  }
}
