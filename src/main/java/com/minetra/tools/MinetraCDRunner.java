/*
 * Runs a named application class from read-only media by first building a writable working copy
 * under a temp directory. performAction resolves the temp, data and tools directories from options
 * or defaults. init then copies the files in datadir/local to the temp directory, runs ooinstallfd
 * against that directory, and runs oochangedb once for each .db file. Each external command goes
 * through exec, which waits for it to finish. Finally the class's static main is invoked in this
 * JVM with the temp directory as its only argument.
 */
package com.minetra.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;

import minetra.StreamCopier;

/**
 * MinetraCDRunner can be used to run X-Hive/DB applications from cdrom(or
 * other read-only media).
 *
 * Files located in the directory $datadir/local are copied to the temp
 * directory. This directory should contain all the files that need to be
 * writable.
 */

public class MinetraCDRunner extends MinetraCommandLineTool {
  public static final String TOOL_NAME = "Minetra cdrom runner utility";

  public MinetraCDRunner() {
    super(TOOL_NAME);
  }

  static public void main(String[] args) {
    new MinetraCDRunner().run(args);
  }

  public void initArgumentDeclarations() {
    super.initArgumentDeclarations();
    addValueOption("tmpdir", "Path for temporary data, defaults to java.io.tmpdir",
                   java.lang.String.class);
    addValueOption("xhivedir", "Path to X-Hive tools, defaults to ./minetra",
                   java.lang.String.class);
    addValueOption("datadir", "Path to data, defaults to ./data",
                   java.lang.String.class);
    addArgument("className", "Name of the class to run",
                java.lang.String.class);
  }

  /**
   * Copies when overwrite is set or dest is older than src; a missing dest reports lastModified 0,
   * so it is normally copied. Parent directories are created first. The loop writes before it
   * reads, so the first pass writes zero bytes and each later pass writes the chunk read just
   * before, stopping when read returns -1 at end of file.
   */
  public static void copyFile(File src, File dest, boolean overwrite)
  throws IOException {
    if (overwrite || dest.lastModified() < src.lastModified()) {
      File parent = new File(dest.getParent());
      if (!parent.exists()) {
        parent.mkdirs();
      }

      FileInputStream in = new FileInputStream(src);
      try {
        FileOutputStream out = new FileOutputStream(dest);
        try {
          byte[] buffer = new byte[0x2000];
          int bytesRead = 0;
          do {
            out.write(buffer, 0, bytesRead);
            bytesRead = in.read(buffer, 0, buffer.length);
          } while (bytesRead != -1);
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
    }
  }

  /**
   * Runtime.exec splits the command line into tokens at whitespace. The child's output and error
   * streams are both copied to System.out on separate threads, so neither pipe fills up and blocks
   * the child. The method returns once the process has exited.
   */
  public void exec(String commandLine) throws Exception {
    verboseMessage("commandLine = " + commandLine);
    Runtime runtime = Runtime.getRuntime();
    Process proc = runtime.exec(commandLine);

    StreamCopier inputPumper = new StreamCopier(proc.getInputStream(), System.out);
    StreamCopier errorPumper = new StreamCopier(proc.getErrorStream(), System.out);

    new Thread(errorPumper).start();
    new Thread(inputPumper).start();

    proc.waitFor();
    proc.destroy();
  }


  /**
   * Create the correct boot file for the local database..
   */
  public void init(String localDir, String srcDir, String minetraDir) throws Exception {
    verboseMessage("localDir = " + localDir);
    verboseMessage("srcDir = " + srcDir);
    verboseMessage("minetraDir = " + minetraDir);
    // Every entry of datadir/local is copied with overwrite on, so each run replaces the temp
    // copies.
    File[] srcDirFiles = new File(srcDir + "/local").listFiles();
    for (int i = 0; i < srcDirFiles.length; i++) {
      File src = srcDirFiles[i];
      File dest = new File(localDir + "/" + src.getName());
      copyFile(src, dest, true);
    }

    String hostName = java.net.InetAddress.getLocalHost().getHostName();

    // localDir is joined to file names here without a separator; performAction makes it end in one.
    String ooInstallFDCommand = minetraDir + "/bin/ooinstallfd " +
                                " -fdfilehost " + hostName +
                                " -fdfilepath " + localDir + "xhivedatabase.fdb" +
                                " -jnldirhost " + hostName +
                                " -jnldirpath " + localDir +
                                " -standalone " +
                                " -nocatalog " + localDir + "minetraDatabase.bootstrap";

    // Install the federation file with ooinstallfd, then register the
    // location of every .db file in datadir and in the local copy.
    exec(ooInstallFDCommand);
    changeDatabaseFiles(hostName, srcDir, srcDir, localDir, minetraDir);
    changeDatabaseFiles(hostName, srcDir + "/local", localDir, localDir, minetraDir);
  }

  /**
   * Runs oochangedb for each non-directory entry of dir whose name ends in .db (in any case),
   * pointing its path at targetDir. init calls this once for datadir with the read-only path, and
   * once for datadir/local with the temp copy.
   */
  private void changeDatabaseFiles(String hostName, String dir,
                                   String targetDir, String localDir,
                                   String minetraDir) throws Exception {
    File[] files = new File(dir).listFiles();
    for (int i = 0; i < files.length; i++) {
      File src = files[i];

      if (!src.isDirectory() && src.getName().toLowerCase().endsWith(".db")) {
        String ooChangeDBCommand = minetraDir + "/bin/oochangedb " +
                                   " -db " + stripExtension(src.getName()) +
                                   " -host " + hostName +
                                   " -filepath " + targetDir + "/" + src.getName() +
                                   " -standalone" +
                                   " -catalogonly " + localDir + "minetraDatabase.bootstrap";
        exec(ooChangeDBCommand);
      }
    }
  }

  /**
   * Cuts at the first dot: "orders.db" gives "orders", and "a.b.db" gives "a".
   */
  private static String stripExtension(String fileName) {
    return fileName.substring(0, fileName.indexOf('.'));
  }


  /**
   * Overrides the base version: the message is printed plain, without the tab and brackets, and
   * only when -verbose was given.
   */
  public void verboseMessage(String message) {
    if (getBooleanArgument("verbose")) {
      System.out.println(message);
    }
  }

  /**
   * Returns the option's value, or def when the option was not given; it serves all three
   * directory options.
   */
  private String getTmpDirOrDefault(String option, String def) {
    String tmpDir = getStringArgument(option);

    if (tmpDir == null) {
      tmpDir = def;
    }

    return tmpDir;
  }


  public void performAction() throws Exception {
    String tmpDir = getTmpDirOrDefault("tmpdir", System.getProperty("java.io.tmpdir"));
    // Example: "/tmp" becomes "/tmp/", so init builds "/tmp/xhivedatabase.fdb".
    if (!tmpDir.endsWith(File.separator)) {
      tmpDir += File.separator;
    }

    init(tmpDir,
         getTmpDirOrDefault("datadir", "./data"),
         getTmpDirOrDefault("xhivedir", "./minetra"));

    verboseMessage("Using temp dir : " + tmpDir);

    // Always points at ./minetra, whatever -xhivedir is set to.
    System.setProperty("minetra.bootstrap", "./minetra/minetra.properties");

    String className = getStringArgument("className");
    verboseMessage("Executing class : " + className);
    // main(String[]) is looked up and called reflectively; the target is null because main is
    // static, and the wrapped array makes tmpDir args[0]. Exceptions thrown by main arrive wrapped
    // in InvocationTargetException.
    Class c = Class.forName(className);
    Method m = c.getMethod("main", new Class[]{ String[].class });
    m.invoke(null, new Object[]{ new String[]{tmpDir} });
  }

  public void printHelp(PrintStream ps) {
    ps.println("The MinetraDCRunner utility can be used to run X-Hive applications from");
    ps.println("cdrom (or other read-only media).\n");
    ps.println("Files located in the directory [datadir]/local are copied to tmpdir. This directory");
    ps.println("should contain all the files that need to be writable.\n");

    ps.println("The application is ran in the same JVM as the MineTraCDRunner utility.\n");

    ps.println();
  }
}
