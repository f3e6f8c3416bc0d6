/* Stand-in for the server framework's RelationalAPI: connections to the database that PersistenceInitializer set up, and SQL text for a query. */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private DBAdapter dbAdapter;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public void setDBAdapter(DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    public DBAdapter getDBAdapter() {
        if (dbAdapter == null) {
            throw new IllegalStateException("The database is not initialized");
        }
        return dbAdapter;
    }

    public Connection getConnection() throws SQLException {
        Properties props = getDBAdapter().getDBProps();
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
    }

    /** The query as SQL text, its values written as literals. */
    public String getSelectSQL(SelectQuery query) {
        return query.toSQL(null);
    }
}
