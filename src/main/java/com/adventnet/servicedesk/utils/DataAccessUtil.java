/*
 * Gives one lazily created shared instance that passes a select query, or a table name with
 * criteria, straight to the framework's static DataAccess.get and returns its DataObject;
 * GlobalConfigUtil reads GlobalConfig through it.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Reads through the framework's DataAccess.
 */
public class DataAccessUtil
{
    private static DataAccessUtil instance = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DataAccessUtil getInstance()
    {
        if (instance == null)
        {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject get(SelectQuery query) throws DataAccessException
    {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        return DataAccess.get(tableName, criteria);
    }
}
