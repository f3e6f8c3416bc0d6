/* Stand-in for the server framework's PersistenceUtil: deletes the rows a foreign key leaves without a parent. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

public final class PersistenceUtil {

    private PersistenceUtil() {
    }

    /** Deletes the child rows whose key is set but matches no parent row, and returns their count. */
    public static int removeOrphanRows(ForeignKeyDefinition fk) throws Exception {
        String slave = fk.getSlaveTableName();
        String master = fk.getMasterTableName();
        List<String> slaveColumns = fk.getSlaveColumns();
        List<String> masterColumns = fk.getMasterColumns();
        StringBuilder match = new StringBuilder();
        for (int i = 0; i < slaveColumns.size(); i++) {
            match.append(i > 0 ? " AND " : "").append(master).append('.').append(masterColumns.get(i))
                .append(" = ").append(slave).append('.').append(slaveColumns.get(i));
        }
        String sql = "DELETE FROM " + slave + " WHERE " + slave + "." + slaveColumns.get(0)
            + " IS NOT NULL AND NOT EXISTS (SELECT 1 FROM " + master + " WHERE " + match + ")";
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }
}
