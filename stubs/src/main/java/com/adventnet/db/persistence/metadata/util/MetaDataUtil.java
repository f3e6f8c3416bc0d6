/* Stand-in for the server framework's MetaDataUtil: table definitions read from TableDetails and the FK metadata tables. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class MetaDataUtil {

    private static final String FOREIGN_KEYS_SQL = "SELECT fc.FK_CONSTRAINT_ID, t1.TABLE_NAME, t2.TABLE_NAME, c1.COLUMN_NAME, c2.COLUMN_NAME"
        + " FROM FKColumnDefinition fc INNER JOIN ColumnDetails c1 ON fc.FK_LOCAL_COL_ID = c1.COLUMN_ID"
        + " INNER JOIN ColumnDetails c2 ON fc.FK_REF_COL_ID = c2.COLUMN_ID INNER JOIN TableDetails t1 ON c1.TABLE_ID = t1.TABLE_ID"
        + " INNER JOIN TableDetails t2 ON c2.TABLE_ID = t2.TABLE_ID WHERE t1.TABLE_NAME = ? ORDER BY fc.FK_CONSTRAINT_ID, fc.FK_LOCAL_COL_ID";

    private MetaDataUtil() {
    }

    /** The table's definition, or null when TableDetails does not list it. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            String name;
            try (PreparedStatement stmt = conn.prepareStatement("SELECT TABLE_NAME FROM TableDetails WHERE TABLE_NAME = ?")) {
                stmt.setString(1, tableName);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        return null;
                    }
                    name = rs.getString(1);
                }
            }
            List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(FOREIGN_KEYS_SQL)) {
                stmt.setString(1, name);
                try (ResultSet rs = stmt.executeQuery()) {
                    long constraintId = -1;
                    ForeignKeyDefinition fk = null;
                    while (rs.next()) {
                        if (fk == null || rs.getLong(1) != constraintId) {
                            constraintId = rs.getLong(1);
                            fk = new ForeignKeyDefinition(rs.getString(2), rs.getString(3));
                            foreignKeys.add(fk);
                        }
                        fk.getSlaveColumns().add(rs.getString(4));
                        fk.getMasterColumns().add(rs.getString(5));
                    }
                }
            }
            return new TableDefinition(foreignKeys);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the definition of " + tableName + ": " + e.getMessage(), e);
        }
    }
}
