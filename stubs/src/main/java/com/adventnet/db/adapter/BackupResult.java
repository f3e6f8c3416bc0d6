/* Stand-in for the server framework's BackupResult. */
package com.adventnet.db.adapter;

import java.util.ArrayList;
import java.util.List;

public class BackupResult {

    private final long startTime;

    private final List<String> filesToBeCleaned = new ArrayList<>();

    private BackupRestoreConfigurations.BACKUP_STATUS backupStatus = BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS;

    public BackupResult(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<String> getFilesToBeCleaned() {
        return filesToBeCleaned;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getBackupStatus() {
        return backupStatus;
    }

    public void setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS backupStatus) {
        this.backupStatus = backupStatus;
    }
}
