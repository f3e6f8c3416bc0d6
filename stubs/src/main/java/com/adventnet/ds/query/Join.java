/* Stand-in for the server framework's Join: joins two tables on one or more column pairs. */
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;

    private final String tableName;

    private final String referencedTableName;

    private final String[] columns;

    private final String[] referencedColumns;

    private final int joinType;

    public Join(String tableName, String referencedTableName, String[] columns, String[] referencedColumns, int joinType) {
        this.tableName = tableName;
        this.referencedTableName = referencedTableName;
        this.columns = columns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sb.append(referencedTableName).append(" ON ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(tableName).append('.').append(columns[i]).append('=')
                .append(referencedTableName).append('.').append(referencedColumns[i]);
        }
        return sb.toString();
    }
}
