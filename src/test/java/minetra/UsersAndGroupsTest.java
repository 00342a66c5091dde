package minetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.error.MinetraException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 9, job 1: users, groups and the licence check of a database user's login. */
public class UsersAndGroupsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private MinetraDriverIf driver;
  private MinetraSessionIf session;

  @Before
  public void openFederation() throws Exception {
    String boot = new File(tmp.getRoot(), "fed/fed.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(boot, "", 4096, "superpw");
    driver = MinetraDriverFactory.getDriver(boot);
    driver.init(200);
    session = driver.createSession();
    session.connect("superuser", "superpw", null);
    session.begin();
  }

  @After
  public void closeFederation() {
    if (session.isOpen()) {
      session.rollback();
    }
    session.terminate();
    driver.close();
  }

  @Test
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

  @Test
  public void serializedUsersGoToAnotherDatabase() throws Exception {
    MinetraDatabaseIf from = session.getFederation().createDatabase("from", "adminpw");
    from.getUserList().addUser("bob", "bobpw");
    MinetraDatabaseIf to = session.getFederation().createDatabase("to", "adminpw");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    from.serializeUsers(out);
    to.deserializeUsers(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(to.getUserList().hasUser("bob"));
    session.commit();
  }

  @Test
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
    session.begin();
    session.getFederation().setLicenseKey("ANY-KEY");
    session.commit();
    try {
      user.connect("Administrator", "adminpw", "db");
      fail("a licence key was accepted");
    } catch (MinetraException e) {
      assertEquals(301, e.getErrorCode());
    }
    user.terminate();
  }
}
