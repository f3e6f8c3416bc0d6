/* Stand-in for the server framework's DerivedColumn: a sub-query used as a criteria value (IN (SELECT ...)). */
package com.adventnet.ds.query;

public class DerivedColumn {

    private final String columnName;

    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery) {
        this.columnName = columnName;
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
