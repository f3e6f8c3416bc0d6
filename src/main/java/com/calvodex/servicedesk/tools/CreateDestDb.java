package com.calvodex.servicedesk.tools;

/**
 * Set by the database-migration tool when it runs without a window.
 */
public class CreateDestDb
{
    public static boolean isConsole = false;
}
