/*
 * Stand-in for the server framework's PostgreSQL backup handler: pg_dump (plain SQL for a dump,
 * custom format for a binary backup) into the backup folder, then one archive there with the dump
 * and the files of conf/backup_files.conf, protected with the archive password.
 */
package com.adventnet.db.adapter;

import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class PostgresBackupHandler implements BackupHandler {

    private final Properties dbProps;

    public PostgresBackupHandler(Properties dbProps) {
        this.dbProps = dbProps;
    }

    public boolean isValid(Properties backupProps) {
        String contentType = backupProps.getProperty("backup.content.type");
        return "dump".equals(contentType) || "binary".equals(contentType);
    }

    public BackupResult doBackup(BackupDBParams params) throws BackupRestoreException {
        BackupResult result = new BackupResult(params.backupStartTime);
        boolean binary = params.backupContentType == BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
        String url = dbProps.getProperty("url");
        String dbName = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
        File dump = new File(params.backupFolder, dbName + (binary ? ".dump" : ".sql"));
        params.backupFolder.mkdirs();
        result.getFilesToBeCleaned().add(dump.getPath());
        try {
            status("Dumping database " + dbName);
            ProcessBuilder pb = new ProcessBuilder("pg_dump", "-U", dbProps.getProperty("username"), "-F", binary ? "c" : "p",
                "-f", dump.getPath(), "-d", url.substring("jdbc:".length()));
            pb.environment().put("PGPASSWORD", dbProps.getProperty("password", ""));
            pb.redirectErrorStream(true);
            Process process = pb.start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new BackupRestoreException("pg_dump failed: " + output.trim());
            }
            status("Archiving into " + params.zipFileName);
            File confFile = new File(System.getProperty("server.home"), "conf" + File.separator + "backup_files.conf");
            FileUtils.zipFiles(new File(params.backupFolder, params.zipFileName), params.archivePassword,
                confFile.exists() ? FileUtils.readPropertyFile(confFile) : new Properties(), Collections.singletonList(dump));
        } catch (BackupRestoreException e) {
            throw e;
        } catch (Exception e) {
            throw new BackupRestoreException("Backup of " + dbName + " failed: " + e.getMessage(), e);
        }
        result.setBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED);
        return result;
    }

    public void doCleanup(List<String> filesToBeCleaned) {
        for (String file : filesToBeCleaned) {
            new File(file).delete();
        }
    }

    private static void status(String message) {
        if (BackupDB.SHOW_STATUS) {
            ConsoleOut.println(message);
        }
    }
}
