/* Stand-in for the server framework's SelectQuery. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    String getTableName();

    /** The SELECT statement; values go to params, or are written as literals when params is null. */
    String toSQL(List<Object> params);
}
