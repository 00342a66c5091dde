package com.minetra.versioning.interfaces;

import java.util.Iterator;

/**
 * Encapsulates a versionspace in the database.
 */

public interface MinetraVersionSpaceIf {
	
	/** Returns the name of this versionspace. */
	public String getName();
	
	/** gives the version with the supplied id.
	 */
	public MinetraVersionIf getVersionById(String id);
	
	/** gives the version with the supplied label. */
	public MinetraVersionIf getVersionByLabel(String label);
	
	/** Returns Iterator over all branches in this versionspace. */
	public Iterator<? extends MinetraBranchIf> getBranches();
	
	/** Removes this VersionSpace. */
	public void remove();
}
