/*
 * Holds an expanded name with fixed unit, declared and imported flags, plus mutable index, slot
 * and cachedIndex fields; index and cachedIndex start at -1.
 */
package minetra;

public class NameBinding {
   public final ExpandedName name;
   public final boolean isUnit;
   public final boolean isDeclared;
   public int index = -1;
   public int slot;
   public final boolean isImported;
   public int cachedIndex = -1;

   public NameBinding(ExpandedName name, boolean isUnit, boolean isDeclared) {
      // isImported defaults to false.
      this(name, isUnit, isDeclared, false);
   }

   public NameBinding(ExpandedName name, boolean isUnit, boolean isDeclared, boolean isImported) {
      this.name = name;
      this.isUnit = isUnit;
      this.isDeclared = isDeclared;
      this.isImported = isImported;
   }
}
