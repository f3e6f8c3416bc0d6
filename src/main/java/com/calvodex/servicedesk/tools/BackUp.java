/*
 * Takes an offline backup of the application database together with a configured set of files. It
 * can be started from the command line through main, from a scheduled task through
 * scheduledBackup, or during an upgrade through backupDuringUpgrade. Before a command-line backup,
 * main refuses to run while the server answers or while the ServerStatus table shows any status
 * other than 3; it also compares build numbers, and on postgres it checks foreign key consistency
 * and deletes known orphan rows. The backup paths write backup_files.conf from backUp_files.xml,
 * write backup_info.xml into a per-backup folder named after the archive, and then hand off to the
 * DB adapter's backup handler or to DbBackupTask. Static fields such as dbserver, backupFile and
 * isScheduledBackup carry state between calls, so the archive name and the file set depend on
 * which setters and flows ran earlier in the same JVM.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.zoho.framework.utils.FileCleanUpTracker;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.exception.PasswordException;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class that helps to take complete backup (database + files)
 */
public class  BackUp
{
    private static Logger                   logger                    = Logger.getLogger(BackUp.class.getName());
    
    /**
     * Built once per instance from the server.home system property and ends with a separator, so
     * callers can append a file or folder name directly. Later changes to server.home, such as the
     * one in removeKnownOrphanEntries, do not affect an instance that already exists.
     */
    private final String                    defaultBackupDirectory    = System.getProperty("server.home")
                                                                            + File.separator + "backup" + File.separator;

    /**
     * Read when the class loads. The constructor reads it again in standalone mode if it is still
     * null.
     */
    private static String                   serverPath                = SDDataManager.getInstance().getRootDir();

    /**
     * Shared archive name ending in _part_1.ezip. getBackupFileName only applies its type rules
     * while this is null, so after main, scheduledBackup or backupDuringUpgrade sets it, each
     * later name is a _fullbackup_ name until setBackupConfiguration clears it again.
     */
    private static String                   backupFile                = null;

    /**
     * Set by setBackupConfiguration and scheduledBackup, and cleared by main and
     * backupDuringUpgrade. configureCommonFilePathForConf reads it to choose between the scheduled
     * and the manual tag sets in backUp_files.xml.
     */
    public static boolean                   isScheduledBackup         = false;

    private boolean                         isFullBackup              = false;

    /**
     * Set by trimmedBackUp and never cleared in this class. It picks the trimmed file set only
     * when neither the migration flag nor isScheduledBackup is true.
     */
    private boolean                         isTrimmedBackup           = false;

    /**
     * Target folder of a scheduled backup, taken from the BACKUPDIR entry. scheduledBackup then
     * extends it with the archive name, and setScheduledBackupProperties and the failure branch
     * read that longer value.
     */
    public String                           schedule_backdir          = null;

    /**
     * Holds "true", "false" or null. It is null when setBackupConfiguration did not run with
     * enough entries or after setDefault. When both this and attachment are null, scheduledBackup
     * takes the default-folder path.
     */
    private String                          database                  = null;

    /**
     * Same value rules as database. The value "false" makes a scheduled backup use the trimmed
     * file set.
     */
    private String                          attachment                = null;

    /**
     * Filled by getPassword and by the scheduled, upgrade and migration flows. It is the value
     * handed on as the archive password.
     */
    public String                           backupFilePassword        = null;

    /**
     * Turned false only when main's final backup step throws.
     */
    public static boolean                   dbhealthstatus            = true;

    /**
     * Server type string from ConnectionUtil.getActiveDBServer. It is compared with "mssql" and
     * "postgres" and embedded in archive names, and several methods refresh it before use.
     */
    private static String                   dbserver                  = null;

    /**
     * True only after backupDuringUpgrade. It gives the _fullbackup_upgrade_ name and keeps
     * BackupDB.SHOW_STATUS from being turned on.
     */
    private boolean                         update                    = false;

    /**
     * Entries of the form "path=option" gathered by fetchTagValues. configureCommonFilePathForConf
     * replaces the list on each call and writes it out as properties.
     */
    private List<String>                    fileList                  = new ArrayList<>();

    private static BackUp                   backup                    = null;

    // 3 means the server is down
    public int                              serverstatus              = 3;

    /**
     * True when the sdp.backup.type system property is present. It gates the console notice in
     * main.
     */
    private static boolean                  isFromPrompt;

    private static final String             UEM_PRODUCT               = "UEM Product";

    /**
     * Lazily creates the single shared instance. The method is synchronized so that two first
     * calls cannot build two instances. main depends on this having run before it reads the static
     * backup field directly.
     */
    public static  synchronized BackUp getInstance()
    {
        if (backup == null)
        {
            backup = new BackUp();
        }
        return backup;
    }

    /**
     * If serverPath came back null when the class loaded, this switches SDDataManager to
     * standalone mode and reads the root folder again.
     */
    public BackUp()
    {
        if (serverPath == null)
        {
            SDDataManager.setStandAlone(true);
            serverPath = SDDataManager.getInstance().getRootDir();
        }
    }

    /**
     * Command-line entry point. Every check that fails ends the JVM with status 1, and a completed
     * backup ends it with status 0. Arguments come in flag/value pairs, and only -D is read, as
     * the parent backup folder.
     */
    public static void main(String[] args)
    {
        // System properties and jars are loaded before anything else, because later steps read
        // server.home and use classes from those jars. A failure to load the jars is only logged.
        Starter.loadSystemProperties();
        try {
            Starter.LoadJars();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while loading the jars", e);
        }
        try 
        {
            // If logging cannot be set up, the process stops before any database work.
            LoggerUtil.initLog("BackUp_",10000 * 1000, true);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while initializing the logger", e);
            System.exit(1);
        }
        // An empty -D leaves the default backup folder in place.
        String backupDir = getInstance().defaultBackupDirectory;
        // The content type is 1-based: backupDatabase subtracts one to index
        // BACKUP_CONTENT_TYPE.values(), so 2 selects values()[1] and 1 selects values()[0].
        int backupContentType = 2; // BACKUP_CONTENT_TYPE.DUMP
        try {
            // dbserver must be set here because it is compared right after this, and before
            // checkServerStatus refreshes it.
            dbserver = ConnectionUtil.getActiveDBServer();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to fetch dbserver", e);
            System.exit(1);
        }

        String backupType = System.getProperty("sdp.backup.type");
        // Only presence matters here. The value is checked for --trim later, when the backup type
        // is chosen.
        if (System.getProperty("sdp.backup.type") != null) 
        {
            isFromPrompt = true;
        }

        // A listening server ends the run before the DB is even initialised.
        if (HandShakeUtil.isServerListening()) 
        {
            logger.log(Level.SEVERE,
                "Server seems to be running. Please shutdown server and try invoking the script.");
            ConsoleOut
                .println("Server seems to be running. Please shutdown server and try invoking the script.");
            System.exit(1);
        }

        String confFileDir = serverPath + "/conf/";
        if (dbserver.equals("mssql"))
        {
            backupContentType = 1; // BACKUP_CONTENT_TYPE.BINARY
        }
        try
        {
            // Persistence must be initialised before the GlobalConfig, ServerStatus and password
            // lookups below, which go through the persistence layer.
            PersistenceInitializer.initializeDB(confFileDir);
            PersistenceInitializer.initializeMickey(true);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot initialize DB.");
            ConsoleOut.println("SEVERE : Cannot initialize DB.");
            logger.log(Level.SEVERE, e.getMessage(), e);
            System.exit(1);
        }
        try {
            // Both build numbers must parse as integers and be equal. For example, if
            // SDDataManager reports 14300 and GlobalConfig holds 14200, the banner is printed and
            // the process exits 1. A missing or non-numeric value throws NumberFormatException,
            // which the catch below only logs, so the backup goes on.
            int buildInfoBuildNumber = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
            int dbBuildNumber = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(
                "NEW_BUILD_NO", "BuildNumber"));
            if (buildInfoBuildNumber != dbBuildNumber) {
                logger.log(
                    Level.SEVERE,
                    "Incompatible backupinfo Build number : {0} : when compared with Database Build Number : {1} : ",
                    new Object[] { buildInfoBuildNumber, dbBuildNumber });
                ConsoleOut
                    .println("**************************************************************************************");
                ConsoleOut
                    .println("SEVERE : Build Number mismatch found in DB and backupinfo.xml...please contact support");
                ConsoleOut
                    .println("**************************************************************************************");
                System.exit(1);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Validating the BuildNumber", e);
        }
        try {
            // checkServerStatus passes only for status 3 or an empty table, and it stores the
            // status it read in serverstatus. When its query fails, it returns false and leaves
            // serverstatus at its earlier value, so the last branch's "server is running" message
            // is shown.
            if (!getInstance().checkServerStatus()) {
                // Status 6 and statuses 2 or 7 only choose a different console message. Every
                // non-passing status still ends with exit 1 below.
                if (getInstance().serverstatus == 6) { // No i18n
                    logger
                        .log(Level.SEVERE,
                            "SEVERE : ServerStatus indicates server is migration failed setup...please contact support."); // No i18n
                    ConsoleOut
                        .println("*****************************************************************************************"); // No i18n
                    ConsoleOut
                        .println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support"); // No i18n
                    ConsoleOut
                        .println("*****************************************************************************************"); // No i18n
                } else if (getInstance().serverstatus == 2
                    || getInstance().serverstatus == 7) {
                    logger
                        .log(Level.SEVERE,
                            "SEVERE : Please start and stop the application service once before proceeding backup."); // No i18n
                    ConsoleOut
                        .println("*************************************************************************************"); // No i18n
                    ConsoleOut
                        .println("SEVERE : Please start and stop the application service once before proceeding backup."); // No i18n
                    ConsoleOut
                        .println("*************************************************************************************"); // No i18n
                } else {
                    logger.log(Level.SEVERE,
                        "SEVERE : ServerStatus indicates server is not down...please stop the server."); // No i18n
                    ConsoleOut
                        .println("***************************************************************************"); // No i18n
                    ConsoleOut
                        .println("SEVERE : ServerStatus indicates server is running....please stop the server"); // No i18n
                    ConsoleOut
                        .println("***************************************************************************"); // No i18n
                }
                System.exit(1);
            }
        } catch (Exception e) {
            ConsoleOut.println("SEVERE : Cannot obtain serverstatus from DB.");
            logger.log(Level.SEVERE, "Cannot obtain serverstatus from DB.", e);
            System.exit(1);
        }

        /*
         * For Postgres, abort if the DB is marked corrupted, then check data consistency.
         */
        if (dbserver.equals("postgres")) { // No i18n
            try {
                // A GlobalConfig IS_DB_CORRUPTED value of exactly "true" stops the backup. If the
                // lookup fails, checkIsDbCorrupted returns false and the backup continues.
                boolean isCorrupted = getInstance().checkIsDbCorrupted();
                if (isCorrupted) {
                    logger.log(Level.SEVERE, "Backup failed as DB is corrupted");
                    ConsoleOut.println("SEVERE : Backup failed as DB is corrupted");
                    System.exit(1);
                }
                // This call may itself exit with status 1 when orphan foreign key rows are found.
                // It also deletes known orphan rows before the backup is taken. Any exception it
                // throws lands in the catch below.
                getInstance().calculateDataConsistency();
            } catch (Exception e) {
                ConsoleOut.println("SEVERE : Error while Calculating DB Consistency.");
                logger.log(Level.SEVERE, "Error while Calculating DB Consistency.", e);
                System.exit(1);
            }
        }
        // The DB query runs only when the property was given, because && stops at the first false
        // operand. Every other case falls to the else branch and logs the not-configured line,
        // even if the query never ran.
        if (!isScheduledBackup && isFromPrompt && isUEMProductConfiguredAtDB()) {
           String productName = SDDataManager.getInstance().getProductName();
           String message =  null;
            // The product name is lower-cased before the contains test, so the match ignores case.
            // A null name takes the else message.
            if (productName != null && productName.toLowerCase().contains("assetexplorer")) {
                message = "Data backup of AssetExplorer application alone will be taken here.Data backup or restore for " + UEM_PRODUCT + " has to be performed separately.\n\nPlease refer product help documentation for more details.";
            } else {
                message = "Data backup of Servicedeskplus application alone will be taken here.Data backup or restore for " + UEM_PRODUCT + " has to be performed separately.\n\nPlease refer product help documentation for more details.";
            }
            try{
                ConsoleOut.println("\n\n"+message);
            }
            catch(Exception e){
                logger.log(Level.SEVERE, "Exception while writing the message to ConsoleOut",e);
            }
        } else {
            logger.log(Level.INFO, "\n\nDC is not configured");
        }
        // Forces the manual tag sets in configureCommonFilePathForConf for this run.
        isScheduledBackup = false;
        String backupFilePassword = null;
        try {
            // getPassword falls back to the stored default when no password is set. It already
            // printed and logged the cause of a PasswordException, so the process only exits here.
            backupFilePassword = backup.getPassword();
        } catch (PasswordException e) {
            System.exit(1);
        }
        // Remote servers skip the default-password check below.
        boolean isRemoteServer = getInstance().checkIsRemoteServer();
        if (!isRemoteServer) {
            // A local server needs a password that is non-empty and differs from the stored
            // default. For example, if no password was ever set, getPassword returns the default,
            // which equals getDefaultBackupPassword, so the process exits.
            if ("".equals(backupFilePassword) || backupFilePassword == null
                || backupFilePassword.equals(getInstance().getDefaultBackupPassword())) {
                ConsoleOut.println("Kindly change the default backup password to proceed backup");
                logger.log(Level.SEVERE, "Kindly change the default backup password to proceed backup");
                System.exit(1);
            }
        }
        Properties argprop = new Properties();
        // Flags are upper-cased, so "-d" and "-D" are the same. An odd number of arguments makes
        // args[i + 1] throw. A missing -D, like an empty one, leaves the default backup folder.
        for (int i = 0; i < args.length; i = i + 2)
        {
            argprop.setProperty(args[i].toUpperCase(Locale.ENGLISH), args[i + 1]);
        }
        if (!argprop.getProperty("-D", "").equals(""))
        {
            backupDir = argprop.getProperty("-D");
            // The folder is checked and created before the separator is appended. A refused folder
            // ends the run with status 1.
            boolean isCorrectPath = getInstance().checkAndCreateBackupDir(backupDir);
            if (isCorrectPath == false) {
                ConsoleOut.println("Invalid Backup Path");
                logger.log(Level.SEVERE, "Invalid Backup Path");
                System.exit(1);
            }
            // Ensures that appending backupFile forms a path inside the folder rather than a
            // sibling name.
            if (!backupDir.endsWith(File.separator)) {
                backupDir = backupDir + File.separator;
            }
        }
        // backupFile is still null in main, and attachment and database are null, so the name is
        // _database_ when --trim was given and _fullbackup_ otherwise. For example, postgres with
        // build 14300 gives backup_postgres_14300_fullbackup_ followed by the MM_dd_yyyy_HH_mm
        // stamp and _part_1.ezip.
        backupFile = getInstance().getBackupFileName(SDDataManager.getInstance().getBuildNumber());

        // Registers the per-backup folder, which is the archive name without its _part_1.ezip
        // suffix, in FileCleanUpTracker's startup cleanup list. It is removed from that list only
        // after a backup completes, so only a run that does not finish leaves it registered.
        FileCleanUpTracker.getInstance().addToCleanupOnStartup(new File(backupDir + backupFile.replace("_part_1.ezip", "")).toPath());
        try {
            ConsoleOut.println("ServerHome ::: " + System.getProperty("server.home"));

            // --trim may appear anywhere in the property value. Both branches exit 0 once the
            // folder has been removed from the cleanup list.
            if (backupType != null && backupType.indexOf("--trim") >= 0) {
                getInstance().trimmedBackUp(backupDir, backupFile, backupContentType, backupFilePassword);
                FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(new File(backupDir + backupFile.replace("_part_1.ezip", "")).toPath());
                System.exit(0);
            }
            else {
                getInstance().fullBackUp(backupDir, backupFile, backupContentType, backupFilePassword);
                FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(new File(backupDir + backupFile.replace("_part_1.ezip", "")).toPath());
                System.exit(0);
            }
        } catch (Exception e) {

            // Any exception from the chosen backup marks the health flag false and exits 1. The
            // folder stays registered for startup cleanup.
            dbhealthstatus = false;
            logger.log(Level.SEVERE, "Problem while BackingUp DB.", e);
            System.exit(1);
        }
    }

    private void trimmedBackUp(String backupDir, String backupFile, int backupContentType, String password) throws Exception {
        // The flag must be set before configureCommonFilePathForConf, which reads it to pick the
        // trimmed tag sets.
        isTrimmedBackup = true;
        ConsoleOut
            .println("\n---------------------------------------------------------------");
        ConsoleOut.println("     Going to take Trimmed backup without file attachments     ");
        ConsoleOut
            .println("---------------------------------------------------------------\n");
        // backup_files.conf is rewritten before the DB backup starts, so the file list matches
        // this run's type.
        configureCommonFilePathForConf();
        backupDB(backupDir, backupFile, backupContentType, password);
        ConsoleOut.println("Trimmed Backup Completed Successfully");
    }

    private void fullBackUp(String backupDir, String backupFile, int backupContentType, String password) throws Exception {
        isFullBackup = true;
        ConsoleOut
            .println("\n-------------------------------------------------------------");
        ConsoleOut.println("       Going to take full backup with file attachments       ");
        ConsoleOut
            .println("-------------------------------------------------------------\n");
        // With no scheduled, trimmed or migration flag set, configureCommonFilePathForConf picks
        // the full tag sets.
        configureCommonFilePathForConf();
        backupDB(backupDir, backupFile, backupContentType, password);
        ConsoleOut.println("Full Backup Completed Successfully");
    }

    /**
     * Returns true when the folder is acceptable and creates it if it is missing. A null folder
     * returns true without any check. Any exception is logged and returns false.
     */
    public boolean checkAndCreateBackupDir(String backupDir) {
        // Example with a root folder of /opt/app: -D /opt/app/backup/x passes, -D /data/bk passes
        // because it is outside the root, and -D /opt/app/conf is refused.
        try 
        {
            if (backupDir == null) {
                return true;
            }
            // Canonical paths resolve ".." and links before the string tests. The appended
            // separator lets a path equal to root/backup itself match the root + backup +
            // separator test.
            String backupPath = (new File(backupDir)).getCanonicalPath() + File.separator;
            String rootDir = (new File(SDDataManager.getInstance().getRootDir())).getCanonicalPath();
            // Allowed: outside the server home, or inside one of its backup folders
            if (!backupPath.contains(rootDir) || backupPath.contains(rootDir + File.separator + "backup"
                + File.separator)
                || backupPath.contains(rootDir + File.separator + "backup" + File.separator
                    + "MandatoryBackup" + File.separator) || backupPath.contains(rootDir + File.separator
                + "trimmedbackup" + File.separator)) {
                // Missing folders are created together with any missing parents.
                File file = new File(backupDir);
                if (!file.exists()) {
                    file.mkdirs();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Creating the Backup Directory", e);
            return false;
        }
    }

    private void backupDB(String backupDir, String backupFile, int backupContentType, String password) throws Exception {
        // Turns the parent folder into the per-backup folder. For example, /data/bk/ plus
        // backup_postgres_14300_database_<stamp>_part_1.ezip gives
        // /data/bk/backup_postgres_14300_database_<stamp>, and the archive is later written inside
        // it.
        backupDir = backupDir + backupFile;
        backupDir = backupDir.replace("_part_1.ezip", "");
        // The result is not checked here; main already validated the parent folder.
        checkAndCreateBackupDir(backupDir);
        logger.log(Level.INFO, "BackingUp DB Started");
        // backup_info.xml is written into the folder before the archive is made, so it sits beside
        // the archive.
        createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(), backupDir);
        backupDatabase(backupDir, backupFile, backupContentType, password);
        logger.log(Level.INFO, "BackingUp DB Completed");
    }

    /**
     * Runs an offline full backup through the DB adapter's BackupHandler and returns its result
     * only when the status is BACKUP_SUCCESSFULLY_COMPLETED. Any failure prints the failed status,
     * moves the folder to partialBackup, and rethrows the original exception.
     */
    private BackupResult backupDatabase(String backupDir, String backupFile, int backupContentType, String archivePassword) throws Exception 
    {
        try {
            BackupResult backupResult = null;
            // An archive that already exists is never overwritten. Names have minute precision, so
            // a second run of the same type in the same minute ends here, and as with any failure
            // its folder is then moved to partialBackup.
            if (new File(backupDir + File.separator + backupFile).exists()) {
                throw new IllegalArgumentException("Backup File [" + backupFile + "] already exists at [" + backupDir + "]");
            }
            // These are static switches on BackupDB. The finally block turns both off again, so
            // later callers in the same JVM see them off even after a failure.
            BackupDB.BACKUP_DB_USING_SCRIPTS = true;
            if (!update) {
                BackupDB.SHOW_STATUS = true;
            }
            backupDir = backupDir.replace("_part_1.ezip", "");
            ConsoleOut.println("");
            ConsoleOut.println("Backup Directory : " + backupDir);
            ConsoleOut.println("Backup File Name : " + backupFile);
            BackupDBParams params = new BackupDBParams();

            params.incrementalBackupEnabled = false;
            params.backupStartTime = System.currentTimeMillis();
            // For example, 2 gives values()[1]. A value below 1 or above the enum's size throws
            // ArrayIndexOutOfBoundsException, which ends in the failure path.
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.values()[(backupContentType - 1)];
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
            params.backupFolder = new File(backupDir);
            params.backupLabelWaitDuration = 20;
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP;
            params.zipFileName = backupFile;
            params.archivePassword = archivePassword;
            BackupHandler backupHandler = RelationalAPI.getInstance().getDBAdapter()
                .getBackupHandler();
            logger.log(Level.FINE, "backupParams :: {0}", params);
            Properties backupProps = new Properties();
            // isValid receives the content type as the enum constant's name in lower case.
            backupProps.setProperty("backup.content.type", params.backupContentType.name().toLowerCase());
            if (backupHandler.isValid(backupProps)) {
                logger.log(Level.INFO, "Inside backup #######");
                backupResult = backupHandler.doBackup(params);
                // Cleanup runs before the status is checked, so the handler's listed files are
                // cleaned even when the status then counts as a failure.
                backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
            } else {
                throw new Exception("Backup failed");
            }
            if (backupResult.getBackupStatus() != BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) {
                throw new Exception("Backup failed");
            }
            // The end time is taken after cleanup, and the duration is that time minus the
            // handler's own start time, in milliseconds, not params.backupStartTime.
            long currentDateTime = System.currentTimeMillis();
            Date currentDate = new Date(currentDateTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ConsoleOut.println("Backup Start Time : " + new Timestamp(backupResult.getStartTime()));
            ConsoleOut.println("Backup End Time   : " + df.format(currentDate));
            ConsoleOut.println("Backup Duration   : " + (currentDateTime - backupResult.getStartTime()) + " ms");
            ConsoleOut.println("");

            logger.log(Level.INFO, "BackedUp Successfully");
            return backupResult;
        } catch (Exception e) {
            printBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue());
            logger.log(Level.SEVERE, "Exception while taking Backup", e);

            /*
             * On backup Failure , failed backup content should shift to partialBackup.
             */
            try {
                // An error while moving is only logged, so the exception that ends the method is
                // always the original backup failure.
                boolean moveStatus = failureHandler(backupDir);
                if (moveStatus) {
                    logger.log(Level.INFO, "Failed backup moved to PartialBackup folder.");
                } else {
                    logger.log(Level.INFO, "Failed to move failed backup to PartialBackup folder.");
                }

            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception occured while moving partial backups {0}", ex.getMessage());
            }
            throw e;
        } finally {
            BackupDB.SHOW_STATUS = false;
            BackupDB.BACKUP_DB_USING_SCRIPTS = false;
        }
    }

    /**
     * Returns null when conf/backup_files.conf does not exist, so callers must check for null.
     */
    public Properties loadBackupConfFile() throws Exception {
        String fileName = "backup_files.conf";
        File identifierFile = new File(serverPath + File.separator + "conf" + File.separator
            + fileName);
        Properties props = null;
        if (identifierFile.exists()) {
            props = FileUtils.readPropertyFile(identifierFile);
        } else {
            logger.log(Level.WARNING, "Identifier [{0}] file not exist for this database", fileName);
        }
        return props;
    }

    /**
     * Only the three known status values print a message. Any other value prints nothing.
     */
    private void printBackupStatus(int backUpStatus) {
        if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED
            .getValue()) {
            ConsoleOut.println("\nBackedUp Files Successfully.");
        } else if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED
            .getValue()) {
            ConsoleOut.println("\nProblem while taking backUp");
        } else if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS
            .getValue()) {
            ConsoleOut
                .println("\nAlready a backup / restore process is started, so please try again after some time.");
        }
    }

    /**
     * While backupFile is null, the first matching rule wins: --trim gives _database_, update
     * gives _fullbackup_upgrade_, attachment and database both true give _fullbackup_, attachment
     * alone gives _attachment_, database alone gives _database_, and anything else gives
     * _fullbackup_. For example, attachment "true" with database "false" gives an _attachment_
     * name.
     */
    private String getBackupFileName(String build_number) {
        String backupType = System.getProperty("sdp.backup.type");
        // Minute-precision stamp built from the current local time.
        String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date().getTime());
        if (backupFile == null) {
            if ((backupType != null) && (backupType.indexOf("--trim") >= 0)) {
                return "backup_" + dbserver + "_" + build_number + "_database_" + date
                    + "_part_1.ezip";
            }
            else if ((update)) {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_upgrade_" + date
                    + "_part_1.ezip";
            }
            else if (("true".equalsIgnoreCase(attachment)) && ("true".equalsIgnoreCase(database))) {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date
                    + "_part_1.ezip";
            }
            else if ("true".equalsIgnoreCase(attachment)) {
                return "backup_" + dbserver + "_" + build_number + "_attachment_" + date
                    + "_part_1.ezip";
            }
            else if ("true".equalsIgnoreCase(database)) {
                return "backup_" + dbserver + "_" + build_number + "_database_" + date
                    + "_part_1.ezip";
            }
            else {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date
                    + "_part_1.ezip";
            }
            }
        else {
            return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date
                + "_part_1.ezip";
        }
        }
    /**
     * Acts only when the map has more than four entries. It then reads BACKUPDIR, ATTACHMENT and
     * DATABASE and clears backupFile, so the next getBackupFileName applies the type rules again.
     * Values are trimmed and compared case-sensitively: " true " gives "true" and "TRUE" gives
     * "false". With four or fewer entries, only isScheduledBackup is set and the earlier folder
     * and flags stay.
     */
    public void setBackupConfiguration(HashMap hash) {

        isScheduledBackup = true;

        if (hash.size() > 4) {
              schedule_backdir = hash.get("BACKUPDIR").toString();
              attachment = "false";
              database = "false";
            backupFile = null;
            if ("true".equals(hash.get("ATTACHMENT").toString().trim())) {
                  attachment = "true";
            }
            if ("true".equals(hash.get("DATABASE").toString().trim())) {
                  database = "true";
                  
            }
        }

    }

    /**
     * Rebuilds conf/backup_files.conf from backUp_files.xml for the current backup type. The
     * output stream truncates the file before parsing starts, so when parsing or splitting fails
     * the exception is only logged and the file stays empty.
     */
    private void configureCommonFilePathForConf() throws IOException {
        // fetchTagValues appends, so the list must be reset or entries from an earlier call would
        // be written again.
        fileList = new ArrayList<>();

        String confFilePath = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backup_files.conf";

        Properties prop = new Properties();
        FileOutputStream outputStream = new FileOutputStream(confFilePath);
        try {
            String configFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backUp_files.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(configFile);
            // Precedence is: the migration flag, then scheduled (split by attachment), then manual
            // trimmed, then full. For example, a scheduled run with attachment "false" uses
            // includeintrimmed and trimmedfiles even though isTrimmedBackup is false.
            if (MigrationRestoreUtil.isdbMigration) {
            	
                NodeList connector = doc.getElementsByTagName("includeindbMigration");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("dbMigrationfiles");
                fetchTagValues(connector);
            }
            else if (isScheduledBackup) {
                // Here null counts as "not false", so the default scheduled backup, where
                // attachment is null, takes the scheduled file set.
                if (!("false".equals(attachment)))
                {
                     NodeList connector = doc.getElementsByTagName("includeinscheduled");
                     fetchTagValues(connector);
                     connector = doc.getElementsByTagName("scheduledfiles");
                     fetchTagValues(connector);
                }
                else
                {
                     NodeList connector = doc.getElementsByTagName("includeintrimmed");
                     fetchTagValues(connector);
                     connector = doc.getElementsByTagName("trimmedfiles");
                     fetchTagValues(connector);
                 }
            } else if (isTrimmedBackup) {   /* isTrimmedBackup for manual trimmed backup ,
                                            isScheduledBackup isSet for all scheduled backup */
                NodeList connector = doc.getElementsByTagName("includeintrimmed");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("trimmedfiles");
                fetchTagValues(connector);
            } else {
                NodeList connector = doc.getElementsByTagName("includeinfull");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("fullfiles");
                fetchTagValues(connector);
            }
            // Each entry is split at its last "=". For example,
            // "conf/server.xml=ON_EXCEPTION_FAIL" becomes key conf/server.xml with value
            // ON_EXCEPTION_FAIL. An entry without "=" makes substring throw, which the catch below
            // logs. When two entries have the same key, the later one wins.
            for (String filepath:fileList) {
                int index = filepath.lastIndexOf("=");
                String key = filepath.substring(0, index);
                String value = filepath.substring(index + 1);
                prop.setProperty(key, value);
            }
            prop.store(outputStream, null);

        } catch (Exception ioe) {
            logger.log(Level.SEVERE, "Exception while setting the configurations for the backup_files.conf", ioe);
        } finally {
            if (outputStream != null)
                outputStream.close();
        }
    }

    /**
     * Runs a scheduled backup: it sets the shared flags and password, names the archive, prepares
     * the per-backup folder, backup_info.xml, backup_files.conf and DbBackupTask settings, then
     * runs DbBackupTask or a file-only backup. Failures are not rethrown except for
     * MandatoryBackup folders. Callers learn of other failures through BackupUtil.errorMsg.
     */
    public void scheduledBackup(TaskContext context) throws Exception {
        String backupDir = null;
        logger.log(
            Level.INFO,
            "scheduled directory is : {0}",
            (SecurityUtil.getInstance().getMaskedContent(schedule_backdir,
                SecurityUtil.MASKING_TYPE.PREFIX, 2)));
        isScheduledBackup = true;
        BackupUtil.getInstance().backupFiles = null;
        dbserver = ConnectionUtil.getActiveDBServer();
        // Uses the static singleton, which must exist already. Any PasswordException propagates to
        // the caller before any folder is touched.
        backupFilePassword = backup.getPassword();
        if ("".equals(backupFilePassword) || null == backupFilePassword) {
            backupFilePassword = getDefaultBackupPassword();
        }
        // The name depends on database and attachment as set by setBackupConfiguration. If
        // backupFile is still set from an earlier run, this yields a _fullbackup_ name.
        backupFile = getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        // For mssql, the adapter's DBName property is refreshed. Other servers clear temporary
        // files only when the DB is bundled.
        if (dbserver.equals("mssql")) {
            RelationalAPI.getInstance().getDBAdapter().getDBProps()
                .setProperty("DBName", ConnectionUtil.getDBName());
        } else {
            if(RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
                BackupUtil.getInstance().cleanupTempFiles();
            }
        }
          try {

              // Both flags are null when no configuration with enough entries was given, or after
              // setDefault, so the backup goes to the default backup folder.
              if (database == null && attachment == null) {

                  schedule_backdir = defaultBackupDirectory;

                  checkAndCreateBackupDir(schedule_backdir);

                  // From here, schedule_backdir holds the archive path, and dropping the suffix
                  // gives the per-backup folder that is created and registered below.
                  schedule_backdir = schedule_backdir + File.separator + backupFile;

                  backupDir = schedule_backdir.replace("_part_1.ezip", "");
                FileCleanUpTracker.getInstance().addToCleanupOnStartup(new File(backupDir).toPath());
                  
                  /*
                    * Creating the directories before taking the backup
                    */
                checkAndCreateBackupDir(schedule_backdir.replace("_part_1.ezip", ""));

                  // backup_info.xml is written into the per-backup folder before the task runs.
                  createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(), schedule_backdir.replace("_part_1.ezip", ""));

                  // backup_files.conf must be written before DbBackupTask runs.
                  // setScheduledBackupProperties takes backup.directory from schedule_backdir, so
                  // that field must already hold the archive path.
                  configureCommonFilePathForConf();
                  setScheduledBackupProperties();

                RelationalAPI.getInstance().getDBAdapter().getBackupHandler().isValid(DbBackupTask.getBackupConfigurations());
                  DbBackupTask dbbackuptask = new DbBackupTask();

                 dbbackuptask.executeTask(context);

              } else {             
                   // The separator is appended before validation, so checkAndCreateBackupDir sees
                   // the configured folder itself.
                   if (!(schedule_backdir.endsWith(File.separator))) {
                      schedule_backdir = schedule_backdir + File.separator;
                  }

                  boolean isCorrectPath = getInstance().checkAndCreateBackupDir(schedule_backdir);
                  if (isCorrectPath == false) {
                      throw new Exception("Invalid backup Location");
                  }
                  // backupDir stays null until this point, so a folder refused above skips the
                  // move to partialBackup in the catch.
                  schedule_backdir = schedule_backdir + File.separator + backupFile;

                  backupDir = schedule_backdir.replace("_part_1.ezip", "");
                FileCleanUpTracker.getInstance().addToCleanupOnStartup(new File(backupDir).toPath());
                  
                  /*
                    * Creation of the directories before taking the backup
                    */
                checkAndCreateBackupDir(schedule_backdir.replace("_part_1.ezip", ""));

                  createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(), schedule_backdir.replace("_part_1.ezip", ""));
                  setScheduledBackupProperties();

                RelationalAPI.getInstance().getDBAdapter().getBackupHandler().isValid(DbBackupTask.getBackupConfigurations());

                  // Outcome by flags: attachment and database both true run DbBackupTask;
                  // attachment alone runs a file-only backup into the per-backup folder; database
                  // alone runs DbBackupTask; both false only write the configuration and run no
                  // backup.
                  if (("true").equals(attachment)) {
                      configureCommonFilePathForConf();

                      DbBackupTask dbbackuptask = new DbBackupTask();
                      if ("true".equalsIgnoreCase(database)) {
                         dbbackuptask.executeTask(context);
                      } else {
                         BackupUtil.getInstance().doFileBackup(schedule_backdir.replace("_part_1.ezip", ""), backupFile, true);
                      }

                  } else {
                      configureCommonFilePathForConf();

                      DbBackupTask dbbackuptask = new DbBackupTask();
                      if ("true".equalsIgnoreCase(database)) {
                          dbbackuptask.executeTask(context);
                      }
                  }
              }
              // A message left in BackupUtil.errorMsg is turned into an exception, so the catch
              // below handles it like a thrown failure.
              if (BackupUtil.errorMsg != null) {
                throw new Exception(BackupUtil.errorMsg);
              }
              // Only a run that reaches this line takes the folder off the startup cleanup list.
              FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(new File(backupDir).toPath());
          } catch (Exception e) {

              // For a MandatoryBackup folder, the exception goes back to the caller without
              // recording errorMsg or moving the folder.
              if (schedule_backdir.contains("MandatoryBackup")) {

                  throw e;

              }

              // The message is kept for callers, and the method then returns normally.
              BackupUtil.errorMsg = e.getMessage();

              /*
                * On backup Failure , failed backup content should shift to partialBackup.
                */

              boolean moveStatus = backupDir != null && failureHandler(backupDir); // null when the folder was refused before it was made

              // A false result also covers a folder that was never made.
              if (moveStatus) {

                  logger.log(Level.INFO, "Failed backup moved to PartialBackup folder.");

              } else {

                  logger.log(Level.INFO, "Failed to move failed backup to PartialBackup folder.");

              }

              logger.log(Level.SEVERE, "Backup Failed", e);

          }

       }
    
    /**
     * Turns on framework.online.backup in the task's Default_Task_Input row and builds the
     * DbBackupTask configuration for schedule_backdir. DataAccessException and
     * BackupRestoreException are only logged, so a scheduled backup then runs with whatever
     * configuration was set before.
     */
    private void setScheduledBackupProperties() {

        DataObject backupDO = null;
        Row r = null;

        try {
            // Enable "framework.online.backup" in "Default_Task_Input"

            backupDO = getTaskInputDO();

            // The row is null when the DataObject holds no matching input, and then only the
            // properties below are set.
            r = backupDO.getRow("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "framework.online.backup", QueryConstants.EQUAL)); // No i18n

            if (r != null) {
                r.set("VARIABLE_VALUE", "true");
                backupDO.updateRow(r);
            }

            // Writes the changed row back through DataAccess.
            DataAccess.update(backupDO);

            Properties prop = new Properties();
            // For example, postgres with build 14300 gives the suffix
            // postgres_14300_ScheduledBackup_part_1.
            String suffix = dbserver + "_" + SDDataManager.getInstance().getBuildNumber() + "_ScheduledBackup_part_1"; // No i18n
            // backup.directory is the per-backup folder, the archive path without _part_1.ezip.
            prop.put("backup.directory", (schedule_backdir.replace("_part_1.ezip", ""))); // No i18n
            prop.put("fullbackup.retaincount", "-1");    // No i18n
            prop.put("fullbackup.interval", "-1");   // No i18n

            prop.put("backupname.suffix", suffix); // No i18n
            // Content type choice: mssql is always binary; a bundled DB is dump for a
            // MandatoryBackup folder and binary otherwise; any other DB is dump.
            if (dbserver.equals("mssql")) {
                prop.put("backup.content.type", "binary"); // No i18n
            } else {
                prop.put("framework.online.backup", true); // No i18n
                if (RelationalAPI.getInstance().getDBAdapter().isBundledDB()) {
                    if (schedule_backdir.contains("MandatoryBackup")) {
                        prop.put("backup.content.type", "dump"); // No i18n
                    } else          //Scheduled Backup
                    {
                        prop.put("backup.content.type", "binary"); // No i18n
                    }
                } else {
                    prop.put("backup.content.type", "dump"); // No i18n
                }
            }
             
            DbBackupTask.setBackupConfigurations(prop);

            DbBackupTask.getBackupConfigurations();

        } catch (DataAccessException | BackupRestoreException e) {
            logger.log(Level.SEVERE, "Exception while setting ScheduledBackup Properties", e);
        }
    }

   /**
    * Builds the DataObject that setScheduledBackupProperties edits. The subquery picks the
    * INSTANCE_ID of the Default_Task_Input rows for framework.online.backup, and DataAccess.get
    * receives the four listed table names with that criterion on Task_Input.INSTANCE_ID.
    */
   private DataObject getTaskInputDO() throws DataAccessException {

       List<String> list = new ArrayList<>();
       list.add("TaskEngine_Task"); // No i18n
       list.add("Scheduled_Task"); // No i18n
       list.add("Task_Input"); // No i18n
       list.add("Default_Task_Input"); // No i18n

       SelectQuery sqWhere = new SelectQueryImpl(Table.getTable("Default_Task_Input")); // No i18n
       sqWhere.addSelectColumn(Column.getColumn("Default_Task_Input", "INSTANCE_ID")); // No i18n               // SELECT INSTANCE_ID FROM "Default_Task_Input"
       sqWhere.setCriteria(new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "framework.online.backup", QueryConstants.EQUAL)); // No i18n
       Criteria c = new Criteria(new Column("Task_Input", "INSTANCE_ID"), new DerivedColumn("INSTANCE_ID", sqWhere), QueryConstants.EQUAL); // No i18n    // Task_Input.INSTANCE_ID IN  ( SELECT INSTANCE_ID FROM "Default_Task_Input")
       DataObject taskInputDO = DataAccess.get(list, c);

       logger.log(Level.FINE, "taskInputDO :: {0}", taskInputDO);

       return taskInputDO;
   }

    /**
     * Takes a full backup into the default backup folder during an upgrade. It sets update, so the
     * name is _fullbackup_upgrade_ while backupFile is null, and the status display stays off.
     * Unlike main, it accepts the stored default password.
     */
    public void backupDuringUpgrade() throws Exception {
        int backupContentType = 2;
        isScheduledBackup = false;
        update = true;
        dbserver = ConnectionUtil.getActiveDBServer();
        logger.log(Level.INFO, " dbserver value {0} ", dbserver);
        if ("mssql".equalsIgnoreCase(dbserver))
        {
            // mssql switches to content type 1, the same as in main.
            backupContentType = 1;
        }
        backupFilePassword = backup.getPassword();
        if ("".equals(backupFilePassword) || backupFilePassword == null) {
            backupFilePassword = getDefaultBackupPassword();
        }
        backupFile = getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        String backupDir = defaultBackupDirectory;
        // The default folder is root/backup/, which checkAndCreateBackupDir accepts when
        // server.home matches the root folder.
        boolean isCorrectPath = getInstance().checkAndCreateBackupDir(backupDir);
        if (isCorrectPath == false) {
            throw (new Exception("Invalid Backup Path"));
        }
        String confFileDir = serverPath + "/conf/";
        // Persistence is initialised again before fullBackUp runs its queries.
        PersistenceInitializer.initializeDB(confFileDir);
        PersistenceInitializer.initializeMickey(true);
        fullBackUp(backupDir, backupFile, backupContentType, backupFilePassword);
    }

    /**
     * Writes backup_info.xml into backupDir. It records the date, database name, server type,
     * build number, table count, OS name, a millisecond backup id and the FIPS flag, in that
     * element order.
     */
    private void createBuildInfoXml(String build_number, String backupDir) throws Exception {
        Connection conn = ConnectionUtil.getConnection(dbserver);
        Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder()
    		.newDocument();

        Element root = document.createElement("backup-info");

        document.appendChild(root);

        // One Date serves both backup-date and backupid, so backupid is that same moment in epoch
        // milliseconds, for example 1700000000000.
        Date dateObj = new Date();
        Element backup_date = document.createElement("backup-date");
        backup_date.appendChild(document.createTextNode(dateObj.toString()));

        root.appendChild(backup_date);

        String dbname = ConnectionUtil.getDataBase();

        Element db = document.createElement("database");
        db.appendChild(document.createTextNode(dbname));

        root.appendChild(db);

        // dbserver is refreshed here, so the db-server element shows the active server type even
        // if the field held an older value.
        dbserver = ConnectionUtil.getActiveDBServer();
        Element dbtype = document.createElement("db-server");
        dbtype.appendChild(document.createTextNode(dbserver));

        root.appendChild(dbtype);
        Element build_num = document.createElement("build-number");
        build_num.appendChild(document.createTextNode(build_number));

        root.appendChild(build_num);
        Element number_of_table = document.createElement("number-of-table");
        // The count is the size of ConnectionUtil's table list. A null list counts as 0.
        number_of_table.appendChild(document.createTextNode(getAllTables().size() + ""));

        root.appendChild(number_of_table);
        Element current_OS = document.createElement("backup-os");
        // The OS name is trimmed and lower-cased with an English locale, so the value does not
        // depend on the default locale.
        current_OS.appendChild(document.createTextNode(System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH)));

        root.appendChild(current_OS);
        Element backupid = document.createElement("backupid");
        backupid.appendChild(document.createTextNode( Long.toString(dateObj.getTime())) );
        root.appendChild(backupid);
        Element fips = document.createElement("fips");
        fips.appendChild(document.createTextNode(Boolean.toString(FIPSUtil.isFIPSModeEnabled())));
        root.appendChild(fips);
        String build_info = backupDir + File.separator + "backup_info.xml";

        // createNewFile returns false when the file already exists. The stream opened next
        // overwrites it either way.
        logger.log(Level.INFO, "backup_info.xml : {0}", (new File(build_info).createNewFile()));

        Source xmlSource = new DOMSource(document);
        FileOutputStream fout = new FileOutputStream(build_info);
        Result result = new StreamResult(fout);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Empty strings allow no protocol for external DTDs or stylesheets during the transform,
        // as JAXP defines these properties.
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD",""); 
        transformerFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet","");
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(xmlSource, result);
        // The finally block only guards the closing log line, and it closes the stream and the
        // connection.
        try {
            logger.log(Level.INFO, "backup_info.xml creation is completed");
        } finally {
            fout.close();
            conn.close();
        }
    }

    /**
     * Copies ConnectionUtil's table list into a new list, and returns an empty list when that list
     * is null.
     */
    private ArrayList getAllTables() throws Exception {
        ArrayList list = new ArrayList();
        List tmp = ConnectionUtil.getTbLstFrTDetails();
        if (tmp != null) {
            int len = tmp.size();
            for (int i = 0; i < len; i++) {
                list.add(tmp.get(i));
            }
        }
        return list;
    }

    /**
     * Runs before a backup on postgres. Any inconsistency ends the process with exit status 1
     * before a backup is taken. When the data is consistent, it then deletes orphan rows from
     * known tables. This changes the live DB before it is backed up.
     */
    private void calculateDataConsistency() throws Exception {
        ConsoleOut
            .println("************************************************************************************");
        ConsoleOut
            .println("** CHECKING FOR INCONSISTENCY IN DATABASE, THIS MAY CONSUME SOME TIME PLEASE WAIT **");
        ConsoleOut
            .println("************************************************************************************");
        // The framework and application modules are checked separately so the exit code can tell
        // which group failed.
        String[] frameworkModuleNames = { "MetaPersistence", "Persistence", "I18n", "Audit", "Authentication", "Authorization", "CustomView", "ClientFramework", "TaskEngine", "ClientComponents" };
        String[] app_ModuleNames = { "Asset", "CMDB", "Helpdesk", "HelpDeskDynamic", "ServiceDesk_Client" };
        // Both checks run before either result is used, so inconsistencies from both groups are
        // printed.
        Boolean framework = checkDataConsistency(frameworkModuleNames);
        Boolean application = checkDataConsistency(app_ModuleNames);
        // Error code choice: both groups failing gives 1006, only framework gives 1007, only
        // application gives 1008. For example, framework false with application true logs 1007 and
        // exits 1.
        if (!framework) {
            if (!application) {
                logger.log(Level.SEVERE,
                    "\n\nERRORCODE:1006: Data inconsistency in Framework and Application tables");
            } else {
                logger.log(Level.SEVERE, "\n\nERRORCODE:1007: Data inconsistency in Framework tables");
            }
            System.exit(1);
        } else if (!application) {
            logger.log(Level.SEVERE, "\n\nERRORCODE:1008: Data inconsistency in Application tables");
            System.exit(1);
        }
        // Orphan rows are deleted only after both checks pass. An exception here propagates to
        // main, which exits 1.
        removeKnownOrphanEntries();
        ConsoleOut
            .println("**************************************************************************************");
        ConsoleOut
            .println("** COMPLETED CHECKING FOR INCONSISTENCY IN DATABASE AND NONE FOUND SO TAKING BACKUP **");
        ConsoleOut
            .println("**************************************************************************************");
    }

    /**
     * Returns true when no checked foreign key has local values missing from its referenced table.
     * The SQL lists the column pairs of each foreign key whose referenced table belongs to the
     * given modules, ordered by constraint id, so the columns of one key arrive as consecutive
     * rows and are grouped before they are counted.
     */
    private boolean checkDataConsistency(String[] moduleNames) throws Exception {
        // Module names with no row in SB_Applications simply add no id.
        List<Integer> moduleIDs = getModuleApplIDs(moduleNames);
        StringBuilder sb = new StringBuilder();
        sb.append("select t1.TABLE_NAME as LOCALTABLE, c1.COLUMN_NAME as LOCALCOLUMN, t2.TABLE_NAME AS REFTABLE, c2.COLUMN_NAME AS REFCOLUMN, FKColumnDefinition.FK_CONSTRAINT_ID from FKColumnDefinition inner join ColumnDetails c1 on FKColumnDefinition.FK_LOCAL_COL_ID=c1.COLUMN_ID inner join ColumnDetails c2 on FKColumnDefinition.FK_REF_COL_ID=c2.COLUMN_ID inner join TableDetails as t1 on c1.TABLE_ID=t1.TABLE_ID inner join TableDetails t2 on c2.TABLE_ID=t2.TABLE_ID inner join FKDefinition on FKColumnDefinition.FK_CONSTRAINT_ID=FKDefinition.FK_CONSTRAINT_ID  where FKDefinition.FK_REF_TABLE_ID in "
            + "(SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
        for (int index = 0; index < moduleIDs.size(); index++) {
            if (index != 0) {
                sb.append(", ");
            }
            sb.append(moduleIDs.get(index));
        }
        sb.append(")) order by FKColumnDefinition.FK_CONSTRAINT_ID");
        boolean isInConsistentData = false;
        String sql = sb.toString();
        logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
        // Skip names are stored in lower case because the checks below compare lower-cased table
        // names. The system property adds more comma-separated names, trimmed and lower-cased.
        ArrayList skipTables = skipTablesForValidation();
        if (System.getProperty("sdp.skiptable.val.previous.version") != null) {
            String[] ignoreTables = System.getProperty("sdp.skiptable.val.previous.version").split(
                ",");
            for (String element : ignoreTables) {
                logger.log(Level.INFO, "Ignored Table is  :: [{0}]", element); // No i18n
                skipTables.add(element.toLowerCase().trim());
            }
        }
        // The sdp.skiptable.val.11100 property uses the form Parent:ChildA,ChildB;Parent2:ChildC.
        // For a parent already in the map, the property's children are appended to the file's list
        // with a comma.
        Map<String, String> knownTables = getSafeToDeleteTableHashMap();
        String additionalTables = System.getProperty("sdp.skiptable.val.11100");
        logger.log(Level.INFO, "Additional Ignored Table is  :: [{0}]", additionalTables);
        if (additionalTables != null) {
            String[] strArray = additionalTables.split(";");
            for (int i = 0; i < strArray.length; i++) {
                String parentTable = strArray[i].split(":")[0];
                String childTables = strArray[i].split(":")[1];
                if (knownTables.containsKey(parentTable) == false) {
                    knownTables.put(parentTable.trim(), childTables);
                } else {
                    String defaultChildTables = knownTables.get(parentTable);
                    defaultChildTables = defaultChildTables + "," + childTables;
                    knownTables.put(parentTable.trim(), defaultChildTables);
                }
            }
        }
        logger.log(Level.INFO, " tables skipped for data inconsistency checks are {0}", skipTables);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            List<String> localColumnName = new ArrayList<String>();
            List<String> refColumnName = new ArrayList<String>();
            // An empty result means there are no keys to check, so the data counts as consistent.
            if (!rs.next()) {
                return true;
            }
            // The first row starts the first group. Its constraint id is compared with each later
            // row.
            String localTableName = rs.getString(1);
            localColumnName.add(rs.getString(2));
            String refTableName = rs.getString(3);
            refColumnName.add(rs.getString(4));
            long constraintid = rs.getLong(5);
            while (rs.next()) {
                // A row with the same constraint id is another column of a multi-column key. For
                // example, rows 7, 7, 9 give a two-column key 7 and a one-column key 9.
                if (constraintid == rs.getLong(5)) {
                    localColumnName.add(rs.getString(2));
                    refColumnName.add(rs.getString(4));
                } else {
                    // The finished group is counted only when the key is not self-referencing and
                    // neither table is on the skip list.
                    if ((!localTableName.equals(refTableName))
                        && !skipTables.contains(localTableName.toLowerCase())
                        && !skipTables.contains(refTableName.toLowerCase())) {
                        String childTablesList = knownTables.get(refTableName);
                        // Each value in knownTables is a comma-joined list of child tables whose
                        // orphans are removed elsewhere. Only a whole entry of that list matches.
                        // For example, with "ParentA" mapped to "ChildX,ChildY", a key from ChildX
                        // to ParentA is not counted, and one from Child is.
                        if (childTablesList == null
                            || Arrays.asList(childTablesList.split(",")).contains(localTableName) == false) {
                            // Counts local rows whose key has no match in the referenced table.
                            Integer numberOfOrphanEntries = countOrphanEntries(localTableName,
                                localColumnName.toArray(new String[0]), refTableName,
                                refColumnName.toArray(new String[0]));
                            // countOrphanEntries returns -1 when its query fails, and -1 is not 0. A
                            // check that cannot be run therefore marks the data inconsistent and
                            // aborts the backup.
                            if (numberOfOrphanEntries != 0) {
                                logger.log(
                                    Level.INFO,
                                    "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}",
                                    new Object[] { localTableName, localColumnName.get(0),
                                        refTableName, refColumnName.get(0), numberOfOrphanEntries });
                                ConsoleOut.println("Data Inconsistency Found : " + localTableName
                                    + "." + localColumnName.get(0)
                                    + " has some data which is not available in " + refTableName
                                    + "." + refColumnName.get(0) + ", COUNT: "
                                    + numberOfOrphanEntries);
                                isInConsistentData = true;
                            }
                        }
                    }
                    // The current row has a new constraint id, so it starts the next group.
                    localColumnName = new ArrayList<String>();
                    refColumnName = new ArrayList<String>();
                    localTableName = rs.getString(1);
                    localColumnName.add(rs.getString(2));
                    refTableName = rs.getString(3);
                    refColumnName.add(rs.getString(4));
                    constraintid = rs.getLong(5);
                }
            }
            // The loop evaluates a group only when the id changes, so the last group is evaluated
            // here.
            if ((!localTableName.equals(refTableName))
                && !skipTables.contains(localTableName.toLowerCase())
                && !skipTables.contains(refTableName.toLowerCase())) {
                String childTablesList = knownTables.get(refTableName);
                if (childTablesList == null || Arrays.asList(childTablesList.split(",")).contains(localTableName) == false) {
                    Integer numberOfOrphanEntries = countOrphanEntries(localTableName,
                        localColumnName.toArray(new String[0]), refTableName,
                        refColumnName.toArray(new String[0]));
                    if (numberOfOrphanEntries != 0) {
                        logger.log(Level.INFO,
                            "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}",
                            new Object[] { localTableName, localColumnName.get(0), refTableName,
                                refColumnName.get(0), numberOfOrphanEntries });
                        ConsoleOut.println("Data Inconsistency Found : " + localTableName + "."
                            + localColumnName.get(0) + " has some data which is not available in "
                            + refTableName + "." + refColumnName.get(0) + ", COUNT: "
                            + numberOfOrphanEntries);
                        isInConsistentData = true;
                    }
                }
            }
            // Any counted orphan, or any count that failed, returns false after the abort message.
            if (!isInConsistentData) {
                return true;
            } else {
               ConsoleOut.println("Backup is aborted as this may create some issues during data restoration");
                logger
                    .log(Level.SEVERE,
                        "Backup aborted due to data inconsistency.  This may create issues during restoration, so aborting now");
            }
            return false;
        } finally {
            // Closing happens in reverse order of opening. Each safeClose call swallows its own
            // error, so the later ones still run.
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }

    /**
     * Reads the APPL_ID values for the quoted module names, in the order the DB returns them.
     */
    private List<Integer> getModuleApplIDs(String[] moduleNames) throws Exception {
        List<Integer> appModuleIDs = new ArrayList<Integer>();
        String sql = "SELECT APPL_ID FROM " + "SB_Applications" + " WHERE APPL_NAME IN ("
            + getModuleNamesStr(moduleNames) + ")";
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                appModuleIDs.add(rs.getInt(1));
            }
            return appModuleIDs;
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }

    /**
     * Quotes and comma-joins the names for an IN list. For example, {"Asset", "CMDB"} gives
     * 'Asset', 'CMDB'.
     */
    private String getModuleNamesStr(String[] s) {
        StringBuilder sb = new StringBuilder();
        for (String str : s) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(str);
            sb.append("'");
        }
        return sb.toString();
    }

    /*
     * Validation for tables which are mentioned below can be ignored
     */
    private ArrayList skipTablesForValidation() {
        // Raw mutable list, so checkDataConsistency can add the names from the system property.
        ArrayList tableList = new ArrayList();
        tableList.add("MsSQLErrorCode".toLowerCase());
        tableList.add("Expression".toLowerCase());
        tableList.add("MySQLErrorCode".toLowerCase());
        tableList.add("OracleErrorCode".toLowerCase());
        tableList.add("PgSQLErrorCode".toLowerCase());
        tableList.add("AdventNetErrorCode".toLowerCase());
        tableList.add("UserDeptHistoryDetails".toLowerCase());
        tableList.add("PortalTechnicians".toLowerCase());
        return tableList;
    }

    /**
     * Maps each parent table to the comma-joined child tables listed for it in
     * conf/sdp_backup_cleanup.properties. The file must define asset.module.parent.table.keys,
     * request.module.parent.table.keys and other.module.parent.table.keys; if one is missing,
     * split throws and the exception propagates. For example,
     * asset.module.parent.table.keys=ParentA with ParentA=ChildX,ChildY gives ParentA ->
     * "ChildX,ChildY". A missing file gives an empty map.
     */
    private Map<String, String> getSafeToDeleteTableHashMap() throws Exception {
        Map<String, String> knownTables = new HashMap<>();

        File f = new File(serverPath + File.separator + "conf" + File.separator + "sdp_backup_cleanup.properties");
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            try {
                Properties prop = new Properties();
                prop.load(fis);
                String[] assetModuleTableKeyList = prop.getProperty("asset.module.parent.table.keys")
                    .split(",");
                String[] requestModuleTableKeyList = prop.getProperty("request.module.parent.table.keys")
                    .split(",");
                String[] otherModuleTableKeyList = prop.getProperty("other.module.parent.table.keys")
                    .split(",");
                for (int i = 0; i < assetModuleTableKeyList.length; i++) {
                    String parentTable = assetModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
                for (int i = 0; i < requestModuleTableKeyList.length; i++) {
                    String parentTable = requestModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
                for (int i = 0; i < otherModuleTableKeyList.length; i++) {
                    String parentTable = otherModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
            } finally {
                // The stream is closed even if reading or splitting fails.
                fis.close();
            }
        } else {
            logger
                .log(Level.SEVERE,
                    "File not found: sdp_backup_cleanup.properties, Proceeding without orphan entry cleaning up process");
        }
        return knownTables;
    }

    /**
     * Counts local rows whose foreign key finds no referenced row. It left-joins the local table
     * to the referenced table on every column pair and counts rows where the referenced first
     * column is null and the local first column is not. For example, local values 5, 6 and null
     * against a parent holding only 5 give 1. A failed query, or one that returns no row, gives
     * -1.
     */
    private Integer countOrphanEntries(String localTableName, String[] localColumnName, String refTableName, String[] refColumnName) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            SelectQuery query = new SelectQueryImpl(Table.getTable(localTableName));
            query.addSelectColumn(Column.getColumn(localTableName, localColumnName[0]).count());
            Join join = new Join(localTableName, refTableName, localColumnName, refColumnName, Join.LEFT_JOIN);
            Criteria cr = new Criteria(Column.getColumn(refTableName, refColumnName[0]), null,
                QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn(localTableName, localColumnName[0]), null,
                QueryConstants.NOT_EQUAL));
            query.addJoin(join);
            query.setCriteria(cr);
            String sql = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                return rs.getInt(1);
            }
            return -1;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Checking the Data Inconsistency", e);
            return -1;
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }

    /**
     * Each safeClose overload logs and swallows close errors, so callers can close several
     * resources in a finally block without one failure skipping the rest.
     */
    private void safeClose(ResultSet r) {
        try {
            if (r != null) {
                r.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while closing the ResultSet", e);
        }
    }

    protected void safeClose(Statement s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while closing the Statement", e);
        }
    }

    protected void safeClose(Connection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while closing the Connection", e);
        }
    }

    /**
     * Returns true when the ServerStatus table is empty or its first row's STATUS is 3, and stores
     * that status in serverstatus. Any exception while querying is logged and gives false. Only
     * the first row is read.
     */
    public boolean checkServerStatus() throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            logger.log(Level.INFO, "Is CorrectInstance is calling"); // No i18n
            dbserver = ConnectionUtil.getActiveDBServer();
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("Select STATUS FROM ServerStatus"); // No i18n
            if (rs.next() == false) {
                return true;
            }
            int status = rs.getInt("STATUS");
            logger.log(Level.INFO, "Serverstatus is calling {0}", status); // No i18n
            serverstatus = status;
            if (status == 3) {
                return true;
            }
            logger
                .log(Level.INFO,
                    "ServerStatus shows server is not down, Make sure its down then try again.");
            return false;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exceptions while fetching ServerStatus table", ex); // No i18n
            return false;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Deletes orphan rows from the tables behind every non-self foreign key of each listed table,
     * using PersistenceUtil.removeOrphanRows. The four request-related RI tables are added unless
     * the product name matches the one tested below, ignoring case, and sdp.skiptable.val adds
     * more comma-separated names. A name with no table definition throws and stops the loop, and
     * main then exits 1.
     */
    private void removeKnownOrphanEntries() throws Exception {
        List<String> knownTables = new ArrayList<String>();
        knownTables.add("RecentItems");
        knownTables.add("AssetRI");
        knownTables.add("CIRI");
        knownTables.add("ContractRI");
        knownTables.add("PurchaseOrderRI");
        knownTables.add("PurchaseRequestRI");
        knownTables.add("ReportRI");
        knownTables.add("WorkStationRI");
        knownTables.add("AuditHistory");
        knownTables.add("AuditFailureInfo");
        knownTables.add("HwAuditHistory");
        knownTables.add("LastAuditInfo");
        knownTables.add("SwAuditHistory");
        knownTables.add("AuditOperation");
        knownTables.add("PendingUploadRecords");
        knownTables.add("PendingUniquePKModuleRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("CIHistoryDetails");
        knownTables.add("AaaAccSession");
        knownTables.add("AaaAccSessionAudit");
        knownTables.add("AaaAccHttpSession");
        knownTables.add("AaaAccSessionProp");
        knownTables.add("AuditRecord");
        knownTables.add("OperationAuditRecord");
        knownTables.add("AuditResultProperty");
        knownTables.add("AuditResourceProp");
        knownTables.add("AuditOperProperty");

        String productName = SDDataManager.getInstance().getProductName();
        if (!(productName.equalsIgnoreCase("CalvoDex AssetExplorer"))) {
            knownTables.add("ChangeRI");
            knownTables.add("ProblemRI");
            knownTables.add("RequestRI");
            knownTables.add("SolutionRI");
        }
        String additionalTables = System.getProperty("sdp.skiptable.val");
        if (additionalTables != null) {
            String[] strArray = additionalTables.split(",");
            for (int i = 0; i < strArray.length; i++) {
                knownTables.add(strArray[i].trim());
            }
        }
        // server.dir and server.home are set with a trailing separator before the metadata
        // lookups. defaultBackupDirectory was fixed when the instance was built, so it does not
        // change.
        System.setProperty("server.dir", serverPath + File.separator);
        SDDataManager.setStandAlone(true);
        System.setProperty("server.home", serverPath + File.separator);
         
        for (int i = 0; i < knownTables.size(); i++) {
            String tableName = knownTables.get(i);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null) {
                throw new Exception("Given table name in sdp.skiptable.val is invalid: " + tableName);
            }
            List<ForeignKeyDefinition> fks = td.getForeignKeyList();
            if (fks != null) {
                Iterator<ForeignKeyDefinition> fkIterator = fks.iterator();
                while (fkIterator.hasNext()) {
                    ForeignKeyDefinition fkd = fkIterator.next();
                    String childTableName = fkd.getSlaveTableName();
                    String parentTableName = fkd.getMasterTableName();
                    if (!parentTableName.equals(childTableName)) {
                        // Only a non-zero deletion count is logged.
                        int noOfRowGotdeleted = PersistenceUtil.removeOrphanRows(fkd);
                        if (noOfRowGotdeleted != 0) {
                            logger
                                .log(
                                    Level.SEVERE,
                                    "{0} has some Data that are not present in {1}. Number of Entries found and deleted={2}",
                                    new Object[] { childTableName, parentTableName,
                                        noOfRowGotdeleted });
                        }
                    }
                }
            }
        }
    }

   /**
    * Appends "path=option" entries to fileList for each element of the given list. A name="file"
    * element adds its value as it is. A name="tag" element expands a group: the value OSfilesList
    * picks windowsfiles or linuxfiles by os.name, and any other value picks the elements with that
    * tag name. backUp_files.xml is parsed again here, so the groups are looked up in a separate
    * document from the caller's.
    */
   private void fetchTagValues(NodeList connector) throws Exception {
       
          String configFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator+ "backUp_files.xml";
         DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
          DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
          Document doc = docBuilder.parse(configFile); 
            for (int i = 0; i < connector.getLength(); i++) {
                Element element = (Element) connector.item(i);
                   if(element.getAttribute("name").equals("tag")) {
                       if(element.getAttribute("value").equalsIgnoreCase("OSfilesList")) {
                      // The test is a case-sensitive contains on "Windows". Any other OS reads
                      // linuxfiles.
                      if(System.getProperty("os.name").contains("Windows")) {
                      		NodeList connectors = doc.getElementsByTagName("windowsfiles");
                      		for (int k = 0; k < connectors.getLength(); k++) {
                      			Element elements = (Element) connectors.item(k);
                      			   if(elements.getAttribute("name").equals("file")) {
                				   logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("value")+"\n");
                				   fileList.add(elements.getAttribute("value"));
                			   }
                      		}
                          }
                      else {
                				NodeList connectors = doc.getElementsByTagName("linuxfiles");
                				for (int k = 0; k < connectors.getLength(); k++) {
                					Element elements = (Element) connectors.item(k);
                					 if(elements.getAttribute("name").equals("file")) {
                						   logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("value")+"\n");
                						   fileList.add(elements.getAttribute("value"));
                					} 
                				}
                			}
                  }
   else {
                	  // Inside a named group, "file" entries are added directly and "regex"
                	  // entries are expanded from the file system.
                	  NodeList connectors = doc.getElementsByTagName(element.getAttribute("value"));
                	  for (int k = 0; k < connectors.getLength(); k++) {
                					Element elements = (Element) connectors.item(k); 
                					if(elements.getAttribute("name").equals("file")) {
                						logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("value")+"\n");
                						fileList.add(elements.getAttribute("value"));
                						
                					}
                					if(elements.getAttribute("name").equals("regex")) {
                						logger.log(Level.INFO, "Regex is {0}", elements.getAttribute("value")+"\n");
                						logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("dir")+"\n");
                						// Only the part of dir before its last "=" is used as the
                						// folder, so dir must contain "=". For example, dir
                						// conf/custom=ON_EXCEPTION_FAIL with regex .*\.xml gives
                						// the folder conf/custom under serverPath.
                						String regex = elements.getAttribute("value"), subDirectory = elements.getAttribute("dir").substring(0,elements.getAttribute("dir").lastIndexOf('='));
                						String directory = serverPath + File.separator + subDirectory; 
                						Pattern pattern = Pattern.compile(regex);

                						// matches() needs the whole file name to fit the pattern.
                						// Only the folder itself is listed, without subfolders.
                						// listFiles returns null for a missing folder, which is
                						// skipped below.
                						File[] listOfFilesMatchingPattern = new File(directory).listFiles(f -> pattern.matcher(f.getName()).matches());
                						if (listOfFilesMatchingPattern != null) 
                						{
                							for (File files : listOfFilesMatchingPattern)
                							{
                   						   // Each matched file gets ON_EXCEPTION_FAIL whatever
                   						   // option the dir attribute carried. For example,
                   						   // conf/custom/a.xml becomes
                   						   // conf/custom/a.xml=ON_EXCEPTION_FAIL.
                   						   fileList.add(subDirectory + File.separator + files.getName() + "=ON_EXCEPTION_FAIL"); // No I18N
                							}
                						} 
                					}
                				}
   			   } 
   }
                   // A name="file" element adds its value even when it sits directly in the
                   // caller's tag list.
                   if(element.getAttribute("name").equals("file")) {
                	   logger.log(Level.INFO, "Properties are {0}", element.getAttribute("value")+"\n");
                	   fileList.add(element.getAttribute("value"));
                   }
            }
       }
   
       /**
        * Exits the JVM with status 1 when ConnectionUtil finds no tables. A lookup that throws is
        * only logged and does not exit. The exit happens in finally after the connection is
        * closed.
        */
       public void checkTableCount() throws Exception {
  
        Connection conn = null;
        boolean flag = false;
        try {
            dbserver = ConnectionUtil.getActiveDBServer();
            conn = ConnectionUtil.getConnection(dbserver);
            List tables = ConnectionUtil.getTbLstFrTDetails();
            if (tables == null || tables.isEmpty()) {
                logger
                    .log(Level.SEVERE,
                        "0 tables found...Please start and stop the server once and then try to restore the backup data...");
                ConsoleOut
                    .println("*********************************************************************************");
                ConsoleOut
                    .println("0 tables found...Please start and stop the server once and then try to restore the backup data...");
                ConsoleOut
                    .println("*********************************************************************************");
                flag = true;
                }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking the Table Count", e);
        } finally {
            if (conn != null) {
                conn.close();
            }
            if (flag)  
            {
                System.exit(1);
            }
        }
    }

    /**
     * Does nothing for mssql. Other servers get the stopscript property and a shutdown through
     * ConnectionUtil, and any error is only logged.
     */
    public void stopDB() {
        try {
            dbserver = ConnectionUtil.getActiveDBServer();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting DB Name", e);
        }
        if (dbserver.equals("mssql")) 
        {
            return;
        }
        System.setProperty("stopscript", "true"); // No i18n
        try {
            ConnectionUtil.getDBAdapter(dbserver);
            ConnectionUtil.stopDBServer = true;
            ConnectionUtil.shutDownDB();
        } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception while shutting down the DB", e);
        }
    }

    /**
     * Returns the NEW_BUILD_NO value from GlobalConfig as an int, or 0 when there is no row or the
     * query fails. A non-numeric value makes parseInt throw to the caller.
     */
    public int getDbBuildNumber() throws Exception {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String dbBuildNumber = null;
        try {
            dbserver = ConnectionUtil.getActiveDBServer();
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where PARAMETER='NEW_BUILD_NO'");
            if (rs.next()) {
                dbBuildNumber = rs.getString("PARAMVALUE").trim(); // No i18n
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Problem in getting Build Number", ex);
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
        if (dbBuildNumber != null) {
            return Integer.parseInt(dbBuildNumber);
        } else {
            return 0;
        }
    }

    /**
     * Moves the failed folder to a sibling named partialBackup, deleting an existing partialBackup
     * first, so only the latest failed backup is kept. For example, /data/bk/backup_x moves to
     * /data/bk/partialBackup. An IOException gives false, and other exceptions propagate.
     */
    private boolean failureHandler(String path) throws IOException {
        File destFile = new File(path + File.separator + ".." + File.separator + "partialBackup"); //No i18N

        File sourceFile = new File(path);
        try {
            // Canonical paths resolve the ".." in the destination before the move.
            Path source = Paths.get(sourceFile.getCanonicalPath());
            Path destination = Paths.get(destFile.getCanonicalPath());
            logger.log(
                Level.INFO,
                "source to move is  ::::{0}\ndestinationFolder ::::{1}\n",
                new Object[] { (SecurityUtil.getInstance().getMaskedContent(
                    String.valueOf(source), SecurityUtil.MASKING_TYPE.PREFIX, 2)), (SecurityUtil.getInstance()
                    .getMaskedContent(String.valueOf(destination), SecurityUtil.MASKING_TYPE.PREFIX, 2)) });

            if (destFile.exists()) {
                FileUtils.deleteDir(String.valueOf(destination));
            }
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);

        } catch (IOException e) {
            logger.log(Level.SEVERE, "Exception while moving failed backup data to partial backup folder", e);
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the query's first row has a PARAM_VALUE that parses as a URL with a
     * non-empty host. A blank value, a value that URL rejects, a null value or a failed query
     * gives false.
     */
    public static boolean isUEMProductConfiguredAtDB() {
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            if (dbserver == null) {
                dbserver = ConnectionUtil.getActiveDBServer();
            }
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select * from Services left join ServiceAction on Services.SERVICEID = ServiceAction.SERVICEID left join ServiceActionConfig on ServiceActionConfig.SERVICEACTIONID = ServiceAction.SERVICEACTIONID where PARAM_KEY = 'url' and SERVICENAME = 'UEM Products'"); //No i18n
            String url = null;
            if (rs.next()) {

                url = rs.getString("PARAM_VALUE").trim(); // No i18n

                if ((url != null) && (!url.trim().equals("")))
                {
                    String server = null;

                    try
                    {
                        URL conUrl=new URL(url);
                        server = conUrl.getHost();
                    }
                    catch(Exception e)
                    {
                        logger.log(Level.SEVERE, "Could not retrieve proper UEM url from DB", e); // No i18n
                    }


                    if((server != null) && (!"".equals(server.trim()))) 
                    {
                        return true;
                    }
                    return false;
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking whether UEMProductConfiguredAtDB",e); // No i18n
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
            }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
             } catch (Exception ex) {
                logger.log(Level.INFO, " Exception occurs while closing connection object {0}", ex);
            }
            }
        return false;
    }

    /**
     * Reads the stored default backup password from GlobalConfig, where CATEGORY is
     * DEFAULT_CREDENTIALS and PARAMETER is BACKUP_PASSWORD, and decrypts it with CryptoUtil. The
     * code treats a size of -1 as no matching row. Any failure is logged and gives null.
     */
    public String getDefaultBackupPassword() {
        String backupPassword = null;
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig")); // No i18n
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*")); // No i18n
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DEFAULT_CREDENTIALS", QueryConstants.EQUAL); // No i18n
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BACKUP_PASSWORD", QueryConstants.EQUAL); // No i18n
            c = c.and(c1);
            sqi.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sqi);
            if (dob.size("GlobalConfig") != -1) {
                backupPassword = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE"); // No i18n
                backupPassword = CryptoUtil.decrypt(backupPassword);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while getting Default Backup Password", e);
        }
        return backupPassword;
    }

    /**
     * Reads the archive password from the DB through BackUpRestorePasswordProvider and also stores
     * it in backupFilePassword. When none is set, the default password stored in the DB is used,
     * and null when that is missing too. If the password cannot be read, PasswordException is
     * thrown.
     */
    public String getPassword() throws PasswordException {
        // A new provider is created for each call. A PasswordException is reported on the console
        // and in the log, then rethrown.
        try {
            backupFilePassword = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
        } catch (PasswordException e) {
            ConsoleOut.println("SEVERE : Error while fetching password from DB.");
            logger.log(Level.SEVERE, "Error while fetching password from DB.", e);
            throw e;
        }
        if ("".equals(backupFilePassword) || backupFilePassword == null) {
            backupFilePassword = getDefaultBackupPassword();
        }
        return backupFilePassword;
    }

    /**
     * True only when the first GlobalConfig value in category IsRemoteServer is exactly "true". No
     * row, any other value or a failed lookup gives false.
     */
    private boolean checkIsRemoteServer() {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig")); // No i18n
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*")); // No i18n
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", QueryConstants.EQUAL); // No i18n
            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", c); // No i18n
            if (dob.size("GlobalConfig") == -1) {
                return false;
            } else {
                String isRemote = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE"); // No i18n
                if (!("true".equals(isRemote))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking whether it is RemoteServer", e);
            return false;
        }
    }

    /**
     * Clearing both flags makes the next scheduledBackup use the default folder, and makes
     * getBackupFileName use its last branch while backupFile is null.
     */
    public void setDefault() {
        database = null;
        attachment = null;
    }

    /**
     * True only when the first IS_DB_CORRUPTED value in GlobalConfig is exactly "true". No row or
     * a failed lookup gives false.
     */
    public boolean checkIsDbCorrupted() {
        try {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig")); // No i18n
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*")); // No i18n
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),
                "IS_DB_CORRUPTED", QueryConstants.EQUAL); // No i18n
            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", c); // No i18n
            if (dob.size("GlobalConfig") == -1) {
                return false;
            } else {
                String isCorrupted = (String) dob.getFirstValue("GlobalConfig",
                    "PARAMVALUE"); // No i18n
                if (!("true".equals(isCorrupted))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.log(
                Level.SEVERE,
                "Exception while retrieving the IS_DB_CORRUPTED parameter from GlobalConfig Table", e);
            return false;
        }
    }

     /**
     * Takes a file backup of the files configured for backup into the given folder.
     * @param fileAttachmentFolder folder the file backup is written to
     * @param fileBackupName name of the backup archive
     */
    public void dbMigrationFileBackup(String fileAttachmentFolder, String fileBackupName)
		    throws Exception
    {
	    try
	    {
		    // Falls back to the stored default password when none is set, as scheduledBackup does.
		    backupFilePassword = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
		    if ("".equals(backupFilePassword) || null == backupFilePassword)
		    {
			    backupFilePassword = getInstance().getDefaultBackupPassword();
		    }
		    // The file list is rebuilt first. It uses the migration tag sets only when
		    // MigrationRestoreUtil.isdbMigration is true; otherwise the other flags decide.
		    getInstance().configureCommonFilePathForConf();
		    BackupUtil.getInstance().doFileBackup(fileAttachmentFolder, fileBackupName, true);
	    }
	    catch(Exception e)
	    {
		    // The exception is logged and then rethrown so the caller sees the failure.
		    logger.log(Level.SEVERE,"Exception in File Backup",e);
		    throw e;
	    }


    }

}
