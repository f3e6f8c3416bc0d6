/* Stand-in for the database-migration tool's hook: called before and after a migration. */
package com.adventnet.db.migration.handler;

public interface DBMigrationPrePostHandler {

    void preHandle() throws Exception;

    void postHandle() throws Exception;
}
