package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File backups, and the cleanup of what an earlier backup left behind.
 */
public class BackupUtil
{
    private static Logger     logger      = Logger.getLogger(BackupUtil.class.getName());

    private static BackupUtil instance    = null;

    /**
     * The failure of the last file backup; the backup helpers report here instead of throwing.
     */
    public static String      errorMsg    = null;

    /**
     * The entries of conf/backup_files.conf; read again when null.
     */
    public Properties         backupFiles = null;

    private BackupUtil()
    {
    }

    public static synchronized BackupUtil getInstance()
    {
        if (instance == null)
        {
            instance = new BackupUtil();
        }
        return instance;
    }

    /**
     * Empties the server home's tmp folder.
     */
    public void cleanupTempFiles() throws Exception
    {
        File[] files = new File(SDDataManager.getInstance().getRootDir(), "tmp").listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                logger.log(Level.INFO, "Removing the temporary file {0}", file.getName());
                FileUtils.deleteDir(file.getPath());
            }
        }
    }

    /**
     * Archives the files of conf/backup_files.conf into folder/archiveName, protected with
     * BackUp's backupFilePassword when isEncrypted is set. During a database migration the
     * custom trust-store files that are not excluded go in too.
     */
    public void doFileBackup(String folder, String archiveName, boolean isEncrypted)
    {
        errorMsg = null;
        try
        {
            if (backupFiles == null)
            {
                backupFiles = BackUp.getInstance().loadBackupConfFile();
            }
            Properties files = new Properties();
            if (backupFiles != null)
            {
                files.putAll(backupFiles);
            }
            if (MigrationRestoreUtil.isdbMigration)
            {
                Set<String> trustStoreFiles = new HashSet<>();
                MigrationRestoreUtil.removeCustomTrustStoreFilesForTestSetup(trustStoreFiles);
                Path home = new File(SDDataManager.getInstance().getRootDir()).getCanonicalFile().toPath();
                for (String path : trustStoreFiles)
                {
                    files.setProperty(home.relativize(Paths.get(path)).toString(), "ON_EXCEPTION_FAIL"); // No i18n
                }
            }
            FileUtils.zipFiles(new File(folder, archiveName), isEncrypted ? BackUp.getInstance().backupFilePassword : null, files,
                Collections.emptyList());
        }
        catch (Exception e)
        {
            errorMsg = "File backup failed: " + e.getMessage();
            logger.log(Level.SEVERE, errorMsg, e);
        }
    }
}
