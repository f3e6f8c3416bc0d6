/*
 * Stand-in for the server framework's Criteria: column, value and comparator, joined with and().
 * It renders as SQL (values as parameters, or as literals when no parameter list is given) and
 * matches rows in memory.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;

public class Criteria {

    private final Column column;

    private final Object value;

    private final int comparator;

    private final Criteria left;

    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(null, null, 0, this, criteria);
    }

    /** The table of the first column named. */
    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableName();
    }

    /** Adds the values to params, or writes them as literals when params is null. */
    public String toSQL(List<Object> params) {
        if (left != null) {
            return "(" + left.toSQL(params) + " AND " + right.toSQL(params) + ")";
        }
        boolean equal = comparator == QueryConstants.EQUAL;
        if (value == null) {
            return column + (equal ? " IS NULL" : " IS NOT NULL");
        }
        if (value instanceof DerivedColumn) {
            return column + (equal ? " IN (" : " NOT IN (") + ((DerivedColumn) value).getSubQuery().toSQL(params) + ")";
        }
        String operand;
        if (params != null) {
            params.add(value);
            operand = "?";
        } else {
            operand = value instanceof Number ? value.toString() : "'" + value.toString().replace("'", "''") + "'";
        }
        return column + (equal ? " = " : " <> ") + operand;
    }

    public boolean matches(Row row) {
        if (left != null) {
            return left.matches(row) && right.matches(row);
        }
        Object rowValue = row.get(column.getColumnName());
        boolean same = rowValue == null || value == null ? rowValue == value
            : rowValue.toString().equals(value.toString());
        return (comparator == QueryConstants.EQUAL) == same;
    }

    @Override
    public String toString() {
        return toSQL(null);
    }
}
