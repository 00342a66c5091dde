package com.minetra.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraCatalogIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraSchemaDocIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.tools.MinetraCreateDatabase;
import com.minetra.tools.MinetraCreateFederation;
import com.minetra.tools.MinetraDeleteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import minetra.LicenceFreeLogin;
import minetra.TestFederation;

import org.junit.Test;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

/**
 * The storage jobs through the driver: a new federation, a database created and committed, the
 * driver closed (all pages written) and opened again; the database tools and their errors;
 * commit, checkpoint and rollback of documents seen after reopening, in a database user's session
 * behind the licence check.
 */
public class StorageJobsTest {

  private static List<String> databaseNames(MinetraDriverIf driver) {
    MinetraSessionIf s = TestFederation.superuser(driver);
    List<String> names = new ArrayList<String>();
    for (Iterator<String> it = s.getFederation().getDatabaseNames(); it.hasNext(); ) {
      names.add(it.next());
    }
    s.commit();
    s.disconnect();
    return names;
  }

  @Test(timeout = 60000)
  public void federationDatabaseCloseAndReopen() throws Exception {
    String bootstrap = TestFederation.create();
    MinetraDriverIf driver = TestFederation.open(bootstrap);
    MinetraSessionIf s = driver.createSession();
    try {
      s.connect("superuser", "wrong", null);
      fail("a wrong password is refused");
    } catch (MinetraException expected) {
      assertEquals(MinetraException.AUTHENTICATION_ERROR, expected.getErrorCode());
    }
    s.connect("superuser", "secret", null);
    s.begin();
    s.getFederation().createDatabase("db1", "adminpw", null, null);
    s.commit();
    s.disconnect();
    driver.close();

    driver = TestFederation.open(bootstrap);
    assertTrue(databaseNames(driver).contains("db1"));
    driver.close();
  }

  /** A temporary segment whose file is gone when the federation opens again gets a new file. */
  @Test(timeout = 60000)
  public void temporarySegmentWhoseFileIsGone() throws Exception {
    String bootstrap = TestFederation.create();
    MinetraDriverIf driver = TestFederation.open(bootstrap);
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    user.getDatabase().createTemporaryDataSegment("scratch", null, 0);
    user.commit();
    user.disconnect();
    driver.close();
    for (File f : new File(bootstrap).getParentFile().listFiles()) {
      if (f.getName().contains("-scratch-")) {
        assertTrue(f.delete());
      }
    }

    driver = TestFederation.open(bootstrap);
    assertTrue(databaseNames(driver).contains("db1"));
    driver.close();
  }

  /** On a federation made with -pagesize and -log: the database tools, and a name taken twice or unknown. */
  @Test(timeout = 60000)
  public void databaseToolsAndNameErrors() throws Exception {
    File dir = Files.createTempDirectory("storage").toFile();
    String bootstrap = new File(dir, "federation.bootstrap").getPath();
    String log = new File(dir, "log").getPath();
    new MinetraCreateFederation().runUnprotected(new String[] {"-federation", bootstrap, "-passwd", "secret",
        "-pagesize", "8192", "-log", log});
    assertTrue(new File(log, "minetra_checkpoint.log").exists());
    new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", bootstrap, "secret", "adminpw", "db1"});
    new MinetraCreateDatabase().runUnprotected(new String[] {"-federation", bootstrap, "secret", "adminpw", "db2"});
    new MinetraDeleteDatabase().runUnprotected(new String[] {"-federation", bootstrap, "secret", "db2"});

    MinetraDriverIf driver = TestFederation.open(bootstrap);
    List<String> names = databaseNames(driver);
    assertTrue(names.contains("db1"));
    assertTrue(!names.contains("db2"));
    MinetraSessionIf s = TestFederation.superuser(driver);
    // An empty path puts the data file beside the federation file.
    s.getFederation().createDatabase("db4", "adminpw", "", 0L);
    assertTrue(new File(dir, "db4-default-0.MinetraDatabase.DB").exists());
    try {
      s.getFederation().createDatabase("db1", "adminpw", null, null);
      fail("a name taken twice");
    } catch (MinetraException e) {
      assertEquals(MinetraException.DATABASE_EXISTS, e.getErrorCode());
    }
    try {
      s.getFederation().deleteDatabase("db2");
      fail("an unknown name");
    } catch (MinetraException e) {
      assertEquals(MinetraException.DATABASE_NOT_FOUND, e.getErrorCode());
    }
    s.rollback();
    // A database deleted while the pages of its document are still in the cache: the driver closes.
    TestFederation.createDatabase(driver, "db3");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db3");
    addDocument(user, "doc");
    user.commit();
    user.disconnect();
    s.begin();
    s.getFederation().deleteDatabase("db3");
    s.commit();
    s.disconnect();
    driver.close();
  }

  /** A database whose Administrator password is refused is not left behind. */
  @Test(timeout = 60000)
  public void aRefusedAdministratorPasswordLeavesNoDatabase() throws Exception {
    String bootstrap = TestFederation.create();
    MinetraDriverIf driver = TestFederation.open(bootstrap);
    MinetraSessionIf s = TestFederation.superuser(driver);
    try {
      s.getFederation().createDatabase("db1", "ab", null, null);
      fail("a refused password");
    } catch (MinetraException e) {
      assertEquals(MinetraException.PASSWORD_ERROR, e.getErrorCode());
    }
    s.rollback();
    s.disconnect();
    assertFalse(databaseNames(driver).contains("db1"));
    assertFalse(new String(Files.readAllBytes(new File(bootstrap).toPath())).contains("db1"));
    TestFederation.createDatabase(driver, "db1");
    driver.close();
  }

  private static void addDocument(MinetraSessionIf user, String name) throws Exception {
    MinetraLibraryIf root = user.getDatabase().getRoot();
    MinetraDocumentIf doc = root.parseDocument(new InputSource(new StringReader("<a>" + name + "</a>")),
        MinetraLibraryIf.PARSER_NO_VALIDATION);
    doc.setName(name);
    root.appendChild(doc);
  }

  /** What is committed or checkpointed is there after reopening, what is rolled back (or rollback-only) not. */
  @Test(timeout = 60000)
  public void commitCheckpointAndRollbackOfDocuments() throws Exception {
    String bootstrap = TestFederation.create();
    MinetraDriverIf driver = TestFederation.open(bootstrap);
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    addDocument(user, "kept");
    user.commit();
    user.begin();
    addDocument(user, "checkpointed");
    user.checkpoint();
    addDocument(user, "rolledback");
    user.rollback();
    user.begin();
    addDocument(user, "rollbackonly");
    user.setRollbackOnly();
    try {
      user.checkpoint();
      fail("a rollback-only transaction checkpointed");
    } catch (MinetraException e) {
      assertEquals(MinetraException.INVALID_USE, e.getErrorCode());
    }
    user.disconnect();
    driver.close();

    driver = TestFederation.open(bootstrap);
    user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    MinetraLibraryIf root = user.getDatabase().getRoot();
    assertEquals("kept", ((MinetraDocumentIf) root.get("kept")).getDocumentElement().getTextContent());
    // the string value of the document node, not its record's stored string field
    assertNotNull(((MinetraDocumentIf) root.get("kept"))
        .executeXPointerQuery("xpointer(/self::node()[normalize-space()='kept'])"));
    assertNotNull(root.get("checkpointed"));
    assertEquals(null, root.get("rolledback"));
    assertEquals(null, root.get("rollbackonly"));
    user.commit();
    user.disconnect();
    driver.close();
  }

  /** After a removal and a checkpoint the library takes new documents, on the removed one's pages. */
  @Test(timeout = 60000)
  public void documentsAfterARemovalAndACheckpoint() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    addDocument(user, "d0");
    addDocument(user, "gone");
    user.getDatabase().getRoot().removeChild(user.getDatabase().getRoot().get("gone"));
    user.commit();
    for (int i = 1; i < 4; i++) {
      user.begin();
      addDocument(user, "d" + i);
      if (i == 1) {
        user.checkpoint();
        ((MinetraDocumentIf) user.getDatabase().getRoot().get("d1")).normalizeDocument();
      }
      user.commit();
    }
    user.disconnect();
    driver.close();
  }

  /**
   * A catalog's record with its default model stored at its end still reads its children and parent;
   * a schema document keeps its description apart from its system id, also in a serialized copy.
   */
  @Test(timeout = 60000)
  public void catalogRecordWithADefaultModel() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    MinetraLibraryIf root = user.getDatabase().getRoot();
    MinetraCatalogIf catalog = root.getCatalog();
    for (String element : new String[] {"a", "b"}) {
      File dtd = File.createTempFile("catalog", ".dtd");
      Files.write(dtd.toPath(), ("<!ELEMENT " + element + " EMPTY>").getBytes("UTF-8"));
      LSInput input = root.createLSInput();
      input.setStringData("<!DOCTYPE " + element + " SYSTEM '" + dtd.toURI() + "'><" + element + "/>");
      LSParser parser = root.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
      parser.getDomConfig().setParameter("minetra-store-schema", Boolean.TRUE);
      parser.parse(input);
      if (element.equals("a")) {
        catalog.setDefaultASModel(catalog.getASModels().next());
      }
    }
    Iterator<?> models = catalog.getASModels();
    assertNotNull(models.next());
    assertNotNull(models.next());
    assertNotNull(catalog.getDefaultASModel());
    MinetraLibraryChildIf schema = (MinetraLibraryChildIf) ((MinetraLibraryIf) catalog).getFirstChild();
    schema.setDescription("described");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    schema.serialize(out);
    MinetraLibraryChildIf copy = root.deserialize(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("described", copy.getDescription());
    assertEquals(((MinetraSchemaDocIf) schema).getSystemId(), ((MinetraSchemaDocIf) copy).getSystemId());
    user.commit();
    user.disconnect();
    driver.close();
  }

  /** Big strings out of line: a text on a document's second page, and texts of temporary documents. */
  @Test(timeout = 60000)
  public void bigStringsOfDocumentsAndTemporaryDocuments() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    MinetraLibraryIf root = user.getDatabase().getRoot();
    LSParser parser = root.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
    parser.getDomConfig().setParameter("resource-resolver", (LSResourceResolver) (type, ns, publicId, systemId, base) -> {
      LSInput dtd = root.createLSInput();
      dtd.setStringData("");
      dtd.setSystemId("file:///empty.dtd");
      return dtd;
    });
    LSInput input = root.createLSInput();
    input.setStringData("<!DOCTYPE r PUBLIC '" + "p".repeat(900) + "' '" + "s".repeat(900) + "'><r><n a='"
        + "v\u4e2d".repeat(450) + "'>" + "t\u00e9 ".repeat(300) + "</n></r>");
    Text text = (Text) parser.parse(input).getDocumentElement().getFirstChild().getFirstChild();
    text.appendData("t\u00e9 ".repeat(300));
    assertEquals(1800, text.getLength());
    assertEquals(2100, user.createTemporaryDocument().createTextNode("x".repeat(2100)).getLength());
    user.rollback();
    user.disconnect();
    driver.close();
  }

  /** A blob's bytes go in page-sized segments: 40000 bytes take a few pages, not one page per 3 bytes. */
  @Test(timeout = 60000)
  public void blobInPageSizedSegments() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    MinetraBlobNodeIf blob = user.getDatabase().getRoot().createBlob();
    user.getDatabase().getRoot().appendChild(blob);
    byte[] bytes = new byte[40000];
    bytes[39999] = 7;
    blob.setContents(new ByteArrayInputStream(bytes));
    InputStream contents = blob.getContents();
    assertEquals(39999, contents.skip(39999));
    assertEquals(7, contents.read());
    user.commit();
    user.disconnect();
    Map<String, Number> statistics = driver.getStatistics();
    driver.close();
    assertTrue(statistics.toString(), statistics.get("file pages written").longValue() < 200);
  }

  /** Documents added after suspendDiskWrites wrote the cache; an index on its own B-tree (CONCURRENT), rolled back. */
  @Test(timeout = 60000)
  public void documentsAfterSuspendedWritesAndInAConcurrentIndex() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf s = TestFederation.superuser(driver);
    s.getFederation().suspendDiskWrites(MinetraFederationIf.SUSPEND_FLUSH_CACHE);
    s.getFederation().resumeDiskWrites();
    s.commit();
    s.disconnect();
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    user.getDatabase().getRoot().getIndexList().addValueIndex("a", null, "a", null, null, MinetraIndexIf.CONCURRENT);
    // a composite key's nodes go next to the index's owner, not into the B-tree's root page
    user.getDatabase().getRoot().getIndexList().addPathValueIndex("pv", "//a[@v + @w<INT>]", MinetraIndexIf.CONCURRENT);
    addDocument(user, "d1");
    user.commit();
    user.begin();
    assertEquals("d1", user.getDatabase().getRoot().getIndexList().getIndex("a").getNodeByKey("d1").getTextContent());
    // a rolled-back change and a rolled-back new index leave the keys as they were
    ((MinetraDocumentIf) user.getDatabase().getRoot().get("d1")).getDocumentElement().setTextContent("d9");
    user.getDatabase().getRoot().getIndexList().addValueIndex("b", null, "a", null, null, MinetraIndexIf.CONCURRENT);
    user.rollback();
    user.begin();
    MinetraIndexIf index = user.getDatabase().getRoot().getIndexList().getIndex("a");
    assertNotNull(index.getNodeByKey("d1"));
    assertEquals(null, index.getNodeByKey("d9"));
    user.commit();
    user.disconnect();
    driver.close();
  }

  /** Files copied while disk writes are suspended with a checkpoint open: the checkpoint's redo start keeps unwritten pages. */
  @Test(timeout = 60000)
  public void copyTakenWhileWritesAreSuspendedWithACheckpoint() throws Exception {
    File dir = Files.createTempDirectory("suspended").toFile();
    File copy = new File(dir, "copy");
    copy.mkdir();
    String bootstrap = new File(dir, "federation.bootstrap").getPath();
    new MinetraCreateFederation().runUnprotected(new String[] {"-federation", bootstrap, "-passwd", "secret"});
    MinetraDriverIf driver = TestFederation.open(bootstrap);
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf s = TestFederation.superuser(driver);
    s.getFederation().suspendDiskWrites(MinetraFederationIf.SUSPEND_CHECKPOINT);
    for (File file : dir.listFiles(File::isFile)) {
      Files.copy(file.toPath(), new File(copy, file.getName()).toPath());
    }
    s.getFederation().resumeDiskWrites();
    s.commit();
    s.disconnect();
    driver.close();
    driver = TestFederation.open(new File(copy, "federation.bootstrap").getPath());
    MinetraSessionIf user = TestFederation.user(driver, "Administrator", "adminpw", "db1");
    assertEquals(0, user.getDatabase().getRoot().getNumChildren());
    user.commit();
    user.disconnect();
    driver.close();
  }

  /** Three hundred transactions of one session, every third rolled back: the committed documents are all there. */
  @Test(timeout = 120000)
  public void documentsAfterRollbacksInOneSession() throws Exception {
    MinetraDriverIf driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db1");
    MinetraSessionIf user = driver.createSession();
    LicenceFreeLogin.connect(user, "Administrator", "adminpw", "db1");
    StringBuilder xml = new StringBuilder("<r>");
    for (int i = 0; i < 200; i++) {
      xml.append("<e i='").append(i).append("'>text ").append(i).append("</e>");
    }
    String content = xml.append("</r>").toString();
    for (int i = 0; i < 300; i++) {
      user.begin();
      MinetraLibraryIf root = user.getDatabase().getRoot();
      MinetraDocumentIf doc = root.parseDocument(new InputSource(new StringReader(content)),
          MinetraLibraryIf.PARSER_NO_VALIDATION);
      doc.setName("d" + i);
      root.appendChild(doc);
      if (i % 3 == 2) {
        user.rollback();
      } else {
        user.commit();
      }
    }
    user.begin();
    assertEquals(200, user.getDatabase().getRoot().getNumChildren());
    user.commit();
    user.disconnect();
    driver.close();
  }
}
