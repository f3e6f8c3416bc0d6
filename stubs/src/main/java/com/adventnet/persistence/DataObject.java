/* Stand-in for the server framework's DataObject: the rows of one or more tables, read by DataAccess. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();

    private final List<Row> updatedRows = new ArrayList<>();

    void addRow(Row row) {
        rows.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    List<Row> getRows(String tableName) {
        return rows.getOrDefault(key(tableName), new ArrayList<>());
    }

    List<Row> getUpdatedRows() {
        return updatedRows;
    }

    /** The number of rows of the table, or -1 when it has none. */
    public int size(String tableName) {
        int size = getRows(tableName).size();
        return size == 0 ? -1 : size;
    }

    public boolean containsTable(String tableName) {
        return !getRows(tableName).isEmpty();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        List<Row> tableRows = getRows(tableName);
        if (tableRows.isEmpty()) {
            throw new DataAccessException("No rows of " + tableName);
        }
        return tableRows.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    /** The first row of the table that the criteria matches, or null. */
    public Row getRow(String tableName, Criteria criteria) {
        for (Row row : getRows(tableName)) {
            if (criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    public void updateRow(Row row) {
        if (!updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    private static String key(String tableName) {
        return tableName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
