package com.minetra.versioning.interfaces;

import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.dom.interfaces.MinetraLibraryIf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/** Represents a Version in a VersionSpace. */

public interface MinetraVersionIf {
	/** Returns an ID that can be used to retrieve this version through a query string. */
	public String getId();
	
	/** Returns the next versions, i.e. one for each branch that branches off from this version. */
	public Iterator<? extends MinetraVersionIf> getNextVersions();
	
	/** Returns the previous version, or <b>null</b> if there is no previous version.*/
	public MinetraVersionIf getPreviousVersion();
	
	/** Returns the branch that this version belongs to. */
	public MinetraBranchIf getBranch();
	
	/** Returns the date this version was committed to the versionspace. */
	public Date getDate();
	
	/** Returns an XML Document representation of this version. The returned Document may be modified.
	  * After modification, it can be checked in using checkIn().
	  */
	public Document checkOut();
	
	/** Returns an XML Document representation of this version. The returned Document may be modified.
	  * After modification, it can be checked in using checkIn().
	  * @param implementation The DOMImplementation to use for creating documents.
	  */
	public Document checkOut(DOMImplementation implementation);
	
	/** Returns a LibraryChild corresponding to this version. The returned LibraryChild may be modified.
	  * After modification, it can be checked in using checkInLibraryChild(). */
	public MinetraLibraryChildIf checkOutLibraryChild();
	
	/** Returns a LibraryChild corresponding to this version. The returned LibraryChild may be modified.
	  * After modification, it can be checked in using checkInLibraryChild(). */
	public MinetraLibraryChildIf checkOutLibraryChild(MinetraLibraryIf library);
	
	/** Checks out this version and writes its contents, serialized as XML, to the given stream.
	  */
	public void checkOut(OutputStream out) throws IOException;
	
	/** Returns an XML Document representation of this version. The returned Document cannot be modified. */
	public Document getAsDocument();
	
	/** Returns an XML Document representation of this version. The returned Document cannot be modified.
	  * @param implementation The DOMImplementation to use for creating documents.
	  */
	public Document getAsDocument(DOMImplementation implementation);
	
	/** Returns a LibraryChild corresponding to this version. The returned LibraryChild cannot be modified. */
	public MinetraLibraryChildIf getAsLibraryChild();
	
	/** Returns a LibraryChild corresponding to this version. The returned LibraryChild cannot be modified. */
	public MinetraLibraryChildIf getAsLibraryChild(MinetraLibraryIf library);
	
	/** Writes the contents of this version, serialized as XML, to the <code>outputStream</code>.
	  */
	public void getAsStream(OutputStream outputStream) throws IOException;
	
	/** Returns the user that is currently checking out or has checked out this version,
	  * or <b>null</b> if this version has been checked in. */
	public MinetraUserIf getCheckedOutBy();
	
	/** Returns the labels of this version. */
	public Iterator<String> getLabels();
	
	/** Adds a label to this version */
	public void addLabel(String label);
	
	/** Returns the label of this version. */
	public String getLabel();
	
	/** Checks in an XML Document as a new version.
	  * @param version the Document to be checked in. It may have been modified, or may be the same as
	  * the previous version.
	  * @return the version object that corresponds to the newly created version.
	  */
	public MinetraVersionIf checkIn(Document version);
	
	/** Checks in a LibraryChild as a new version.
	  * @param version the LibraryChild to be checked in. It may have been modified, or may be the same as
	  * the previous version.
	  * @return the version object that corresponds to the newly created version.
	  */
	public MinetraVersionIf checkInLibraryChild(MinetraLibraryChildIf version);
	
	/** aborts a check out.*/
	public void abort();
	
	/** returns the user who created this version.*/
	public MinetraUserIf getCreator();
	
	/** returns the VersionSpace this version belongs to.*/
	public MinetraVersionSpaceIf getVersionSpace();
}
