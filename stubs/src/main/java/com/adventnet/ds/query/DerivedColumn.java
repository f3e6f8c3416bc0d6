/* Stand-in for the server framework's DerivedColumn: a sub-query used as a criteria value (IN (SELECT ...)). */
package com.adventnet.ds.query;

public class DerivedColumn {

    private final SelectQuery subQuery;

    /** The sub-query selects the column itself, so the name is not kept. */
    public DerivedColumn(String columnName, SelectQuery subQuery) {
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
