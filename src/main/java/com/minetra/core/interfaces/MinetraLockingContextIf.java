package com.minetra.core.interfaces;

/**
 *  interface for lockable resources
 *
 *
 */
public interface MinetraLockingContextIf {
    
    /**
     * Lock modes passed to lock(int). They are plain ints, so any other value still compiles.
     */
    public static final int READ = 0;
    public static final  int WRITE = 1;
    public static final  int UPDATE = 2;
	
    
	/**
	 * Locks this lockable resource.
	 *
	 * @param lockMode can be READ, WRITE or UPDATE.
	 * 
	 */
	public void lock(int lockMode);


	/**
	 * Returns the segment associated with this lockable resource.
	 *
	 */
	public MinetraSegmentIf getSegment();

    
}
