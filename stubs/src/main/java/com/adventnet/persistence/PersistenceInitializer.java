/*
 * Stand-in for the server framework's PersistenceInitializer: points RelationalAPI at the database
 * named in conf/database_params.conf and checks that it answers.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.sql.Connection;

public final class PersistenceInitializer {

    private PersistenceInitializer() {
    }

    public static void initializeDB(String confDir) throws Exception {
        RelationalAPI.getInstance().setDBAdapter(new DBAdapter(FileUtils.readPropertyFile(new File(confDir, "database_params.conf"))));
    }

    /** Opens one connection, so that a database that cannot be reached fails here. */
    public static void initializeMickey(boolean standalone) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.isValid(10);
        }
    }
}
