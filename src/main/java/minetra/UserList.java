/*
 * Manages users stored as "user" elements under a document's root element. Lookups by name and id
 * go through the document's "username" and "userid" indexes. The root's "userid" attribute holds
 * the next id to assign. Changes check that the session is writable before touching the document.
 */
package minetra;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class UserList implements MinetraUserListIf {

  private final MinetraDocument doc;

  public UserList(MinetraDocument doc) {
    this.doc = doc;
  }

  public MinetraUserIf getUser(String username) {
    return getUserByName(username);
  }

  public XmlUser getUserByName(String username) {
    // A null name returns null without consulting the index.
    if(username == null) return null;
    MinetraIndexIf index = doc.getIndexList().getIndex("username");
    Node node = index.getNodeByKey(username);
    return node == null ? null : new XmlUser((Element) node);
  }

  public XmlUser getUserById(int uid) {
    MinetraIndexIf index = doc.getIndexList().getIndex("userid");
    Node node = index.getNodeByKey(new Integer(uid));
    return node == null ? null : new XmlUser((Element) node);
  }

  public boolean hasUser(String username) {
    MinetraIndexIf index = doc.getIndexList().getIndex("username");
    Node node = index.getNodeByKey(username);
    return node != null;
  }

  private void checkWritable() {
    doc.getSession().checkWritable();
  }

  public void removeUser(MinetraUserIf user) {
    checkWritable();
    XmlUser u = (XmlUser) user;
    int uid = u.getId();
    // The user with id 0 cannot be removed.
    if(uid == 0) {
      throw new MinetraException(MinetraException.ADMINISTRATOR_DELETION_ERROR);
    }
    u.delete();
  }

  /**
   * The name must be non-null, non-empty and not already indexed, otherwise an exception is thrown
   * before anything is changed.
   */
  private void checkNewUsername(String username) {
    Assert.paramNotNull(username, "name");
    Assert.paramNotEmpty(username, "name");
    if(hasUser(username)) {
      throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, username);
    }
  }

  public MinetraUserIf addUser(String username, String password) {
    checkWritable();
    checkNewUsername(username);
    Element docelem = doc.getRootElement();
    // The root attribute is used as an id counter: if it reads "5", the new user gets id 5 and the
    // attribute becomes "6" before the element is created.
    Attr userid = docelem.getAttributeNodeNS(null, "userid");
    int id = Integer.parseInt(userid.getValue());
    userid.setValue(String.valueOf(id + 1));
    Element elem = XmlUser.createUser(doc, username, id, password);
    docelem.appendChild(elem);
    return new XmlUser(elem);
  }

  /**
   * Counts users by walking every key of the "userid" index, so the cost grows with the number of
   * users.
   */
  public int size() {
    MinetraIndexIf index = doc.getIndexList().getIndex("userid");
    MinetraIndexKeyIteratorIf keys = index.getKeys();
    int n = 0;
    while(keys.hasNext()) {
      keys.next();
      n++;
    }
    return n;
  }

  public Iterator<MinetraUserIf> iterator() {
    return new Iterator<MinetraUserIf>() {

      // Iteration walks the root's children in document order, skipping links whose local name is
      // not "user".
      private ElementImpl node =
        (ElementImpl) doc.getRootElement().getFirstChildElementByNameNS(null, "user");

      private XmlUser user = null;

      public boolean hasNext() {
        return node != null;
      }

      public MinetraUserIf nextUser() {
        if(node == null) {
          throw new NoSuchElementException();
        }
        user = new XmlUser(node);
        // The next "user" element is found before the current user is returned, so removing the
        // returned user does not break the traversal.
        do {
          node = (ElementImpl) node.getNextLink();
        } while(node != null && !node.getLocalName().equals("user"));
        return user;
      }

      // Removes the user most recently returned by next, including the id 0 check. Clearing the
      // field makes a second remove without next throw IllegalStateException.
      public void remove() {
        if(user == null) {
          throw new IllegalStateException();
        }
        removeUser(user);
        user = null;
      }

      public MinetraUserIf next() {
        return nextUser();
      }
    };
  }
}
