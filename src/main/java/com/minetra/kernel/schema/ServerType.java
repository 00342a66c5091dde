package com.minetra.kernel.schema;

import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;

/**
 * Schema-bound view of the server element of a bootstrap file: the federation's settings, its log, replicators and databases.
 */
public interface ServerType extends XmlObject
{
    public static final SchemaType type = (SchemaType) XmlBeans.typeSystemForClassLoader(ServerType.class.getClassLoader(), "schemaorg_apache_xmlbeans.system.sMinetraBootstrap").resolveHandle("servertype1d7btype");

    String getVersion();
    void setVersion(String version);
    int getPagesize();
    void setPagesize(int pagesize);
    String getLicense();
    void setLicense(String license);
    String getPasswd();
    void setPasswd(String passwd);
    LogType getLog();
    LogType addNewLog();
    /**
     * A snapshot of the replicator elements, in document order.
     */
    List<ReplicatorType> getReplicatorList();
    ReplicatorType addNewReplicator();
    /**
     * A snapshot of the database elements, in document order.
     */
    List<DatabaseType> getDatabaseList();
    DatabaseType addNewDatabase();
}
