package com.minetra;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraFederationFactoryIf;
import com.minetra.error.Assert;
import com.minetra.error.MinetraException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import minetra.FederationDriver;
import minetra.FederationFactoryImpl;

/**
* Creates an <code>MinetraDriverIf</code> instance.
*/

public class MinetraDriverFactory {
    private MinetraDriverFactory() {
    }
    /**
    * Returns the X-Hive version name.
    */
    public static String getMinetraVersion() {
        return FederationDriver.version7Name;
    }
    /**
    * Returns the name of the current X-Hive bootstrap.
    */
    public static String getBootstrapFileName() {           // first look if property minetra.bootstrap is set
        // The minetra.bootstrap system property takes precedence; the reference file in the working
        // directory is read only when the property is unset.
        String bootstrapFileName = System.getProperty("minetra.bootstrap");
        if (bootstrapFileName==null) {                      // if not find minetra.bootstrap file in current directory
            StringBuffer bootStrapReferenceFileName = new StringBuffer();
            bootStrapReferenceFileName.append(System.getProperty("user.dir"));
            bootStrapReferenceFileName.append(File.separator).append("minetra.bootstrap");
            // Any failure opening or reading the reference file, including its absence, is
            // rethrown as MinetraException 2300 with the cause attached.
            try {
                BufferedReader din = new BufferedReader(new FileReader(bootStrapReferenceFileName.toString()));
            
                // Only the first line of the file is used; an empty file gives null, which is
                // returned as is.
                bootstrapFileName=din.readLine();                     
                din.close();
            } catch (Exception e) {                         // no minetra.bootstrap file found.
                // minetra.bootstrap does not exist in current directory nor set is property

                throw new MinetraException(MinetraException.NO_BOOTSTRAP_DEFINED,e);
            }    
            
        }
        return bootstrapFileName;
    }
    /**
    * Returns an X-Hive Driver instance.
    * If not already open the current bootstrap file will be opened.
    */
    public static MinetraDriverIf getDriver() {
        // An already open driver is returned without looking up the bootstrap name, so the
        // property and file are consulted only when no driver exists.
        MinetraDriverIf current=FederationDriver.getInstance();
        if (current==null) {
            return FederationDriver.getOrCreate(getBootstrapFileName());
        } else {
            return current;
        }
        
    }
    /**
    * Returns an X-Hive Driver instance.
    * If not already open the bootstrap file given will be opened.
    */
    public static MinetraDriverIf getDriver(String bootstrapFileName) {
        Assert.paramNotNull(bootstrapFileName,"bootstrapFileName");
        // This always goes through getOrCreate, with no check for an already open driver.
        return FederationDriver.getOrCreate(bootstrapFileName);
    }
    
    public static MinetraFederationFactoryIf getFederationFactory() {
        return FederationFactoryImpl.getInstance();
    }
}
