/* Stand-in for the server framework's query Column: table.column, "*" for all, or its count. */
package com.adventnet.ds.query;

public class Column {

    private final String tableName;

    private final String columnName;

    private final boolean count;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, false);
    }

    private Column(String tableName, String columnName, boolean count) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.count = count;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column count() {
        return new Column(tableName, columnName, true);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    @Override
    public String toString() {
        String name = tableName + "." + columnName;
        return count ? "COUNT(" + name + ")" : name;
    }
}
