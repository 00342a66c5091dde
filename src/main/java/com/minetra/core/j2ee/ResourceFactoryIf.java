package com.minetra.core.j2ee;

/**
 * Hands out transactional resources (local and XA transactions) on the sessions of a driver.
 */
public interface ResourceFactoryIf {

    /**
     * A resource whose sessions connect with the given user, password and database.
     */
    TransactionalResourceIf getTransactionalResource(String userName, String password, String databaseName);
}
