package minetra;

import com.minetra.core.interfaces.MinetraSessionIf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Connects a local session as a database user the way ServerCore.authenticateSession goes on
 * after its licence check, without the check and without a licence key or setting. It looks the
 * user up in the database's user list, checks the password, sets the session's user context
 * (database node page, user id, sorted group ids) and database, and marks the session connected
 * as AbstractSession.connect does after login.
 */
public final class LicenceFreeLogin {

  private LicenceFreeLogin() {
  }

  public static void connect(MinetraSessionIf s, String userName, String password, String databaseName) {
    TransactionSession session = (TransactionSession) s;
    ServerCore server = session.getEngine();
    Database db = server.getDatabase2(databaseName);
    long databasePage = db.nextPageId();
    TransactionSession login = server.createSession("login");
    login.setUserContext(databasePage, 0, null);
    login.setReadOnlyMode(true);
    login.begin();
    try {
      XmlUser user = login.getDatabaseRef().createUserList().getUserByName(userName);
      if (user == null || !user.checkPassword(password)) {
        throw new com.minetra.error.MinetraException(304);
      }
      int uid = user.getId();
      int[] groupIds = null;
      if (uid != 0) {
        groupIds = new int[user.getGroupCount()];
        int index = 0;
        for (Iterator groups = user.groups(); groups.hasNext(); ) {
          groupIds[index++] = ((XmlGroup) groups.next()).getId();
        }
        Arrays.sort(groupIds);
      }
      session.setUserContext(databasePage, uid, groupIds);
      session.setDatabase(db);
    } finally {
      login.rollback();
    }
    setField(TransactionSession.class, session, "userName", userName);
    setField(TransactionSession.class, session, "databaseName", databaseName);
    setField(AbstractSession.class, session, "connected", Boolean.TRUE);
  }

  private static void setField(Class<?> type, Object target, String name, Object value) {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      f.set(target, value);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
