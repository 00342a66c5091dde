/*
 * Gives each SessionLocal instance a fixed index into a per-session Object array, so one instance
 * holds a separate value for every AbstractSession. A static registry lists all instances so that
 * downgradeAllLocks, releaseAll and finishAll can call each instance's hook for a session;
 * subclasses override the empty hooks. releaseAll and finishAll drop the session's slots only
 * after every hook has run, so hooks can still read their values.
 */
package minetra;

import com.rc.retroweaver.runtime.ClassLiteral;

public class SessionLocal<T> {
   /**
    * Replaced rather than grown in place: the constructor publishes a new array, so the static
    * loops iterate a snapshot read without locking.
    */
   private static SessionLocal[] registry = new SessionLocal[0];
   private final int slotIndex;

   // Registers this slot and reserves its index in every session's slot array.
   public SessionLocal() {
      // Index assignment and array replacement happen under one lock, so two concurrent
      // constructors cannot receive the same index.
      synchronized(ClassLiteral.getClass("minetra/SessionLocal")) {
         this.slotIndex = registry.length;
         SessionLocal[] nl = new SessionLocal[this.slotIndex + 1];
         System.arraycopy(registry, 0, nl, 0, this.slotIndex);
         nl[this.slotIndex] = this;
         registry = nl;
      }
   }

   public final void setValue(AbstractSession session, T object) {
      // The slot array grows only as far as this instance's index, keeping the values already
      // stored.
      if (session.slots == null) {
         session.slots = new Object[this.slotIndex + 1];
      } else if (session.slots.length <= this.slotIndex) {
         Object[] l = new Object[this.slotIndex + 1];
         System.arraycopy(session.slots, 0, l, 0, session.slots.length);
         session.slots = l;
      }

      session.slots[this.slotIndex] = object;
   }

   public final void clearValue(AbstractSession session) {
      if (session.slots != null && session.slots.length > this.slotIndex) {
         session.slots[this.slotIndex] = null;
      }

   }

   private T cast(Object o) {
      return (T)o;
   }

   public final T getValue(AbstractSession session) {
      // Returns null when the session's array is missing or too short for this index.
      return session.slots != null && session.slots.length > this.slotIndex ? this.cast(session.slots[this.slotIndex]) : null;
   }

   public void onLockDowngrade(AbstractSession session, boolean downgradeLocks) {
   }

   public static void downgradeAllLocks(AbstractSession session, boolean downgradeLocks) {
      SessionLocal[] all = registry;
      int n = all.length;

      for(int i = 0; i < n; ++i) {
         SessionLocal l = all[i];
         l.onLockDowngrade(session, downgradeLocks);
      }

   }

   public void onRelease(AbstractSession session) {
   }

   public static void releaseAll(AbstractSession session) {
      SessionLocal[] all = registry;
      int n = all.length;

      for(int i = 0; i < n; ++i) {
         SessionLocal l = all[i];
         l.onRelease(session);
      }

      session.slots = null;
   }

   public void onFinish(AbstractSession session) {
   }

   public static void finishAll(AbstractSession session) {
      SessionLocal[] all = registry;
      int n = all.length;

      for(int i = 0; i < n; ++i) {
         SessionLocal l = all[i];
         l.onFinish(session);
      }

      session.slots = null;
   }
}
