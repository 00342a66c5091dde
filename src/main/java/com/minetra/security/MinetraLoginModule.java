/*
 * Authenticates a user against a database session and turns the result into username and group
 * principals on a JAAS Subject. The Subject must already carry exactly one session credential and
 * exactly one database principal. login asks the callback handler for a name and password,
 * connects the session with them, then reads the user and its groups inside a transaction and
 * disconnects again. The principals are held in fields until commit adds them to the Subject.
 * abort and logout remove them and reset the module so it can log in again.
 */
package com.minetra.security;

import com.rc.retroweaver.runtime.ClassLiteral;
import com.rc.retroweaver.runtime.Enum_;
import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * LoginModule implementation for an X-Hive/DB LoginContext.
 * The session is connected and the principals are collected in login; commit only adds them to the subject.
 */
public class MinetraLoginModule implements LoginModule {

    /**
     * Lifecycle marker: initialize sets INITIALIZED, a successful login sets AUTHENTICATED, commit
     * sets COMMITTED, and removePrincipals goes back to INITIALIZED; commit and abort decide their
     * results from it.
     */
    private static final class State extends Enum_ {
        public static final State UNINITIALIZED = new State("UNINITIALIZED", 0);
        public static final State INITIALIZED = new State("INITIALIZED", 1);
        public static final State AUTHENTICATED = new State("AUTHENTICATED", 2);
        public static final State COMMITTED = new State("COMMITTED", 3);

        private static final State[] ALL_STATES = { UNINITIALIZED, INITIALIZED, AUTHENTICATED, COMMITTED };

        private State(String name, int ordinal) {
            super(name, ordinal);
        }
    }

    private State state = State.UNINITIALIZED;
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, ?> sharedState;
    private boolean tryFirstPass;
    private boolean useFirstPass;
    private MinetraSessionIf session;
    private MinetraUsernamePrincipal usernamePrincipal;
    private Collection<MinetraGroupnamePrincipal> groupPrincipals;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
            Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;

        // Only the string true, in any case, turns a flag on; a missing option gives null, which
        // equalsIgnoreCase treats as false.
        tryFirstPass = "true".equalsIgnoreCase((String) options.get("tryFirstPass"));
        useFirstPass = "true".equalsIgnoreCase((String) options.get("useFirstPass"));
        state = State.INITIALIZED;
    }

    public boolean login() throws LoginException {
        //grab session and database name from credentials and principals
        Set sessionSet = subject.getPublicCredentials(ClassLiteral.getClass("com/minetra/core/interfaces/MinetraSessionIf"));
        // Exactly one session credential is required; finding none or several fails before the
        // callback handler is called.
        if (sessionSet.size() != 1) {
            throw new LoginException("Could not find session in subject");
        }
        session = (MinetraSessionIf) sessionSet.iterator().next();
        Set dbPrincipalSet = subject.getPrincipals(ClassLiteral
                .getClass("com/minetra/security/MinetraDatabasePrincipal"));
        if (dbPrincipalSet.size() != 1) {
            throw new LoginException("Could not find database name in subject");
        }
        String database = ((MinetraDatabasePrincipal) dbPrincipalSet.iterator()
                .next()).getName();

        //login
        NameCallback nameCallback = new NameCallback("User name: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        try {
            // Name and password are requested in one handle call, so both are filled before the
            // connect below; handler failures are rethrown as LoginException with the original
            // exception as cause.
            callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
        } catch (UnsupportedCallbackException uce) {
            LoginException le = new LoginException("Unsupported callback "
                    + uce.getCallback());
            le.initCause(uce);
            throw le;
        } catch (IOException ioe) {
            LoginException le = new LoginException(ioe.getMessage());
            le.initCause(ioe);
            throw le;
        }
        String username = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        try {
            // A failed connect throws before the state is set, so this call does not make the
            // module AUTHENTICATED.
            session.connect(username, new String(password), database);
        } catch (MinetraException xe) {
            LoginException le = new LoginException(xe.getMessage());
            le.initCause(xe);
            throw le;
        }

        //fill principals
        try {
            // The inner finally commits even if reading the user fails, and the outer finally
            // disconnects even if begin or commit throws, so any error here propagates with the
            // session already disconnected.
            session.begin();
            try {
                MinetraUserIf user = session.getUser();
                usernamePrincipal = new MinetraUsernamePrincipal(user.getName());
                groupPrincipals = new ArrayList<MinetraGroupnamePrincipal>();
                for (Iterator groups = user.groups(); groups.hasNext();) {
                    MinetraGroupIf group = (MinetraGroupIf) groups.next();
                    groupPrincipals.add(new MinetraGroupnamePrincipal(group.getName()));
                }
            } finally {
                session.commit();
            }
        } finally {
            //keep nothing of user on the session
            session.disconnect();
        }

        // State advances only after both principal fields are built, which commit relies on when
        // it adds them.
        state = State.AUTHENTICATED;
        return true;
    }

    public boolean commit() throws LoginException {
        if (state != State.AUTHENTICATED) {
            return false;
        }
        // The Subject is first changed here, not in login, so a login that fails leaves the
        // Subject's principals as they were.
        subject.getPrincipals().add(usernamePrincipal);
        subject.getPrincipals().addAll(groupPrincipals);
        state = State.COMMITTED;
        return true;
    }

    private void removePrincipals() {
        // principals are absent when login did not succeed
        if (usernamePrincipal != null) {
            subject.getPrincipals().remove(usernamePrincipal);
        }
        if (groupPrincipals != null) {
            subject.getPrincipals().removeAll(groupPrincipals);
        }
        usernamePrincipal = null;
        groupPrincipals = null;
        // Resetting to INITIALIZED lets the same instance log in again and makes a later commit
        // return false until login succeeds.
        state = State.INITIALIZED;
    }

    public boolean abort() throws LoginException {
        // The result is taken before removePrincipals resets the state: true when login had
        // succeeded, false when this module took no part.
        boolean result = state == State.AUTHENTICATED || state == State.COMMITTED;
        removePrincipals();
        return result;
    }

    public boolean logout() throws LoginException {
        // Logout ignores the state and reports success even when nothing was committed.
        removePrincipals();
        return true;
    }
}
