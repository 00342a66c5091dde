/*
 * Typed view of a server element. Its version, pagesize, license and passwd values and its log,
 * replicator and database children are each reached by one of the names below, through the
 * inherited string, int and element accessors. Log is read as one child. Replicator and database
 * come back as lists, and each addNew call adds another child.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.ServerType;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaType;

public class ServerTypeImpl extends BootstrapElementImpl implements ServerType
{
    public ServerTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    private static final QName LOG$0 = new QName("", "log");
    private static final QName REPLICATOR$2 = new QName("", "replicator");
    private static final QName DATABASE$4 = new QName("", "database");
    private static final QName VERSION$6 = new QName("", "version");
    private static final QName PAGESIZE$8 = new QName("", "pagesize");
    private static final QName LICENSE$10 = new QName("", "license");
    private static final QName PASSWD$12 = new QName("", "passwd");

    public String getVersion() { return getString(VERSION$6); }
    public void setVersion(String version) { setString(VERSION$6, version); }
    /**
     * The pagesize value goes through getInt, so it is read and written as a number while the
     * other values are strings.
     */
    public int getPagesize() { return getInt(PAGESIZE$8); }
    public void setPagesize(int pagesize) { setInt(PAGESIZE$8, pagesize); }
    public String getLicense() { return getString(LICENSE$10); }
    public void setLicense(String license) { setString(LICENSE$10, license); }
    public String getPasswd() { return getString(PASSWD$12); }
    public void setPasswd(String passwd) { setString(PASSWD$12, passwd); }
    /**
     * Returns a single log child cast to LogType, unlike the list getters for replicator and
     * database below.
     */
    public LogType getLog() { return (LogType)element(LOG$0); }
    public LogType addNewLog() { return (LogType)addElement(LOG$0); }
    public List<ReplicatorType> getReplicatorList() { return elements(REPLICATOR$2); }
    /**
     * Each call appends a new replicator child, so the list from getReplicatorList grows by one.
     */
    public ReplicatorType addNewReplicator() { return (ReplicatorType)addElement(REPLICATOR$2); }
    public List<DatabaseType> getDatabaseList() { return elements(DATABASE$4); }
    public DatabaseType addNewDatabase() { return (DatabaseType)addElement(DATABASE$4); }
}
