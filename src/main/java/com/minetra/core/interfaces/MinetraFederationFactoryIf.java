package com.minetra.core.interfaces;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Creates, deletes and restores federations, each named by its boot file, and creates page caches.
 * PathMapper is the same type the driver and MinetraFederationIf.replicateFully use to redirect file
 * paths.
 */
public interface MinetraFederationFactoryIf
{
	/**
	 * Mapper to map database file names to other paths.
	 * 
	 */
	public interface PathMapper
	{
		/**
		 * Maps a path name
		 */
		public String getPath(String bootFileName, String databaseName, String path) throws IOException;
	}

	/**
	 * Creates a new federation and initializes it
	 * @param bootFileName
	 * @param multiUser
	 * @param defaultDbPageSize
	 * @param options String containing additional information to set up federation
	 */
    public void createFederation(String bootFileName, String multiUser, 
    		int defaultDbPageSize, String options);
    
    /**
     * Delete a federation.
     */
    public void deleteFederation(String bootFileName);

    /**
     * Restores a federation from a channel, assisted by a path mapper.
     * 
     * @param in channel to read the federation from
     * @param bootFileName name for boot file for the new federation
     * @param mapper mapper that can redirect output files while restoring
     */
    public void restoreFederation(ReadableByteChannel in, String bootFileName, PathMapper mapper);


    /**
     * Creates a cache 
     * @param pages number of pages in the cache
     */
    public MinetraPageCacheIf createPageCache(int pages);
    
	
}
