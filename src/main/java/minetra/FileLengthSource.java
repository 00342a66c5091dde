package minetra;

import com.minetra.core.interfaces.MinetraFileIf;

/**
 * Adds only a length query to the MinetraFileIf contract.
 */
public abstract class FileLengthSource implements MinetraFileIf {

	public abstract long getLength();

}
