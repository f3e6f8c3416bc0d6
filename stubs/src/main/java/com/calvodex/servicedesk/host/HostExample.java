/*
 * The host example: does the part of the programs that call the back-end tools, and no more. Like
 * the server at its start, it loads the system properties and initialises the database, then, by
 * its first argument:
 *   scheduled [KEY=VALUE ...]  the task engine: setBackupConfiguration(map), or setDefault() without
 *                              pairs, then scheduledBackup
 *   upgrade                    the upgrade tool: backupDuringUpgrade
 *   migrate [--console] [--production] [--server-migration]
 *                              the database-migration tool: sets its flags, then preHandle and postHandle
 *   restore FOLDER             the restore tool: BackUp's checks and helpers, the test-setup steps, stopDB
 */
package com.calvodex.servicedesk.host;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.tools.BackupUtil;
import com.calvodex.servicedesk.tools.CreateDestDb;
import com.calvodex.servicedesk.tools.CreateDestDbGUI;
import com.calvodex.servicedesk.tools.MigrationPrePostHandler;
import com.calvodex.servicedesk.tools.MigrationRestoreUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class HostExample {

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        Starter.loadSystemProperties();
        Starter.LoadJars();
        LoggerUtil.initLog("HostExample_", 10000 * 1000, true);
        PersistenceInitializer.initializeDB(SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator);
        PersistenceInitializer.initializeMickey(true);
        List<String> options = Arrays.asList(args).subList(1, args.length);
        BackUp backUp = BackUp.getInstance();
        switch (args[0]) {
            case "scheduled":
                if (options.isEmpty()) {
                    backUp.setDefault();
                } else {
                    HashMap<String, String> schedule = new HashMap<>();
                    for (String option : options) {
                        schedule.put(option.substring(0, option.indexOf('=')), option.substring(option.indexOf('=') + 1));
                    }
                    backUp.setBackupConfiguration(schedule);
                }
                try {
                    backUp.scheduledBackup(new TaskContext());
                } catch (Exception e) {
                    // The task engine reports a task that throws and goes on.
                    BackupUtil.errorMsg = String.valueOf(e);
                }
                ConsoleOut.println(BackupUtil.errorMsg == null ? "Scheduled backup done" : "Scheduled backup failed: " + BackupUtil.errorMsg);
                System.exit(BackupUtil.errorMsg == null ? 0 : 1);
                break;
            case "upgrade":
                backUp.backupDuringUpgrade();
                break;
            case "migrate":
                CreateDestDb.isConsole = options.contains("--console");
                CreateDestDbGUI.isProduction = options.contains("--production");
                CreateDestDbGUI.isServerMigration = options.contains("--server-migration");
                MigrationPrePostHandler handler = new MigrationPrePostHandler();
                handler.preHandle();
                ConsoleOut.println("preHandle done, oauthCredentialList " + MigrationPrePostHandler.oauthCredentialList);
                handler.postHandle();
                ConsoleOut.println("postHandle done");
                break;
            case "restore":
                restore(backUp, options.get(0));
                break;
            default:
                throw new IllegalArgumentException("Unknown mode " + args[0]);
        }
    }

    private static void restore(BackUp backUp, String folder) throws Exception {
        SecurityUtil masking = SecurityUtil.getInstance();
        backUp.checkTableCount();
        ConsoleOut.println("checkServerStatus: " + backUp.checkServerStatus() + ", serverstatus " + backUp.serverstatus);
        ConsoleOut.println("getDbBuildNumber: " + backUp.getDbBuildNumber());
        ConsoleOut.println("checkIsDbCorrupted: " + backUp.checkIsDbCorrupted());
        ConsoleOut.println("isUEMProductConfiguredAtDB: " + BackUp.isUEMProductConfiguredAtDB());
        ConsoleOut.println("getDefaultBackupPassword: " + masking.getMaskedContent(backUp.getDefaultBackupPassword(), SecurityUtil.MASKING_TYPE.PREFIX, 2));
        ConsoleOut.println("getPassword: " + masking.getMaskedContent(backUp.getPassword(), SecurityUtil.MASKING_TYPE.PREFIX, 2));
        ConsoleOut.println("loadBackupConfFile: " + backUp.loadBackupConfFile());
        ConsoleOut.println("checkAndCreateBackupDir: " + backUp.checkAndCreateBackupDir(folder));
        String dbserver = ConnectionUtil.getActiveDBServer();
        MigrationRestoreUtil.isdbMigration = false;
        MigrationRestoreUtil.updateReportFunctionsStatus(dbserver, ConnectionUtil.getConnection(dbserver));
        MigrationRestoreUtil.restoreRoUserConfiguration(ConnectionUtil.getConnection(dbserver));
        MigrationRestoreUtil.disableFOS(ConnectionUtil.getConnection(dbserver));
        MigrationRestoreUtil.removeCustomTrustStoreDBEntriesForTestSetup(ConnectionUtil.getConnection(dbserver));
        MigrationRestoreUtil.removeCustomTrustStoreFilesForTestSetup();
        ConsoleOut.println("test-setup steps done");
        backUp.stopDB();
        ConsoleOut.println("stopDB done");
    }
}
