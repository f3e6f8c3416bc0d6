/*
 * Stand-in for the database-migration tool's DBMigrationUtil: the source database is the one
 * RelationalAPI uses, the destination is named by the dest.db.url, dest.db.username and
 * dest.db.password settings; each getDestConnection call opens a new connection.
 */
package com.adventnet.db.migration.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public final class DBMigrationUtil {

    public enum DBType { POSTGRES, MSSQL, MYSQL }

    private DBMigrationUtil() {
    }

    public static DBType getSrcDBType() {
        return typeOf(RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("url"));
    }

    public static DBType getDestDBType() {
        return typeOf(System.getProperty("dest.db.url"));
    }

    public static Connection getDestConnection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("dest.db.url"), System.getProperty("dest.db.username"),
            System.getProperty("dest.db.password"));
    }

    private static DBType typeOf(String url) {
        if (url.startsWith("jdbc:postgresql:")) {
            return DBType.POSTGRES;
        }
        return url.startsWith("jdbc:sqlserver:") ? DBType.MSSQL : DBType.MYSQL;
    }
}
