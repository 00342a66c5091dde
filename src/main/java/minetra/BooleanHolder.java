/*
 * Holds one boolean that callers can read and overwrite in place through its getter and setter.
 */
package minetra;

public class BooleanHolder {
   private boolean value;

   public BooleanHolder(boolean value) {
      this.value = value;
   }

   public boolean getValue() {
      return this.value;
   }

   public void setValue(boolean value) {
      this.value = value;
   }
}
