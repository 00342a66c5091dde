package minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraAuthorityIf;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

/** Users, groups, the authority of a library child and the licence check of a database user's login. */
public class UsersAndGroupsTest {

  private MinetraDriverIf driver;
  private MinetraSessionIf session;

  @Before
  public void openFederation() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    session = TestFederation.superuser(driver);
  }

  @After
  public void closeFederation() {
    if (session.isOpen()) {
      session.rollback();
    }
    session.terminate();
    driver.close();
  }

  @Test(timeout = 60000)
  public void usersAndGroupsOfADatabase() {
    MinetraDatabaseIf db = session.getFederation().createDatabase("db", "adminpw");
    MinetraUserListIf users = db.getUserList();
    MinetraGroupListIf groups = db.getGroupList();
    MinetraUserIf ann = users.addUser("ann", "annpw");
    MinetraGroupIf staff = groups.addGroup("staff");
    ann.addGroup(staff);
    assertTrue(staff.isMember(ann));
    assertEquals(2, users.size());
    assertTrue(users.getUser("Administrator").isAdministrator());
    assertEquals("Administrator ann staff", names(users.iterator()) + names(groups.iterator()));
    ann.removeGroup(staff);
    assertFalse(staff.isMember(ann));
    groups.removeGroup(staff);
    assertFalse(groups.hasGroup("staff"));
    users.removeUser(ann);
    assertFalse(users.hasUser("ann"));
    try {
      users.removeUser(users.getUser("Administrator"));
      fail("removed the administrator");
    } catch (MinetraException e) {
      assertEquals(1103, e.getErrorCode());
    }
    session.commit();
  }

  private static String names(java.util.Iterator<?> items) {
    StringBuilder names = new StringBuilder();
    while (items.hasNext()) {
      Object item = items.next();
      names.append(item instanceof MinetraUserIf ? ((MinetraUserIf) item).getName() + " " : ((MinetraGroupIf) item).getName());
    }
    return names.toString();
  }

  private static void expectError(int code, Runnable action) {
    try {
      action.run();
      fail("no error " + code);
    } catch (MinetraException e) {
      assertEquals(code, e.getErrorCode());
    }
  }

  @Test(timeout = 60000)
  public void passwordNameAndMembershipRules() {
    MinetraDatabaseIf db = session.getFederation().createDatabase("db", "adminpw");
    MinetraUserListIf users = db.getUserList();
    MinetraUserIf ann = users.addUser("ann", "annpw");
    MinetraGroupIf staff = db.getGroupList().addGroup("staff");
    expectError(106, () -> users.addUser("ann", "other"));
    expectError(106, () -> db.getGroupList().addGroup("staff"));
    ann.setPassword("annpw", "newpw");
    assertTrue(((XmlUser) users.getUser("ann")).checkPassword("newpw"));
    assertFalse(((XmlUser) users.getUser("ann")).checkPassword("annpw"));
    expectError(1101, () -> ann.setPassword("wrong", "other"));
    expectError(1100, () -> ann.setPassword("newpw", "muchtoolong"));
    ann.addGroup(staff);
    expectError(501, () -> ann.addGroup(staff));
    ann.removeGroup(staff);
    expectError(3600, () -> ann.removeGroup(staff));
    session.commit();
    MinetraSessionIf self = TestFederation.user(driver, "ann", "newpw", "db");
    MinetraUserIf me = self.getDatabase().getUserList().getUser("ann");
    expectError(102, () -> me.addGroup(self.getDatabase().getGroupList().getGroup("staff")));
    self.rollback();
  }

  @Test(timeout = 60000)
  public void aRolledBackUserIsGoneAndTheFederationStillCloses() {
    session.getFederation().createDatabase("db", "adminpw");
    session.commit();
    session.begin();
    session.getFederation().getDatabase("db").getUserList().addUser("ann", "annpw");
    session.rollback();
    session.begin();
    assertFalse(session.getFederation().getDatabase("db").getUserList().hasUser("ann"));
    session.rollback();
    driver.close();
  }

  @Test(timeout = 60000)
  public void authorityOfALibraryChildForOwnerGroupAndOthers() {
    MinetraDatabaseIf db = session.getFederation().createDatabase("db", "adminpw");
    db.getUserList().addUser("ann", "annpw");
    db.getUserList().addUser("bob", "bobpw").addGroup(db.getGroupList().addGroup("staff"));
    db.getUserList().addUser("carl", "carlpw");
    session.commit();
    MinetraSessionIf admin = TestFederation.user(driver, "Administrator", "adminpw", "db");
    MinetraLibraryIf root = admin.getDatabase().getRoot();
    MinetraLibraryIf lib = root.createLibrary();
    lib.setName("lib");
    root.appendChild(lib);
    MinetraAuthorityIf authority = lib.getAuthority();
    authority.setOwner(admin.getDatabase().getUserList().getUser("ann"));
    authority.setGroup(admin.getDatabase().getGroupList().getGroup("staff"));
    authority.setOwnerAuthority(MinetraAuthorityIf.READ_WRITE_ACCESS);
    authority.setGroupAuthority(MinetraAuthorityIf.READ_ACCESS);
    authority.setOtherAuthority(MinetraAuthorityIf.NO_ACCESS);
    for (String name : new String[] {"hidden", "open"}) {
      MinetraDocumentIf doc = (MinetraDocumentIf) root.createDocument(null, name, null);
      doc.setName(name);
      doc.getDocumentElement().appendChild(doc.createElement("e"));
      root.appendChild(doc);
    }
    root.get("hidden").getAuthority().setGroupAuthority(MinetraAuthorityIf.NO_ACCESS);
    root.get("hidden").getAuthority().setOtherAuthority(MinetraAuthorityIf.NO_ACCESS);
    root.get("open").getAuthority().setOtherAuthority(MinetraAuthorityIf.READ_ACCESS);
    admin.commit();
    admin.terminate();

    MinetraSessionIf ann = TestFederation.user(driver, "ann", "annpw", "db");
    assertTrue(ann.getDatabase().getRoot().get("lib").getAuthority().isWritable());
    ann.rollback();
    MinetraSessionIf bob = TestFederation.user(driver, "bob", "bobpw", "db");
    MinetraLibraryChildIf seen = bob.getDatabase().getRoot().get("lib");
    assertTrue(seen.getAuthority().isReadable());
    try {
      seen.setName("renamed");
      fail("a group member without write access renamed the library");
    } catch (MinetraException e) {
      assertEquals(MinetraException.ACCESS_DENIED, e.getErrorCode());
    }
    bob.rollback();
    MinetraSessionIf carl = TestFederation.user(driver, "carl", "carlpw", "db");
    // The root's name index finds a readable document past a library carl may not read.
    assertEquals("open", carl.getDatabase().getRoot().get("open").getName());
    try {
      carl.getDatabase().getRoot().get("lib").getName();
      fail("another user read the library");
    } catch (MinetraException e) {
      assertEquals(MinetraException.ACCESS_DENIED, e.getErrorCode());
    }
    // The walk steps over the library and the document carl may not read, which stay hidden.
    MinetraNodeIf top = (MinetraNodeIf) carl.getDatabase().getRoot();
    assertEquals("/open", top.executeXQuery("for $d in collection('/') return document-uri($d)").next().asString());
    assertEquals("false", top.executeXQuery("doc-available('/hidden')").next().asString());
    // A document that carl may read but not write takes no child from him and loses none.
    MinetraDocumentIf open = (MinetraDocumentIf) carl.getDatabase().getRoot().get("open");
    expectError(MinetraException.ACCESS_DENIED, () -> open.getDocumentElement().appendChild(open.createElement("x")));
    expectError(MinetraException.ACCESS_DENIED,
        () -> open.getDocumentElement().removeChild(open.getDocumentElement().getFirstChild()));
    carl.rollback();
    // The owner's additional permission grants carl what the authority bits refuse, until removed.
    ann.begin();
    ann.getDatabase().getRoot().get("lib").getAuthority().getAdditionalPermissions()
        .put(ann.getDatabase().getUserList().getUser("carl"), MinetraAuthorityIf.READ_ACCESS);
    ann.commit();
    carl.begin();
    MinetraAuthorityIf granted = carl.getDatabase().getRoot().get("lib").getAuthority();
    assertTrue(granted.isReadable());
    assertFalse(granted.isWritable());
    carl.rollback();
    ann.begin();
    assertEquals(Short.valueOf(MinetraAuthorityIf.READ_ACCESS),
        ann.getDatabase().getRoot().get("lib").getAuthority().getAdditionalPermissions().remove("carl"));
    ann.commit();
    carl.begin();
    expectError(MinetraException.ACCESS_DENIED, () -> carl.getDatabase().getRoot().get("lib").getName());
    carl.rollback();
    // Another user's additional permission: the checks answer carl, who has no access, with false.
    ann.begin();
    ann.getDatabase().getRoot().get("lib").getAuthority().getAdditionalPermissions()
        .put(ann.getDatabase().getUserList().getUser("bob"), MinetraAuthorityIf.READ_WRITE_ACCESS);
    ann.commit();
    carl.begin();
    MinetraAuthorityIf denied = carl.getDatabase().getRoot().get("lib").getAuthority();
    assertFalse(denied.isReadable());
    assertFalse(denied.isWritable());
    carl.rollback();
  }

  /** A child whose append an index refuses is linked, not unattached: once removed it is released (deleted) once. */
  @Test(timeout = 60000)
  public void aChildRefusedByAnIndexIsRegisteredOnceWhenRemoved() {
    MinetraLibraryIf root = session.getFederation().createDatabase("db", "adminpw").getRoot();
    MinetraIndexIf index = root.getIndexList().addValueIndex("v", null, "e", null, null, MinetraIndexIf.TYPE_STRING);
    MinetraDocumentIf bad = (MinetraDocumentIf) root.createDocument(null, "r", null);
    bad.setName("bad");
    Element e = (Element) bad.getDocumentElement().appendChild(bad.createElement("e"));
    e.appendChild(bad.createTextNode("a"));
    e.appendChild(bad.createElement("x"));
    try {
      root.appendChild(bad);
      fail("an indexed element with two children was appended");
    } catch (MinetraException refused) {
      assertEquals(1811, refused.getErrorCode());
    }
    root.getIndexList().removeIndex(index);
    root.removeChild(bad);
    int registered = 0;
    for (Iterator<DomNode> i = ExternalNodeRegistry.iterate((AbstractSession) session, 2); i.hasNext(); ) {
      registered += i.next().getAddress() == ((DomNode) bad).getAddress() ? 1 : 0;
    }
    assertEquals(1, registered);
    session.commit();
  }

  @Test(timeout = 60000)
  public void serializedUsersGoToAnotherDatabase() throws Exception {
    MinetraDatabaseIf from = session.getFederation().createDatabase("from", "adminpw");
    from.getUserList().addUser("bob", "bobpw").addGroup(from.getGroupList().addGroup("staff"));
    MinetraDatabaseIf to = session.getFederation().createDatabase("to", "adminpw");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    from.serializeUsers(out);
    to.deserializeUsers(new ByteArrayInputStream(out.toByteArray()));
    session.commit();
    session.begin();
    to = session.getFederation().getDatabase("to");
    XmlUser bob = (XmlUser) to.getUserList().getUser("bob");
    assertTrue(bob.checkPassword("bobpw"));
    assertTrue(to.getGroupList().getGroup("staff").isMember(bob));
    session.commit();
  }

  @Test(timeout = 60000)
  public void aDatabaseUsersLoginIsRefusedByTheLicenceCheck() {
    session.getFederation().createDatabase("db", "adminpw");
    session.commit();
    MinetraSessionIf user = driver.createSession();
    try {
      user.connect("Administrator", "adminpw", "db");
      fail("logged in without a licence key");
    } catch (MinetraException e) {
      assertEquals(301, e.getErrorCode());
    }
    user.terminate();
  }
}
