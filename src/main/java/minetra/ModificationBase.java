/*
 * Abstract modification with an addMode flag fixed at construction; subclasses implement execute
 * and applyTo.
 */
package minetra;

public abstract class ModificationBase {
	public abstract void execute();
	
	public final boolean addMode;
	public abstract void applyTo(AbstractLibraryNode document);
	
	public ModificationBase(boolean addMode) {
		this.addMode = addMode;
	}
}
