/*
 * Stand-in for the server framework's DataAccess: reads rows into a DataObject and writes changed
 * rows back, with SQL that takes its values as parameters. Rows of further tables are tied to the
 * criteria's table through the foreign keys in the metadata tables.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DataAccess {

    private DataAccess() {
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = query.toSQL(params);
        DataObject dataObject = new DataObject();
        read(dataObject, query.getTableName(), sql, params);
        return dataObject;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * The rows of the criteria's table, then, for each other listed table, the rows tied by a
     * foreign key (either way) to the rows already read.
     */
    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        String baseTable = criteria.getTableName();
        DataObject dataObject = get(baseTable, criteria);
        List<String> loaded = new ArrayList<>();
        loaded.add(baseTable);
        List<String> pending = new ArrayList<>();
        for (Object tableName : tableNames) {
            if (!baseTable.equalsIgnoreCase((String) tableName)) {
                pending.add((String) tableName);
            }
        }
        boolean progress = true;
        while (progress) {
            progress = false;
            for (String table : new ArrayList<>(pending)) {
                if (readTiedRows(dataObject, table, loaded)) {
                    pending.remove(table);
                    loaded.add(table);
                    progress = true;
                }
            }
        }
        return dataObject;
    }

    private static boolean readTiedRows(DataObject dataObject, String table, List<String> loaded) throws DataAccessException {
        for (String other : loaded) {
            for (ForeignKeyDefinition fk : foreignKeys(table)) {
                if (fk.getMasterTableName().equalsIgnoreCase(other)) {
                    readTiedRows(dataObject, table, fk.getSlaveColumns(), other, fk.getMasterColumns());
                    return true;
                }
            }
            for (ForeignKeyDefinition fk : foreignKeys(other)) {
                if (fk.getMasterTableName().equalsIgnoreCase(table)) {
                    readTiedRows(dataObject, table, fk.getMasterColumns(), other, fk.getSlaveColumns());
                    return true;
                }
            }
        }
        return false;
    }

    private static List<ForeignKeyDefinition> foreignKeys(String table) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        return td == null ? new ArrayList<>() : td.getForeignKeyList();
    }

    private static void readTiedRows(DataObject dataObject, String table, List<String> columns, String other, List<String> otherColumns) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (Row row : dataObject.getRows(other)) {
            where.append(where.length() > 0 ? " OR (" : "(");
            for (int i = 0; i < columns.size(); i++) {
                where.append(i > 0 ? " AND " : "").append(columns.get(i)).append(" = ?");
                params.add(row.get(otherColumns.get(i)));
            }
            where.append(")");
        }
        if (where.length() > 0) {
            read(dataObject, table, "SELECT * FROM " + table + " WHERE " + where, params);
        }
    }

    private static void read(DataObject dataObject, String tableName, String sql, List<Object> params) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
            PreparedStatement stmt = prepare(conn, sql, params);
            ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Row row = new Row(tableName);
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.load(meta.getColumnLabel(i), rs.getObject(i));
                }
                dataObject.addRow(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read " + tableName + ": " + e.getMessage(), e);
        }
    }

    /** Writes the changed columns of every row given to updateRow, found by the values it was read with. */
    public static void update(DataObject dataObject) throws DataAccessException {
        for (Row row : dataObject.getUpdatedRows()) {
            List<Object> params = new ArrayList<>();
            StringBuilder set = new StringBuilder();
            for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                if (!Objects.equals(entry.getValue(), row.getOriginalValues().get(entry.getKey()))) {
                    set.append(set.length() > 0 ? ", " : "").append(entry.getKey()).append(" = ?");
                    params.add(entry.getValue());
                }
            }
            if (set.length() == 0) {
                continue;
            }
            StringBuilder where = new StringBuilder();
            for (Map.Entry<String, Object> entry : row.getOriginalValues().entrySet()) {
                where.append(where.length() > 0 ? " AND " : "").append(entry.getKey());
                if (entry.getValue() == null) {
                    where.append(" IS NULL");
                } else {
                    where.append(" = ?");
                    params.add(entry.getValue());
                }
            }
            String sql = "UPDATE " + row.getTableName() + " SET " + set + " WHERE " + where;
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement stmt = prepare(conn, sql, params)) {
                stmt.executeUpdate();
                row.getOriginalValues().putAll(row.getValues());
            } catch (SQLException e) {
                throw new DataAccessException("Cannot update " + row.getTableName() + ": " + e.getMessage(), e);
            }
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            stmt.setObject(i + 1, params.get(i));
        }
        return stmt;
    }
}
