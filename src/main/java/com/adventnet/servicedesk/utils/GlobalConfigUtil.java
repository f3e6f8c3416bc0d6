package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

/**
 * Reads settings from the GlobalConfig table.
 */
public class GlobalConfigUtil
{
    private static GlobalConfigUtil instance = null;

    public static synchronized GlobalConfigUtil getInstance()
    {
        if (instance == null)
        {
            instance = new GlobalConfigUtil();
        }
        return instance;
    }

    /**
     * The PARAMVALUE of the parameter in the category, or null when there is no such row.
     */
    public String getGlobalConfigValue(String parameter, String category) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL); // No i18n
        c = c.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)); // No i18n
        DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", c); // No i18n
        return dob.size("GlobalConfig") == -1 ? null : (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE"); // No i18n
    }
}
