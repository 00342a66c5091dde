package com.minetra.core.interfaces;

import com.minetra.dom.interfaces.MinetraBlobNodeIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;

import java.io.Serializable;

import javax.security.auth.callback.CallbackHandler;

import org.w3c.dom.DOMImplementation;

/**
 * A session is used to work on databases.
 *
 */
public interface MinetraSessionIf
{
    /**
     * @see #setWaitOption
     */
    public static final int WAIT = -1;

    /**
     * @see #setWaitOption
     */
    public static final int NO_WAIT = 0;
    
    /**
     * Commit option
     * 
     * @see #commit(int)
     */
    public static final int COMMIT_NOWRITE_NOSYNC = 0;
    /**
     * Commit option
     * 
     * @see #commit(int)
     */
    public static final int COMMIT_WRITE_NOSYNC = 1;
    /**
     * Commit option
     * 
     * @see #commit(int)
     */
    public static final int COMMIT_WRITE_SYNC = 2;

    /**
     * Marker interface for timestamps.
     */
    public interface TimeStamp extends Serializable
    {
    }


	/**
	 * Starts a transaction in this session.
	 */
	public void begin();

    /**
    * Runs a checkpoint.
     */
    public void checkpoint();

    /**
     * Runs a checkpoint.
     * 
     * @param waitOrNot if true, waits for lock
     */
    public void checkpoint(boolean waitOrNot);

    /**
     * @param waitOrNot if true, waits for lock
     * @see MinetraSessionIf#commit(int)
     */
    public void checkpoint(boolean waitOrNot, int commitMode);


	/**
	 * Commits a pending transaction.
	 */
	public void commit();
    
    /**
     * Commits a pending transaction with the given commit mode.
     *
     * @see MinetraSessionIf#commit()
     */
    public void commit(int commitMode);

	/** 
	 * Connects the session to a database as the given user.
	 *
	 * @see #connect(String,CallbackHandler)
	 */
	public void connect(String username, String password, String databaseName);

	/**
	 * Connects the session to a database; the callback handler is used
	 * to obtain login information.
	 *
	 * @see #connect(String,String,String)
	 */
	public void connect(String databaseName, CallbackHandler handler);

	/**
	 * Disconnects this session.  
	 */
	public void disconnect();

    /**
     * Gets the database this session is connected to.
     * 
     * @return the database this session is connected to
     */
    public MinetraDatabaseIf getDatabase();

	/**
	 * Returns the maximum number of pages this session can use.
     * 
     * @return the maximum number of pages this session can use
	 */
	public int getCacheMaximumPages();

	
	/**
	 * Returns the federation object.
	 *
	 */
	public MinetraFederationIf getFederation();

	/**
	 * @return the user which this session is connected to.
	 */
	public MinetraUserIf getUser();

	/**
	 * check if connected
	 */
	public boolean isConnected();

	/**
	 * Check if open
	 */
	public boolean isOpen();

	/**
	 * Check if this session is joined.
	 */
	public boolean isJoined();

	/**
	 * Returns the thread the session is joined to.
	 * 
	 */
	public Thread getJoinedThread();

	/**
	 * Joins this session to the current thread.
	 */
	public void join();

    /**
     * Similar to <code>join</code>, but waits.
     */
	public void waitedJoin();

	/**
	 * Leaves the joined thread.
	 */
	public void leave();

    /**
     * Ends a transaction without committing it.
     */
	public void rollback();

	/**
     * Sets the wait option for this session to be either WAIT or NO_WAIT.
     * 
	 * @param waitFlag the wait option
     * @see #NO_WAIT
     * @see #WAIT
	 */
	public void setWaitOption(int waitFlag);

	/**
	 * @return Gets the wait-flag currently set for this session.
	 */
	public int getWaitOption();

	/**
	 * Returns the read only mode of this session.
	 */
    public boolean getReadOnlyMode();

    /**
     * Changes the setting of the read only mode of this session.
     */
    public void setReadOnlyMode(boolean readOnly);


    /**
     * Tests whether this session has been terminated.
     * 
     * @return true if this session is terminated
     */
	public boolean isTerminated();

	/**
	 * Terminates this session.
	 * 
	 */
    public void terminate();

	/**
	 * Sets the class loader that will be used to dynamically load Java classes.
	 */
	public void setUserClassLoader(ClassLoader classLoader);

	/**
	 * Creates a temporary document
	 *
	 * @return a temporary document
	 */
	public MinetraDocumentIf createTemporaryDocument();

	/**
	 * Creates a temporary BLOB
	 *
	 * @return a temporary BLOB
	 */
	public MinetraBlobNodeIf createTemporaryBlob();

	/**
	 * Returns a DOMImplementation object that can be used for creating temporary
	 * DOM trees.
	 *
	 */
	public DOMImplementation getTemporaryDOMImplementation();


	/**
	 * Returns true if this session is in rollback only mode.
	 *
	 */
	public boolean isRollbackOnly();

	/**
	 * Sets this session to rollback only.
	 *
	 */
	public void setRollbackOnly();
	
		/**
	 * Gets the driver for this session
	 *
	 */
	public MinetraDriverIf getDriver();

	/**
	 * Returns the timestamp of the last update.
	 * 
	 *
     */
    public TimeStamp getUpdateTimeStamp();

    /**
     * Waits until the specified timestamp has been reached.
     */
    public void waitForTimeStamp(TimeStamp since);

	/**
	 * returns name of this session, if any
	 *
	 */
	public String getSessionName();
	
	/**
	 * Interrupts this session.
	 * 
	 */
	public void interrupt(); 	

}
