/* Stand-in for the server framework's BackupHandler. */
package com.adventnet.db.adapter;

import java.util.List;
import java.util.Properties;

public interface BackupHandler {

    boolean isValid(Properties backupProps);

    BackupResult doBackup(BackupDBParams params) throws BackupRestoreException;

    void doCleanup(List<String> filesToBeCleaned);
}
