/*
 * Tracks the lowest value passed to track, plus a pending minimum that resetPending restarts at
 * Long.MAX_VALUE and commitPending copies over the tracked minimum, which lets that minimum rise
 * again.
 */
package minetra;

public final class LsnTracker {
	private long minLsn = Long.MAX_VALUE;
	private long pendingMinLsn = Long.MAX_VALUE;

	public synchronized void track(long lsn) {
		if (lsn < minLsn) {
			minLsn = lsn;
		}
		if (lsn < pendingMinLsn) {
			pendingMinLsn = lsn;
		}
	}
	
	public synchronized long getMinLsn() {
		return minLsn;
	}
	
	public synchronized void resetPending() {
		pendingMinLsn = Long.MAX_VALUE;
	}

	public synchronized void commitPending() {
		minLsn = pendingMinLsn;
	}
}
