/* Stand-in for the server framework's BackupDB: the two static flags a backup sets; SHOW_STATUS makes the backup handler print its progress. */
package com.adventnet.mfw;

public final class BackupDB {

    public static boolean BACKUP_DB_USING_SCRIPTS = false;

    public static boolean SHOW_STATUS = false;

    private BackupDB() {
    }
}
