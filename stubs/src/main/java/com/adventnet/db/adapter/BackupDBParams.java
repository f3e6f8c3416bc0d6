/* Stand-in for the server framework's BackupDBParams: what a backup handler is asked to do. */
package com.adventnet.db.adapter;

import java.io.File;

public class BackupDBParams {

    public boolean incrementalBackupEnabled;

    public long backupStartTime;

    public BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType;

    public BackupRestoreConfigurations.BACKUP_TYPE backupType;

    public File backupFolder;

    public int backupLabelWaitDuration;

    public BackupRestoreConfigurations.BACKUP_MODE backupMode;

    public String zipFileName;

    public String archivePassword;
}
