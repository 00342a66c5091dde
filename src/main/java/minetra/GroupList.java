package minetra;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexKeyIteratorIf;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The groups of a database: the "group" elements of its user store document, found through the
 * document's "groupname" and "groupid" indexes, as UserList finds the users.
 */
public final class GroupList implements MinetraGroupListIf {

  private final MinetraDocument doc;

  public GroupList(MinetraDocument doc) {
    this.doc = doc;
  }

  public MinetraGroupIf getGroup(String groupname) {
    return getGroupByName(groupname);
  }

  public XmlGroup getGroupByName(String groupname) {
    if(groupname == null) return null;
    MinetraIndexIf index = doc.getIndexList().getIndex("groupname");
    Node node = index.getNodeByKey(groupname);
    return node == null ? null : new XmlGroup((Element) node);
  }

  public XmlGroup getGroupById(int gid) {
    MinetraIndexIf index = doc.getIndexList().getIndex("groupid");
    Node node = index.getNodeByKey(new Integer(gid));
    return node == null ? null : new XmlGroup((Element) node);
  }

  public boolean hasGroup(String groupname) {
    return getGroupByName(groupname) != null;
  }

  private void checkWritable() {
    doc.getSession().checkWritable();
  }

  /**
   * Takes the group from each of its members, then removes it.
   */
  public void removeGroup(MinetraGroupIf group) {
    checkWritable();
    ((XmlGroup) group).delete();
  }

  /**
   * The root's "groupid" attribute holds the last id given, so the first group gets 1: a group id
   * of 0 on a library child means that it has no group.
   */
  public MinetraGroupIf addGroup(String groupname) {
    checkWritable();
    Assert.paramNotNull(groupname, "name");
    Assert.paramNotEmpty(groupname, "name");
    if(hasGroup(groupname)) {
      throw new MinetraException(MinetraException.NAME_ALREADY_EXISTS, groupname);
    }
    Element docelem = doc.getRootElement();
    Attr groupid = docelem.getAttributeNodeNS(null, "groupid");
    int id = Integer.parseInt(groupid.getValue()) + 1;
    groupid.setValue(String.valueOf(id));
    Element elem = XmlGroup.createElement(doc, groupname, id);
    docelem.appendChild(elem);
    return new XmlGroup(elem);
  }

  public int size() {
    MinetraIndexIf index = doc.getIndexList().getIndex("groupid");
    MinetraIndexKeyIteratorIf keys = index.getKeys();
    int n = 0;
    while(keys.hasNext()) {
      keys.next();
      n++;
    }
    return n;
  }

  public Iterator<MinetraGroupIf> iterator() {
    return new Iterator<MinetraGroupIf>() {

      private ElementImpl node =
        (ElementImpl) doc.getRootElement().getFirstChildElementByNameNS(null, "group");

      private XmlGroup group = null;

      public boolean hasNext() {
        return node != null;
      }

      public MinetraGroupIf next() {
        if(node == null) {
          throw new NoSuchElementException();
        }
        group = new XmlGroup(node);
        // Moves on before returning, so removing the returned group does not break the walk.
        do {
          node = (ElementImpl) node.getNextLink();
        } while(node != null && !node.getLocalName().equals("group"));
        return group;
      }

      public void remove() {
        if(group == null) {
          throw new IllegalStateException();
        }
        removeGroup(group);
        group = null;
      }
    };
  }
}
