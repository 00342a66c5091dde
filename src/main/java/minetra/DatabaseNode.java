/*
 * Represents a stored database and serves its API: the root library, the user and group lists, and
 * its segments. Creation builds a user-store document with value indexes and a root element. That
 * document is kept as the node's local value, which the user and group lists are built from.
 * Session checks guard most calls. The two deserialize methods swap in new content between
 * beginModification and endModification.
 */
package minetra;

import com.minetra.core.interfaces.MinetraDatabaseIf;
import com.minetra.core.interfaces.MinetraGroupListIf;
import com.minetra.core.interfaces.MinetraSegmentIf;
import com.minetra.core.interfaces.MinetraUserListIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;
import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.w3c.dom.Element;

public final class DatabaseNode extends AbstractStoredNode implements MinetraDatabaseIf {

	/**
	 * Set only by the three-argument constructor; while it is null, getName falls back to the
	 * stored string value.
	 */
	private String name; // cached value

	public DatabaseNode(PageHandle pageH, int slotNum) {
		super(pageH, slotNum);
	}

	public DatabaseNode(PageHandle pageH, int slotNum, String nm) {
		super(pageH, slotNum);
		name = nm;
	}

	// factory methods
	public static DatabaseNode create(AbstractSegment segment, String name) {
		DatabaseNode db = DatabaseNode.create(segment, false, name);
		// setup global user document
		MinetraDocument userdoc = MinetraDocument.create(segment, null, 0L, 0);
		userdoc.setName("User store");
		// create value indexes of the userdocument
		MinetraIndexListIf indexlist = userdoc.getIndexList();
		// Name and id indexes cover both user and group elements; only the id indexes pass the
		// extra 256 argument.
		indexlist.addValueIndex("username", null, "user", null, "name");
		indexlist.addValueIndex("userid", null, "user", null, "id", 256);
		indexlist.addValueIndex("groupname", null, "group", null, "name");
		indexlist.addValueIndex("groupid", null, "group", null, "id", 256);

		// create users and groups root of the document of the user document
		Element elem = userdoc.createElementNodeNS(null, "root");
		userdoc.appendChild(elem);
		elem.setAttributeNS(null, "userid", "0");
		elem.setAttributeNS(null, "groupid", "0");

		// Stored as node-local, which is where createUserList and getGroupListImpl read it from.
		db.setNodeLocal(userdoc);

		return db;
	}

	// ///////////////////////////////
	// MinetraDatabaseIf API methods //
	//////////////////////////////////
	public String getName() {
		return name == null ? getStringValue() : name;
	}

	public long getDatabaseId() {
		return getNodeId();
	}

	public AbstractSegment findSegment(String id, boolean b) {
		// The literal id "RAM_SEGMENT_NAME" gives a new RamSegment on every call instead of a
		// session lookup, and the flag b plays no part in that case.
		if ("RAM_SEGMENT_NAME".equals(id)) {
			return new RamSegment(this, getSession());
		}
		return getSession().getSegment(this, id, b);
	}

	public AbstractSegment findTemporaryDataSegment() {
		String id = getTemporaryDataSegment();
		if (id == null)
			return findSegment();
		return findSegment(id, false);
	}

	// data functions
	public UserList createUserList() {
		return new UserList(getNodeLocal());
	}

	public GroupList getGroupListImpl() {
		return new GroupList(getNodeLocal());
	}

	private void checkAdminAccess() {
		getSession().checkAdminAccess();
	}

	private void checkAccess() {
		getSession().checkAccess();
	}

	/**
	 * The administrator's changes to the database node run with the access checks off, as
	 * NodeIndexList's do.
	 */
	private void beginModification() {
		getSession().enterPermissions();
	}

	private void endModification() {
		getSession().leavePermissions();
	}

	public void lock(int operation) {
		setLockMode(operation);
	}

	public LibraryImpl getRootLibrary() {
		checkAccess();
		return getReference();
	}

	public MinetraUserListIf getUserList() {
		checkAccess();
		return createUserList();
	}

	public MinetraGroupListIf getGroupList() {
		checkAccess();
		return getGroupListImpl();
	}

	public MinetraSegmentIf createSegment(String id, String filebasename, long maxfilesize) {
		getSession().checkCanCreateSegment();
		return getSession().createSegment(this, id, filebasename, maxfilesize);
	}

	public MinetraSegmentIf createTemporaryDataSegment(String id, String filebasename, long maxfilesize) {
		getSession().checkCanCreateSegment();
		return getSession().createTemporarySegment(this, id, filebasename, maxfilesize);
	}

	public MinetraSegmentIf getDefaultSegment() {
		return findSegment("default", true);
	}

	public MinetraSegmentIf getSegment(String id) {
		MinetraSegmentIf retval = findSegment(id, false);
		retval.getDefaultFile();
		return retval;
	}

	public Iterator<? extends AbstractSegment> getSegments() {
		return getSession().getSegments(this);
	}

	public void deserializeRootLibrary(InputStream in) throws java.io.IOException {
		// The admin check runs before beginModification, so it is made while access checks are
		// still on.
		checkAdminAccess();
		beginModification();
		try {
		AbstractLibraryNode lc = LibraryImpl.readLibraryChild(in, this, null);
		// Anything other than node type 201 is rejected before the current root is replaced.
		if (lc.getNodeType() != 201) {
			throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR);
		}
		LibraryImpl oldroot = getReference();
		// The outgoing root is re-registered with the library before the new root takes its place
		// as the reference.
		oldroot.registerWithLibrary();
		LibraryImpl newroot = (LibraryImpl) lc;
		newroot.refreshLibraryPath();
		setReference((LibraryImpl) lc);

		// make sure the new root has a local catalog
		if (!newroot.hasLocalCatalog()) {
			newroot.addLocalCatalog();
		}

		} finally {
			// Runs on success and on any exception, so a failed read does not leave access checks
			// turned off.
			endModification();
		}
	}

	public void serializeUsers(OutputStream out) throws IOException {
		checkAdminAccess();
		getNode().serialize(out);
	}

	public void deserializeUsers(InputStream in) throws IOException {
		checkAdminAccess();
		beginModification();
		try {

		AbstractLibraryNode lc = LibraryImpl.readLibraryChild(in, this, null);
		// The stream must hold node type 9, which is cast to MinetraDocument, and its root element
		// must be named "root", the shape that create builds for the user store.
		if (lc.getNodeType() != 9) { throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR); }
		MinetraDocument doc = (MinetraDocument) lc;
		if (!"root".equals(doc.getRootElement().getLocalName())) { throw new MinetraException(MinetraException.SERIALIZED_FORMAT_ERROR); }

		MinetraDocument olddoc = getNode();
		// As in deserializeRootLibrary, the old document is re-registered before the new one
		// replaces it.
		olddoc.registerWithLibrary();
		setNode(doc);

		} finally {
			endModification();
		}
	}

	public MinetraLibraryIf getRoot() {
		return getRootLibrary();
	}
}
