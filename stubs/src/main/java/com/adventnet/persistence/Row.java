/* Stand-in for the server framework's Row: one table row; column names are case-insensitive. */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {

    private final String tableName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final Map<String, Object> originalValues = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        return values.get(columnName.toLowerCase(Locale.ENGLISH));
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toLowerCase(Locale.ENGLISH), value);
    }

    /** The values as read, which DataAccess.update uses to find the row again. */
    Map<String, Object> getOriginalValues() {
        return originalValues;
    }

    Map<String, Object> getValues() {
        return values;
    }

    void load(String columnName, Object value) {
        set(columnName, value);
        originalValues.put(columnName.toLowerCase(Locale.ENGLISH), value);
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
