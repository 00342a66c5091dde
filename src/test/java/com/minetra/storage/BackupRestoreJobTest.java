package com.minetra.storage;

import static org.junit.Assert.assertEquals;

import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.tools.MinetraBackup;
import com.minetra.tools.MinetraCreateDatabase;
import com.minetra.tools.MinetraCreateFederation;
import com.minetra.tools.MinetraRestore;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import minetra.TestFederation;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * A full backup, a document added, an incremental backup; restoring both makes a new
 * federation with the database and both documents.
 */
public class BackupRestoreJobTest {

  private static MinetraSessionIf open(String bootstrap) {
    return TestFederation.user(TestFederation.open(bootstrap), "Administrator", "adminpw", "db1");
  }

  private static void close(MinetraSessionIf user) {
    user.commit();
    user.disconnect();
    user.getDriver().close();
  }

  private static void addDocument(String bootstrap, String name) throws Exception {
    MinetraSessionIf user = open(bootstrap);
    MinetraLibraryIf root = user.getDatabase().getRoot();
    MinetraDocumentIf doc = root.parseDocument(new InputSource(new StringReader("<a>" + name + "</a>")),
        MinetraLibraryIf.PARSER_NO_VALIDATION);
    doc.setName(name);
    root.appendChild(doc);
    close(user);
  }

  @Test(timeout = 60000)
  public void fullAndIncrementalBackupRestore() throws Exception {
    File dir = Files.createTempDirectory("backup").toFile();
    new File(dir, "original").mkdir();
    new File(dir, "restored").mkdir();
    String bootstrap = new File(dir, "original/federation.bootstrap").getPath();
    String full = new File(dir, "full.backup").getPath();
    String incremental = new File(dir, "incremental.backup").getPath();
    new MinetraCreateFederation().runUnprotected(new String[] {"-federation", bootstrap, "-passwd", "secret"});
    new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", bootstrap, "secret", "adminpw", "db1"});
    addDocument(bootstrap, "first");
    new MinetraBackup().runUnprotected(new String[] {"-federation", bootstrap, "-file", full, "secret"});
    addDocument(bootstrap, "second");
    new MinetraBackup().runUnprotected(new String[] {"-federation", bootstrap, "-incremental", "-file", incremental, "secret"});

    String restored = new File(dir, "restored/federation.bootstrap").getPath();
    new MinetraRestore().runUnprotected(new String[] {"-federation", restored, "-file", full});
    new MinetraRestore().runUnprotected(new String[] {"-federation", restored, "-file", incremental});
    MinetraSessionIf user = open(restored);
    MinetraLibraryIf root = user.getDatabase().getRoot();
    assertEquals("first", ((MinetraDocumentIf) root.get("first")).getDocumentElement().getTextContent());
    assertEquals("second", ((MinetraDocumentIf) root.get("second")).getDocumentElement().getTextContent());
    close(user);
  }

  @Test(timeout = 60000)
  public void backupWithoutFilePipesIntoRestore() throws Exception {
    File dir = Files.createTempDirectory("backup").toFile();
    new File(dir, "restored").mkdir();
    String bootstrap = new File(dir, "federation.bootstrap").getPath();
    String restored = new File(dir, "restored/federation.bootstrap").getPath();
    new MinetraCreateFederation().runUnprotected(new String[] {"-federation", bootstrap, "-passwd", "secret"});
    new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", bootstrap, "secret", "adminpw", "db1"});
    addDocument(bootstrap, "first");
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    String cp = System.getProperty("java.class.path");
    List<Process> pipe = ProcessBuilder.startPipeline(Arrays.asList(
        new ProcessBuilder(java, "-cp", cp, MinetraBackup.class.getName(), "-federation", bootstrap, "secret"),
        new ProcessBuilder(java, "-cp", cp, MinetraRestore.class.getName(), "-federation", restored)
            .redirectOutput(ProcessBuilder.Redirect.INHERIT)));
    assertEquals(0, pipe.get(1).waitFor());
    MinetraSessionIf user = open(restored);
    assertEquals("first", ((MinetraDocumentIf) user.getDatabase().getRoot().get("first")).getDocumentElement().getTextContent());
    close(user);
  }

  /** A backup of option 4 that ends while an exclusive one runs leaves other exclusive ones out. */
  @Test(timeout = 60000)
  public void aStandaloneBackupKeepsTheExclusiveOneExclusive() throws Exception {
    MinetraSessionIf superuser = TestFederation.superuser(TestFederation.open(TestFederation.create()));
    MinetraFederationIf federation = superuser.getFederation();
    WritableByteChannel sink = Channels.newChannel(OutputStream.nullOutputStream());
    int[] code = {0};
    federation.backup(new WritableByteChannel() {
      public int write(ByteBuffer buffer) throws java.io.IOException {
        if (code[0] == 0) {
          code[0] = -1;
          federation.backup(sink, 4);
          try {
            federation.backup(sink, 0);
          } catch (MinetraException e) {
            code[0] = e.getErrorCode();
          }
        }
        return sink.write(buffer);
      }

      public boolean isOpen() {
        return true;
      }

      public void close() {
      }
    }, 0);
    assertEquals(8006, code[0]);
    superuser.rollback();
    superuser.disconnect();
    superuser.getDriver().close();
  }
}
