/*
 * Wraps a user element holding name, numeric id and hashed password attributes, plus one child
 * element per group membership that carries the group's name. Membership changes update both
 * sides: the child list here and the XmlGroup through addUser or removeUser. Groups are resolved
 * by name through a GroupList built from the owner document. Privileged operations read the
 * current user id from the element's session, where id 0 is the administrator.
 */
package minetra;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Class to modify minetra users and groups in xml format
public final class XmlUser implements MinetraUserIf {
    
    /**
     * The membership loops cast every child of this element to Element, so it must hold only group
     * entries.
     */
    private final Element element; /* <user> */
    
    public XmlUser(Element elem) {
        // note that elem.getOwnerDocument() must be non-null
        this.element = elem;
    }
    
    /**
     * The length check runs before hashing, so a null password or one outside 3 to 8 characters
     * throws PASSWORD_ERROR. This method does not append the new element anywhere.
     */
    public static Element createUser(MinetraDocument doc, String name, int id, String password) {
        checkPasswordLength(password);
        Element elem = doc.createElementNodeNS(null, "user");
        elem.setAttributeNS(null, "name", name);
        elem.setAttributeNS(null, "id", String.valueOf(id));
        String crypt = PasswordEncoder.crypt(password);
        elem.setAttributeNS(null, "password", crypt);
        return elem;
    }
    
    public int hashCode() {
        return getName().hashCode();
    }
    
    public boolean equals(Object o) {
        if (o instanceof XmlUser) {
            XmlUser user = (XmlUser)o;
            return this.element.equals(user.element);
        }
        else
            return false;
    }
    
    public String toString() {
        return getName();
    }
    
    /**
     * The element must be an ElementImpl, otherwise this cast throws ClassCastException.
     */
    private AbstractSession getSession() {
        return ((ElementImpl) element).getSession();
    }
    
    private static boolean isValidPasswordLength(String password) {
        return password != null && password.length() >= 3 && password.length() <= 8;
    }
    
    private static void checkPasswordLength(String password) {
        if (!isValidPasswordLength(password))
            throw new MinetraException(MinetraException.PASSWORD_ERROR);
    }
    
    public String getPassword() {
        return element.getAttributeNS(null, "password");
    }
    
    public String getName() {
        return element.getAttributeNS(null, "name");
    }
    
    /**
     * A missing or non-numeric id attribute makes parseInt throw NumberFormatException.
     */
    public int getId() {
        return Integer.parseInt(element.getAttributeNS(null, "id"));
    }
    
    private void checkAdminPrivilege() {
        int current = getSession().getUserId();
        if (current != 0)
            throw new MinetraException(MinetraException.ACCESS_DENIED);
    }
    
    /**
     * The privilege check and the duplicate-name check both run before anything changes. Only then
     * is a group child appended and the group told to add this user, which requires the group to
     * be an XmlGroup.
     */
    public void addGroup(MinetraGroupIf group) {
        /* only administrator can add a user to a group */
        checkAdminPrivilege();
        String groupname = group.getName();
        for (Node n=element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (((Element)n).getAttributeNS(null, "name").equals(groupname))
                throw new MinetraException(MinetraException.GROUP_ALREADY_EXISTS, groupname);
        }
        Element elem = element.getOwnerDocument().createElementNS(null, "g");
        elem.setAttributeNS(null, "name", groupname);
        element.appendChild(elem);
        ((XmlGroup)group).addUser(this);
    }

    /**
     * Removes only the first child with a matching name and leaves the group's side untouched;
     * removeGroup pairs it with the group update.
     */
    public boolean removeGroupByName(String groupname) {
        for (Node n=element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (((Element)n).getAttributeNS(null, "name").equals(groupname)){
                element.removeChild(n);
                return true;
            }
        }
        return false;
    }
    
    public void removeGroup(MinetraGroupIf group) {
        /* only administrator can remove a user from a group */
        checkAdminPrivilege();
        String groupname = group.getName();
        // The user's side is removed first. The group is updated only when this user actually
        // listed it; otherwise NO_GROUP_OF_USER names both the group and the user.
        if (removeGroupByName(groupname))
            ((XmlGroup)group).removeUser(getName());
        else
            throw new MinetraException(MinetraException.NO_GROUP_OF_USER,
            	    new String[] {groupname, getName()});
    }
    
    private GroupList createGroupList() {
        return new GroupList((MinetraDocument)element.getOwnerDocument());
    }
    
    /**
     * Removes this user from every group it lists, each looked up by name, before detaching the
     * user element from its parent.
     */
    public void delete() {
        String username = getName();
        GroupList grouplist = createGroupList();
        for (Node n=element.getFirstChild(); n != null; n = n.getNextSibling()) {
            String groupname = ((Element)n).getAttributeNS(null, "name");
            XmlGroup group = grouplist.getGroupByName(groupname);
            group.removeUser(username);
        }
        element.getParentNode().removeChild(element);
    }
    
    public boolean checkPassword(String tryPassword) {
        if (!isValidPasswordLength(tryPassword))
            return false;
        else {
            String password = getPassword();
            return verifyPassword(tryPassword, password);
        }
    }
    
    /**
     * The stored hash's first two characters are reused as salt, so a correct try hashes to the
     * identical string. Any exception, such as from a null or too-short stored value, yields
     * false.
     */
    public static boolean verifyPassword(String tryPassword, String realCryptedPassword) {
        try {
            // the salt are the first two character of the crypted password
            String salt = realCryptedPassword.substring(0, 2);
            return realCryptedPassword.equals(PasswordEncoder.crypt(tryPassword, salt));
        }
        catch(Throwable e) {
            return false;
        }
    }
    
    public void setPassword(String oldPassword, String newPassword) {
        /* only administrator or user can reset its own password,
         * unless the administrators want to reset its password
         */
        int current = getSession().getUserId();
        // Order matters: the caller must be the administrator or this user, then the old password
        // must match unless a reset is allowed. Only after that is the new password's length
        // checked and its hash stored.
        if (current != 0 && current != getId())
            throw new MinetraException(MinetraException.ACCESS_DENIED);
        if (!canResetPassword(oldPassword) && !checkPassword(oldPassword))
            throw new MinetraException(MinetraException.PASSWORD_DOESNT_MATCH);
        checkPasswordLength(newPassword);
        element.setAttributeNS(null, "password", PasswordEncoder.crypt(newPassword));
    }
    
    /**
     * A reset is allowed only when no old password is given, the target is not the administrator,
     * and the caller is. For example, the administrator resetting user 5 with null passes, while
     * user 5 passing null fails.
     */
    private boolean canResetPassword(String password) {
        if (password != null)
            return false;
        if (getId() == 0)
            return false;
        int current = getSession().getUserId();
        return current == 0;
    }
    
    public boolean isAdministrator() {
        return getId() == 0;
    }
    
    public int getGroupCount() {
        int k = 0;
        for (Node n=element.getFirstChild(); n != null; n = n.getNextSibling()) {
            k++;
        }
        return k;
    }
    
    public Iterator<XmlGroup> groups() {
        return new Iterator() {
            private final GroupList groupList = groupListOf(XmlUser.this);
            private Node nextNode = getElement(XmlUser.this).getFirstChild();
            private XmlGroup currentGroup = null;
            
            public boolean hasNext() {
                return nextNode != null;
            }
            
            public XmlGroup nextGroup() {
                if (nextNode == null)
                    throw new NoSuchElementException();
                String groupname = ((Element)nextNode).getAttributeNS(null, "name");
                currentGroup = groupList.getGroupByName(groupname);
                nextNode = nextNode.getNextSibling();
                return currentGroup;
            }
            
            // Removing the group of the last returned entry deletes the child just before
            // nextNode, so iteration continues. It needs administrator rights, and clearing
            // currentGroup makes a second call without next throw IllegalStateException.
            public void remove() {
                if (currentGroup == null)
                    throw new IllegalStateException();
                removeGroup(currentGroup);
                currentGroup = null;
            }

            public Object next() {
                return nextGroup();
            }        
	    };
    }
    
    // accessors
    public static GroupList groupListOf(XmlUser user) {
        return user.createGroupList();
    }
    
    public static Element getElement(XmlUser user) {
        return user.element;
    }
}
