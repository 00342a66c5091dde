package com.minetra.versioning.interfaces;

import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;

import java.util.Date;
import java.util.Iterator;

/** Represents a branch of a <code>MinetraVersionSpaceIf</code>. */

public interface MinetraBranchIf {
	/** Returns an ID that can be used to retrieve this branch through a query string.
	  */
	public String getId();
	
	/** Deletes this branch, and all <code>MinetraVersionIf</code> objects in it.
	  */
	public void delete();
	
	/** Returns an Iterator that iterates over all the versions in this branch. */
	public Iterator<? extends MinetraVersionIf> getVersions();
	
	/** Returns the version of this branch at the given date. */
	public MinetraVersionIf getVersionByDate(Date date);
	
	/** Returns the XML Document that corresponds to the most recent version in this branch. */ 
	public MinetraDocumentIf getHeadDocument();
	
	/** Returns the LibraryChild that corresponds to the most recent version in this branch. */
	public MinetraLibraryChildIf getHeadLibraryChild();
}
