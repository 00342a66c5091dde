/*
 * Presents a DOM "group" element as a MinetraGroupIf. The element carries "name" and "id"
 * attributes. Membership is held as child "u" elements, each naming a user. Users are resolved
 * through a UserList built over the element's owner document. delete and the iterator's remove
 * also update the user side, so that group and user records stay in step.
 */
package minetra;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementation of MinetraGroupIf.
 */

public final class XmlGroup implements MinetraGroupIf {

    private final Element element;

    public XmlGroup(Element elem) {
        this.element = elem;
    }

    public static Element createElement(MinetraDocument doc, String name, int id) {
        // The new element is not attached anywhere; the caller must insert it into the document.
        Element elem = doc.createElementNodeNS(null, "group");
        elem.setAttributeNS(null, "name", name);
        elem.setAttributeNS(null, "id", String.valueOf(id));
        return elem;
    }

    public int hashCode() {
        // Hashes by name while equals compares the wrapped element, which is consistent because
        // wrappers of the same element share its name.
        return getName().hashCode();
    }

    public boolean equals(Object o) {
        if (o instanceof XmlGroup) {
            XmlGroup group = (XmlGroup)o;
            return element.equals(group.element);
        }
        return false;
    }

    public String toString() {
        return getName();
    }

    public String getName() {
        return element.getAttributeNS(null, "name");
    }

    public int getId() {
        // Throws NumberFormatException if the id attribute is not a decimal integer.
        return Integer.parseInt(element.getAttributeNS(null, "id"));
    }

    public boolean isMember(MinetraUserIf user) {
        String username = user.getName();
        // Scans the member children one by one, casting each to Element, so a non-element child
        // would fail the cast.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (((Element)n).getAttributeNS(null, "name").equals(username)) {
                return true;
            }
        }
        return false;
    }

    public void addUser(XmlUser user) {
        // No duplicate check is made, so adding the same user twice creates two member entries.
        Element elem = element.getOwnerDocument().createElementNS(null, "u");
        elem.setAttributeNS(null, "name", user.getName());
        element.appendChild(elem);
    }

    public void removeUser(String username) {
        // Only the first matching entry is removed, and a name with no entry throws.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (((Element)n).getAttributeNS(null, "name").equals(username)) {
                element.removeChild(n);
                return;
            }
        }
        throw new MinetraException(MinetraException.INTERNAL_ERROR, "User " + username + " not a member of group " + getName());
    }

    private UserList getUserList() {
        return new UserList((MinetraDocument)element.getOwnerDocument());
    }

    public void delete() {
        String groupname = getName();
        UserList userlist = getUserList();
        // Each member user drops this group before the element itself is detached. A failure
        // part-way leaves earlier users already updated while the group element stays in place.
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            String username = ((Element)n).getAttributeNS(null, "name");
            XmlUser user = userlist.getUserByName(username);
            if (!user.removeGroupByName(groupname)) {
                throw new MinetraException(MinetraException.INTERNAL_ERROR, "Group " + groupname + " not a group of user " + username);
            }
        }
        element.getParentNode().removeChild(element);
    }

    public Iterator<XmlUser> users() {
        return new Iterator() {
            private final UserList userList = getUserList();
            private Node current = element.getFirstChild();
            private XmlUser lastUser = null;

            public boolean hasNext() {
                return current != null;
            }

            // current is advanced before returning, and lastUser is kept so that remove can act on
            // the user just returned.
            public XmlUser nextUser() {
                if (current == null) {
                    throw new NoSuchElementException();
                }
                String username = ((Element)current).getAttributeNS(null, "name");
                lastUser = userList.getUserByName(username);
                current = current.getNextSibling();
                return lastUser;
            }

            public void remove() {
                // remove is allowed once per call to next, because lastUser is cleared after use.
                if (lastUser == null) {
                    throw new IllegalStateException();
                }
                lastUser.removeGroup(XmlGroup.this);
                lastUser = null;
            }

			// The raw Iterator's next delegates to nextUser, so callers of the typed
			// Iterator<XmlUser> receive XmlUser objects.
			public Object next() {
				return nextUser();
			}
        };
    }
}
