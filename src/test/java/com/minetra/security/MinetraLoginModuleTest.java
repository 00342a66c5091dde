package com.minetra.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.error.MinetraException;

import java.io.File;
import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Issue 11, job 4: a LoginContext with MinetraLoginModule connects the session of its subject by
 * the name and password of its callback handler. Without a licence key only the refusals can be
 * reached: a wrong password, and a database user's login, which the licence check refuses.
 */
public class MinetraLoginModuleTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private MinetraDriverIf driver;

  private static final Configuration CONFIG = new Configuration() {
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      return new AppConfigurationEntry[] {new AppConfigurationEntry(MinetraLoginModule.class.getName(),
          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap())};
    }
  };

  @Before
  public void openFederation() throws Exception {
    String boot = new File(tmp.getRoot(), "fed/fed.bootstrap").getPath();
    MinetraDriverFactory.getFederationFactory().createFederation(boot, "", 4096, "superpw");
    driver = MinetraDriverFactory.getDriver(boot);
    driver.init(200);
    MinetraSessionIf admin = driver.createSession();
    admin.connect("superuser", "superpw", null);
    admin.begin();
    admin.getFederation().createDatabase("db", "adminpw");
    admin.commit();
    admin.terminate();
  }

  @After
  public void closeFederation() {
    driver.close();
  }

  private MinetraException login(String user, final String password, String database) {
    Subject subject = new Subject();
    MinetraSessionIf session = driver.createSession();
    subject.getPublicCredentials().add(session);
    subject.getPrincipals().add(new MinetraDatabasePrincipal(database));
    final String name = user;
    CallbackHandler handler = new CallbackHandler() {
      public void handle(Callback[] callbacks) {
        ((NameCallback) callbacks[0]).setName(name);
        ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
      }
    };
    try {
      new LoginContext("minetra", subject, handler, CONFIG).login();
      fail("logged in");
      return null;
    } catch (LoginException e) {
      return (MinetraException) e.getCause();
    } finally {
      session.terminate();
    }
  }

  @Test
  public void aWrongPasswordFails() {
    assertEquals(304, login("superuser", "wrong", null).getErrorCode());
  }

  @Test
  public void aDatabaseUserMeetsTheLicenceCheck() {
    assertEquals(301, login("Administrator", "adminpw", "db").getErrorCode());
  }
}
