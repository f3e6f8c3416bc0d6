/* Stand-in for the server framework's TableDefinition: a table and the foreign keys it declares. */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {

    private final String tableName;

    private final List<ForeignKeyDefinition> foreignKeys;

    public TableDefinition(String tableName, List<ForeignKeyDefinition> foreignKeys) {
        this.tableName = tableName;
        this.foreignKeys = foreignKeys;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }
}
