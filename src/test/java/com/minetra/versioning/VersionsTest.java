package com.minetra.versioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.versioning.interfaces.MinetraVersionIf;
import com.minetra.versioning.interfaces.MinetraVersionSpaceIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import minetra.TestFederation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Versions of a stored document and a blob (check out, change, check in, labels, branches, import
 * of a version space), in database users' sessions set up behind the licence check
 * (LicenceFreeLogin).
 */
public class VersionsTest {

  private MinetraDriverIf driver;
  private MinetraSessionIf session;
  private MinetraLibraryIf root;

  @Before
  public void open() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    MinetraSessionIf superuser = TestFederation.superuser(driver);
    superuser.getFederation().createDatabase("db", "adminpw").getUserList().addUser("ann", "annpw");
    superuser.commit();
    superuser.disconnect();
    session = TestFederation.user(driver, "Administrator", "adminpw", "db");
    root = session.getDatabase().getRoot();
  }

  @After
  public void close() {
    if (session.isOpen()) {
      session.rollback();
    }
    session.disconnect();
    driver.close();
  }

  static MinetraDocumentIf store(MinetraLibraryIf library, String name, String xml) throws Exception {
    MinetraDocumentIf doc = library.parseDocument(new InputSource(new StringReader(xml)), 3);
    doc.setName(name);
    library.appendChild(doc);
    return doc;
  }

  static String xml(Document doc) {
    String s = ((MinetraNodeIf) doc).toXml();
    return s.substring(s.indexOf('<', 1));
  }

  @Test(timeout = 60000)
  public void checkOutChangeCheckInLabelsBranchesAndImport() throws Exception {
    MinetraDocumentIf doc = store(root, "doc", "<a><b>one</b><c/></a>");
    doc.getMetadata(true).put("k", "1");
    MinetraVersionIf v1 = doc.makeVersionable();
    assertEquals("1.1", v1.getId());
    assertEquals("1.1", doc.getMinetraVersion().getId());
    Document copy = v1.checkOut();
    assertEquals("Administrator", v1.getCheckedOutBy().getName());
    copy.getDocumentElement().getFirstChild().getFirstChild().setNodeValue("two");
    copy.getDocumentElement().removeChild(copy.getDocumentElement().getLastChild());
    ((MinetraDocumentIf) copy).getMetadata(true).put("k", "2");
    MinetraVersionIf v2 = v1.checkIn(copy);
    assertEquals("1.2", v2.getId());
    assertEquals("<a><b>two</b></a>", xml(doc));
    assertEquals("1.2", doc.getMinetraVersion().getId());
    assertEquals("2", doc.getMetadata().get("k"));
    assertEquals("1", ((MinetraDocumentIf) v1.getAsDocument()).getMetadata().get("k"));
    v2.addLabel("second");
    MinetraVersionSpaceIf space = v2.getVersionSpace();
    assertEquals("1.2", space.getVersionByLabel("second").getId());
    assertEquals("one", doc.executeXQuery("string(minetra:version(., '1.1')/a/b)").next().asString());
    assertEquals("second", doc.executeXQuery("minetra:version-ids(., '1.2')").next().asString());
    assertEquals("Administrator", doc.executeXQuery("minetra:version-property(., '1.1', 'creator')").next().asString());
    session.commit();
    session.begin();
    space = session.getDatabase().getRoot().getByPath("/doc").getMinetraVersion().getVersionSpace();
    assertEquals("<a><b>one</b><c/></a>", xml(space.getVersionById("1.1").getAsDocument()));

    // A second check-in of version 1.1 starts a branch.
    MinetraVersionIf v11 = space.getVersionById("1.1");
    Document branchCopy = v11.checkOut();
    branchCopy.getDocumentElement().getFirstChild().getFirstChild().setNodeValue("branch");
    MinetraVersionIf b1 = v11.checkIn(branchCopy);
    assertEquals("1.1.2.1", b1.getId());
    assertEquals("1.1.2", b1.getBranch().getId());
    assertEquals("<a><b>branch</b><c/></a>", xml(b1.getAsDocument()));
    assertEquals("<a><b>branch</b><c/></a>", xml(b1.getBranch().getHeadDocument()));
    assertEquals("1.1", b1.getPreviousVersion().getId());
    assertEquals("<a><b>two</b></a>", xml(space.getVersionById("1.2").getAsDocument()));
    session.commit();
    session.begin();

    MinetraLibraryIf other = session.getDatabase().getRoot().createLibrary();
    other.setName("other");
    session.getDatabase().getRoot().appendChild(other);
    space = session.getDatabase().getRoot().getByPath("/doc").getMinetraVersion().getVersionSpace();
    MinetraVersionSpaceIf imported = other.importVersionSpace(space);
    session.commit();
    session.begin();
    // the imported space's stored deltas outlive the commit
    other = (MinetraLibraryIf) session.getDatabase().getRoot().get("other");
    space = session.getDatabase().getRoot().getByPath("/doc").getMinetraVersion().getVersionSpace();
    imported = other.getVersionSpaces().next();
    assertEquals("<a><b>one</b><c/></a>", xml(imported.getVersionById("1.1").getAsDocument()));
    imported.remove();
    assertFalse(other.getVersionSpaces().hasNext());
    assertNotNull(space.getVersionById("1.2"));
    space.getVersionById("1.1.2.1").getBranch().delete();
    assertNull(space.getVersionById("1.1.2.1"));
    try {
      other.makeVersionable();
      fail("a library made versionable");
    } catch (MinetraException e) {
      assertEquals(100, e.getErrorCode());
    }
    // A blob's version keeps the old contents, in a serialized copy too.
    MinetraBlobNodeIf blob = other.createBlob();
    blob.setContents(new ByteArrayInputStream("old".getBytes()));
    other.appendChild(blob);
    MinetraVersionIf blobVersion = blob.makeVersionable();
    MinetraBlobNodeIf blobCopy = (MinetraBlobNodeIf) blobVersion.checkOutLibraryChild();
    blobCopy.setContents(new ByteArrayInputStream("new".getBytes()));
    blobVersion.checkInLibraryChild(blobCopy);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    blob.serialize(out);
    MinetraBlobNodeIf read = (MinetraBlobNodeIf) other.deserialize(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("old", new String(((MinetraBlobNodeIf) read.getMinetraVersion().getPreviousVersion()
        .getAsLibraryChild()).getContents().readAllBytes()));
    // A document's version keeps the element its successor removed, in a serialized copy too.
    MinetraDocumentIf shorter = store(other, "shorter", "<a><b/><c/></a>");
    Document less = shorter.makeVersionable().checkOut();
    less.getDocumentElement().removeChild(less.getDocumentElement().getLastChild());
    shorter.getMinetraVersion().checkIn(less);
    out.reset();
    shorter.serialize(out);
    MinetraDocumentIf readDoc = (MinetraDocumentIf) other.deserialize(new ByteArrayInputStream(out.toByteArray()));
    assertEquals("<a><b/><c/></a>", xml(readDoc.getMinetraVersion().getPreviousVersion().getAsDocument()));
    session.commit();
  }

  @Test(timeout = 60000)
  public void checkOutLockAgainstAnotherUserCheckInWithoutCheckOutAndAbort() throws Exception {
    MinetraVersionIf version = store(root, "doc", "<a/>").makeVersionable();
    assertNull(version.checkOutLibraryChild(null));
    try {
      version.checkIn(version.getAsDocument());
      fail("checked in without a check-out");
    } catch (MinetraException e) {
      assertEquals(5001, e.getErrorCode());
    }
    version.checkOut();
    session.commit();
    MinetraSessionIf ann = TestFederation.user(driver, "ann", "annpw", "db");
    try {
      ann.getDatabase().getRoot().getByPath("/doc").getMinetraVersion().checkOut();
      fail("checked out twice");
    } catch (MinetraException e) {
      assertEquals(5000, e.getErrorCode());
    } finally {
      ann.rollback();
      ann.disconnect();
    }
    session.begin();
    version = session.getDatabase().getRoot().getByPath("/doc").getMinetraVersion();
    version.abort();
    assertNull(version.getCheckedOutBy());
    version.checkOut();
  }
}
