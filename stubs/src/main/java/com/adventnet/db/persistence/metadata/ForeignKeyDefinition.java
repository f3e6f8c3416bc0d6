/* Stand-in for the server framework's ForeignKeyDefinition: child (slave) table and columns, parent (master) table and columns. */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition {

    private final String slaveTableName;

    private final String masterTableName;

    private final List<String> slaveColumns = new ArrayList<>();

    private final List<String> masterColumns = new ArrayList<>();

    public ForeignKeyDefinition(String slaveTableName, String masterTableName) {
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public List<String> getSlaveColumns() {
        return slaveColumns;
    }

    public List<String> getMasterColumns() {
        return masterColumns;
    }
}
