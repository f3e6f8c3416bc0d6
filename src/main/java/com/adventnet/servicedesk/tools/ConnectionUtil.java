/*
 * Rereads conf/database_params.conf under the server home on every call. It uses those settings to
 * classify the database by its JDBC url, open plain JDBC connections, derive the database name and
 * list the table names stored in TableDetails. getDBAdapter initializes the persistence layer from
 * the conf folder before it asks RelationalAPI for the adapter, while shutDownDB asks
 * RelationalAPI without initializing. The public stopDBServer flag gates that shutdown.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JDBC access to the database named in conf/database_params.conf, and the stop of the bundled
 * database server.
 */
public class ConnectionUtil
{
    private static Logger  logger       = Logger.getLogger(ConnectionUtil.class.getName());

    /**
     * shutDownDB stops the bundled database only when this is set.
     */
    public static boolean  stopDBServer = false;

    private static Properties getDBParams() throws Exception
    {
        // Nothing is cached, so an edit to the file takes effect at the next call.
        return FileUtils.readPropertyFile(new File(getConfDir(), "database_params.conf"));
    }

    private static String getConfDir()
    {
        // The trailing separator is part of the value that PersistenceInitializer.initializeDB
        // receives.
        return SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator;
    }

    /**
     * "postgres", "mssql" or "mysql", from the JDBC url.
     */
    public static String getActiveDBServer() throws Exception
    {
        String url = getDBParams().getProperty("url");
        // A missing url property makes startsWith throw a NullPointerException here.
        if (url.startsWith("jdbc:postgresql:"))
        {
            return "postgres";
        }
        // Any url that is neither PostgreSQL nor SQL Server is reported as mysql.
        return url.startsWith("jdbc:sqlserver:") ? "mssql" : "mysql";
    }

    public static Connection getConnection(String dbserver) throws Exception
    {
        Properties props = getDBParams();
        // The url, username and password all come from database_params.conf.
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
    }

    /**
     * The database's name: the url's last path segment, without its parameters.
     */
    public static String getDataBase() throws Exception
    {
        String url = getDBParams().getProperty("url");
        return url.substring(url.lastIndexOf('/') + 1).split("[?;]")[0];
    }

    public static String getDBName() throws Exception
    {
        return getDataBase();
    }

    public static List<String> getTbLstFrTDetails() throws Exception
    {
        List<String> tables = new ArrayList<>();
        // Try-with-resources closes the result set, the statement and the connection, in that
        // order, even when a read fails.
        try (Connection conn = getConnection(getActiveDBServer()); Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT TABLE_NAME FROM TableDetails ORDER BY TABLE_NAME"))
        {
            while (rs.next())
            {
                // The query sorts by TABLE_NAME, so the list is in alphabetical order.
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    public static DBAdapter getDBAdapter(String dbserver) throws Exception
    {
        // Runs before the lookup so that RelationalAPI has an adapter configured from this home's
        // conf folder to return.
        PersistenceInitializer.initializeDB(getConfDir());
        return RelationalAPI.getInstance().getDBAdapter();
    }

    /**
     * Runs the stop.command of database_params.conf when stopDBServer is set and the database is
     * the bundled one.
     */
    public static void shutDownDB() throws Exception
    {
        DBAdapter adapter = RelationalAPI.getInstance().getDBAdapter();
        // Both conditions must hold: a set flag does not stop a database that is not bundled, and
        // a bundled database keeps running unless the flag is set.
        if (!stopDBServer || !adapter.isBundledDB())
        {
            logger.log(Level.INFO, "The database server is not stopped: it is not the bundled one, or no stop was asked");
            return;
        }
        String command = adapter.getDBProps().getProperty("stop.command");
        logger.log(Level.INFO, "Stopping the database server: {0}", command);
        // The command is split on whitespace and started without a shell, so each token is one
        // argument; inheritIO sends its output to this process's console.
        Process process = new ProcessBuilder(command.trim().split("\\s+")).inheritIO().start();
        // Blocks until the command ends, and a nonzero exit status becomes an exception.
        int exitCode = process.waitFor();
        if (exitCode != 0)
        {
            throw new Exception("The database stop command exited with " + exitCode);
        }
    }
}
