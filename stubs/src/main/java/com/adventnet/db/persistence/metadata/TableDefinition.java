/* Stand-in for the server framework's TableDefinition: a table and the foreign keys it declares. */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class TableDefinition {

    private final List<ForeignKeyDefinition> foreignKeys;

    public TableDefinition(List<ForeignKeyDefinition> foreignKeys) {
        this.foreignKeys = foreignKeys;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }
}
