/* Stand-in for the server framework's SelectQueryImpl: one table, its joins, columns and criteria. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;

    private final List<Column> columns = new ArrayList<>();

    private final List<Join> joins = new ArrayList<>();

    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return table.getTableName();
    }

    public String toSQL(List<Object> params) {
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(columns.get(i));
        }
        sb.append(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sb.append(join);
        }
        if (criteria != null) {
            sb.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sb.toString();
    }
}
