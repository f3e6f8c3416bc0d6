package com.calvodex.servicedesk.tools;

/**
 * Flags that the database-migration tool sets before it calls MigrationPrePostHandler.
 */
public class CreateDestDbGUI
{
    public static boolean isProduction      = false;

    public static boolean isServerMigration = false;
}
