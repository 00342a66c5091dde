package com.minetra.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import minetra.LicenceFreeLogin;
import minetra.TestFederation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A LoginContext with MinetraLoginModule connects the session of its subject by
 * the name and password of its callback handler; commit adds the user's and groups' principals.
 * The refusals: a wrong password, and a database user's login, which the licence check refuses.
 * The success path is tried behind the check: the subject's session connects by LicenceFreeLogin.
 */
public class MinetraLoginModuleTest {

  private MinetraDriverIf driver;

  private static final Configuration CONFIG = new Configuration() {
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
      return new AppConfigurationEntry[] {new AppConfigurationEntry(MinetraLoginModule.class.getName(),
          AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Collections.<String, Object>emptyMap())};
    }
  };

  @Before
  public void openFederation() throws Exception {
    driver = TestFederation.open(TestFederation.create());
    TestFederation.createDatabase(driver, "db");
    MinetraSessionIf owner = TestFederation.user(driver, "Administrator", "adminpw", "db");
    MinetraUserIf ann = owner.getDatabase().getUserList().addUser("ann", "annpw");
    ann.addGroup(owner.getDatabase().getGroupList().addGroup("staff"));
    // a group of the user's own name: its principal is not the user's
    ann.addGroup(owner.getDatabase().getGroupList().addGroup("ann"));
    owner.commit();
    owner.terminate();
  }

  @After
  public void closeFederation() {
    driver.close();
  }

  private static LoginContext context(final String name, final String password, Subject subject,
      MinetraSessionIf session, String database) throws LoginException {
    subject.getPublicCredentials().add(session);
    subject.getPrincipals().add(new MinetraDatabasePrincipal(database));
    CallbackHandler handler = new CallbackHandler() {
      public void handle(Callback[] callbacks) {
        ((NameCallback) callbacks[0]).setName(name);
        ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
      }
    };
    return new LoginContext("minetra", subject, handler, CONFIG);
  }

  private MinetraException login(String user, final String password, String database) {
    MinetraSessionIf session = driver.createSession();
    try {
      context(user, password, new Subject(), session, database).login();
      fail("logged in");
      return null;
    } catch (LoginException e) {
      return (MinetraException) e.getCause();
    } finally {
      session.terminate();
    }
  }

  @Test(timeout = 60000)
  public void aDatabaseUserBehindTheLicenceCheckGetsUserAndGroupPrincipals() throws Exception {
    final MinetraSessionIf session = driver.createSession();
    // the session of the subject, but its connect(user, password, database) is LicenceFreeLogin's
    MinetraSessionIf behindTheCheck = (MinetraSessionIf) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {MinetraSessionIf.class}, (proxy, method, args) -> {
          if (method.getName().equals("connect") && args.length == 3) {
            LicenceFreeLogin.connect(session, (String) args[0], (String) args[1], (String) args[2]);
            return null;
          }
          try {
            return method.invoke(session, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
    Subject subject = new Subject();
    LoginContext context = context("ann", "annpw", subject, behindTheCheck, "db");
    context.login();
    assertEquals(Collections.singleton(new MinetraUsernamePrincipal("ann")),
        subject.getPrincipals(MinetraUsernamePrincipal.class));
    assertEquals(new HashSet<MinetraGroupnamePrincipal>(Arrays.asList(new MinetraGroupnamePrincipal("staff"),
        new MinetraGroupnamePrincipal("ann"))), subject.getPrincipals(MinetraGroupnamePrincipal.class));
    assertFalse(session.isConnected());
    context.logout();
    assertEquals(Collections.singleton(new MinetraDatabasePrincipal("db")), subject.getPrincipals());
    session.terminate();
  }

  @Test(timeout = 60000)
  public void aWrongPasswordFails() {
    assertEquals(304, login("superuser", "wrong", null).getErrorCode());
  }

  @Test(timeout = 60000)
  public void aDatabaseUserMeetsTheLicenceCheck() {
    assertEquals(301, login("Administrator", "adminpw", "db").getErrorCode());
  }
}
