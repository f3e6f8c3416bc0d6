/* Stand-in for the server framework's DB adapter: the settings of database_params.conf and the backup handler. */
package com.adventnet.db.adapter;

import java.util.Properties;

public class DBAdapter {

    private final Properties dbProps;

    public DBAdapter(Properties dbProps) {
        this.dbProps = dbProps;
    }

    public Properties getDBProps() {
        return dbProps;
    }

    public boolean isBundledDB() {
        return Boolean.parseBoolean(dbProps.getProperty("bundled"));
    }

    public BackupHandler getBackupHandler() {
        return new PostgresBackupHandler(dbProps);
    }
}
