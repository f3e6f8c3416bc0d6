/*
 * Stand-in for the task engine's database backup task: runs the backup handler into
 * backup.directory with the configured content type, an archive named from backupname.suffix, and
 * the password of the provider class that the backup.password.provider setting names.
 */
package com.adventnet.taskengine.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.util.Locale;
import java.util.Properties;

public class DbBackupTask {

    private static Properties backupConfigurations = new Properties();

    public static void setBackupConfigurations(Properties props) throws BackupRestoreException {
        if (props.getProperty("backup.directory") == null || props.getProperty("backupname.suffix") == null) {
            throw new BackupRestoreException("backup.directory and backupname.suffix are required");
        }
        backupConfigurations = props;
    }

    public static Properties getBackupConfigurations() {
        return backupConfigurations;
    }

    public void executeTask(TaskContext context) throws Exception {
        BackupDBParams params = new BackupDBParams();
        params.backupStartTime = System.currentTimeMillis();
        params.backupFolder = new File(backupConfigurations.getProperty("backup.directory"));
        params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.valueOf(
            backupConfigurations.getProperty("backup.content.type", "dump").toUpperCase(Locale.ENGLISH));
        params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
        params.zipFileName = backupConfigurations.getProperty("backupname.suffix") + ".ezip";
        String provider = System.getProperty("backup.password.provider");
        if (provider != null) {
            Object instance = Class.forName(provider).getDeclaredConstructor().newInstance();
            params.archivePassword = (String) instance.getClass().getMethod("getPassword", BackupDBParams.class).invoke(instance, params);
        }
        BackupHandler handler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
        BackupResult result = handler.doBackup(params);
        handler.doCleanup(result.getFilesToBeCleaned());
        if (result.getBackupStatus() != BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) {
            throw new Exception("Scheduled backup failed");
        }
    }
}
