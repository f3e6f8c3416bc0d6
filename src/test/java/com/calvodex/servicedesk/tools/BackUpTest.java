/*
 * Runs the backup's main class as its own process against a fresh TestHome in JUnit's temporary
 * folder and judges the run by exit status, console output and the files left behind. Most tests
 * change the source database with SQL first. They then choose the backup kind through the
 * sdp.backup.type system property and the destination through the argument after -D. Successful
 * runs are verified by opening the encrypted archive with the user's password. Refusals are
 * verified by their message and by the output folder never being created.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The command-line backup, BackUp.main, run as the README starts it.
 */
class BackUpTest {

    /**
     * JUnit creates and removes this folder for each test, so every home and output folder starts
     * empty.
     */
    @TempDir
    Path tempDir;

    /**
     * Full and trimmed backups differ only in the type passed here as a system property; the
     * folder follows -D as a program argument.
     */
    private TestHome.Result backup(TestHome t, String type, String folder) throws Exception {
        return t.run(Collections.singletonList("-Dsdp.backup.type=" + type), BackUp.class.getName(), "-D", folder);
    }

    @Test
    void fullBackupWritesInfoAndAnArchiveThatOpensWithTheUsersPassword() throws Exception {
        TestHome t = new TestHome(tempDir);
        // A trailing separator is the usual form of the folder argument;
        // trimmedBackupLeavesTheAttachmentsOut covers the form without one.
        TestHome.Result r = backup(t, "--full", tempDir.resolve("out") + File.separator);
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Full Backup Completed Successfully"), r.toString());

        // Only the prefix is fixed, because the folder name ends with the minute of the run in
        // MM_dd_yyyy_HH_mm form.
        File folder = TestHome.only(tempDir.resolve("out"), "backup_postgres_14000_fullbackup_");
        String info = new String(Files.readAllBytes(new File(folder, "backup_info.xml").toPath()));
        // Each value must agree with the test home: postgres from its url, build 14000 from
        // buildInfo.xml, and the table count the backup recorded.
        assertTrue(info.contains("<database>" + t.dbName + "</database>") && info.contains("<build-number>14000</build-number>")
            && info.contains("<db-server>postgres</db-server>") && info.contains("<number-of-table>37</number-of-table>"), info);
        // The archive is named after its folder with a _part_1 suffix.
        File archive = new File(folder, folder.getName() + "_part_1.ezip");
        List<String> entries = TestHome.entries(archive, TestHome.USER_PASSWORD);
        // The dump sits at the archive root, named after the database, and the other entries are
        // paths relative to the server home.
        assertTrue(entries.containsAll(Arrays.asList(t.dbName + ".sql", "conf/buildInfo.xml", "conf/sdp_backup_cleanup.properties",
            "fileAttachments/Request/1/note.txt")), entries.toString());
        // Reading one entry's content, not just the listing, proves that the password decrypts the
        // data.
        assertTrue(TestHome.read(archive, TestHome.USER_PASSWORD, t.dbName + ".sql").contains("CREATE TABLE public.globalconfig"));
    }

    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void anEmptyOrMissingFolderArgumentBacksUpIntoTheDefaultBackupFolder(boolean given) throws Exception {
        TestHome t = new TestHome(tempDir);
        // given=true passes -D with an empty string and given=false passes no program arguments;
        // both must fall back to the backup folder under the server home.
        TestHome.Result r = t.run(Collections.singletonList("-Dsdp.backup.type=--full"), BackUp.class.getName(),
            given ? new String[] { "-D", "" } : new String[0]);
        assertEquals(0, r.exitCode, r.toString());
        TestHome.only(t.home.resolve("backup"), "backup_postgres_14000_fullbackup_");
    }

    @Test
    void trimmedBackupLeavesTheAttachmentsOut() throws Exception {
        TestHome t = new TestHome(tempDir);
        // A folder without a trailing separator: the backup still goes inside it.
        TestHome.Result r = backup(t, "--trim", tempDir.resolve("out").toString());
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Trimmed Backup Completed Successfully"), r.toString());
        // A trimmed backup's folder name carries database where a full one carries fullbackup.
        File folder = TestHome.only(tempDir.resolve("out"), "backup_postgres_14000_database_");
        List<String> entries = TestHome.entries(new File(folder, folder.getName() + "_part_1.ezip"), TestHome.USER_PASSWORD);
        assertTrue(entries.containsAll(Arrays.asList(t.dbName + ".sql", "conf/buildInfo.xml", "conf/backUp_files.xml")), entries.toString());
        // Leaving out the fileAttachments entries is what separates a trimmed backup from a full
        // one.
        assertFalse(entries.stream().anyMatch(e -> e.startsWith("fileAttachments")), entries.toString());
    }

    /** Each state that main refuses, set up by SQL, with its exit status and message; no backup is written. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "UPDATE GlobalConfig SET PARAMVALUE = '13000' WHERE PARAMETER = 'NEW_BUILD_NO' | 1 | Build Number mismatch found in DB and backupinfo.xml",
        "UPDATE ServerStatus SET STATUS = 6 | 1 | ServerStatus indicates server is migration failed setup",
        "UPDATE ServerStatus SET STATUS = 7 | 1 | Please start and stop the application service once before proceeding backup",
        "UPDATE ServerStatus SET STATUS = 1 | 1 | ServerStatus indicates server is running",
        "UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'IS_DB_CORRUPTED' | 1 | Backup failed as DB is corrupted",
        "INSERT INTO Task_Input VALUES (7, 99, 3) | 1 | ERRORCODE:1007: Data inconsistency in Framework tables",
        "INSERT INTO WorkOrderHistory VALUES (7, 99, 'CREATE') | 1 | ERRORCODE:1008: Data inconsistency in Application tables",
        TestHome.REQUEST_ORPHAN + " | 1 | Data Inconsistency Found : Request.WORKORDERID",
        "DELETE FROM GlobalConfig WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'BACKUP_PASSWORD' | 1 | Kindly change the default backup password to proceed backup",
        "DELETE FROM GlobalConfig WHERE PARAMETER = 'BACKUP_PASSWORD' | 1 | Kindly change the default backup password to proceed backup",
        "UPDATE GlobalConfig SET PARAMVALUE = (SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DEFAULT_CREDENTIALS') WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'BACKUP_PASSWORD' | 1 | Kindly change the default backup password to proceed backup",
    })
    void refusals(String setup, int exitCode, String message) throws Exception {
        // The last three rows reach the same default-password refusal in three ways: removing the
        // BACKUPSCHEDULE password row, removing every BACKUP_PASSWORD row, or copying the
        // DEFAULT_CREDENTIALS value into it.
        TestHome t = new TestHome(tempDir);
        t.sql(setup);
        TestHome.Result r = backup(t, "--full", tempDir.resolve("out") + File.separator);
        assertEquals(exitCode, r.exitCode, r.toString());
        assertTrue(r.output.contains(message), r.toString());
        // The refusal comes before the output folder is created, so no partial backup is left
        // there.
        assertFalse(tempDir.resolve("out").toFile().exists(), "no backup folder");
    }

    @Test
    void refusedWhileAServerAnswersOnTheHandshakePort() throws Exception {
        TestHome t = new TestHome(tempDir);
        // Port 0 lets the system choose a free loopback port; passing that port as handshake.port
        // gives main a listener to find, so it reports a running server.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TestHome.Result r = t.run(Arrays.asList("-Dsdp.backup.type=--full", "-Dhandshake.port=" + server.getLocalPort()),
                BackUp.class.getName(), "-D", tempDir.resolve("out").toString());
            assertEquals(1, r.exitCode, r.toString());
            assertTrue(r.output.contains("Server seems to be running. Please shutdown server"), r.toString());
        }
    }

    @Test
    void refusedInsideTheServerHomeOutsideItsBackupFolders() throws Exception {
        TestHome t = new TestHome(tempDir);
        // conf/bk lies inside the server home but outside its backup folders, so the path is
        // refused and never created.
        TestHome.Result r = backup(t, "--full", t.home.resolve("conf").resolve("bk") + File.separator);
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Invalid Backup Path"), r.toString());
        assertFalse(t.home.resolve("conf").resolve("bk").toFile().exists());
    }

    @Test
    void knownOrphansAreDeletedAndARemoteServerMayKeepTheDefaultPassword() throws Exception {
        TestHome t = new TestHome(tempDir);
        // The statement adds RequestRI row 7 as an orphan, marks the server as remote and removes
        // the backup password row; the backup must delete row 7, leaving 1 and 2.
        t.sql("INSERT INTO RequestRI VALUES (7, 99, 1); UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'IsRemoteServer';"
            + " DELETE FROM GlobalConfig WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'BACKUP_PASSWORD'");
        TestHome.Result r = backup(t, "--full", tempDir.resolve("out") + File.separator);
        assertEquals(0, r.exitCode, r.toString());
        assertEquals("1,2", t.query("SELECT ITEMID FROM RequestRI ORDER BY ITEMID"));
        File folder = TestHome.only(tempDir.resolve("out"), "backup_postgres_14000_fullbackup_");
        // Opening the archive with the default password, not USER_PASSWORD, shows that the remote
        // server kept the default.
        TestHome.entries(new File(folder, folder.getName() + "_part_1.ezip"), "SDP123!");
    }

    @Test
    void theEndpointProductNoticeIsShownOnlyWhenStartedThroughTheScript() throws Exception {
        TestHome t = new TestHome(tempDir);
        // Filling in this url makes the notice appear when sdp.backup.type is given.
        t.sql("UPDATE ServiceActionConfig SET PARAM_VALUE = 'https://uem.example.com:8383' WHERE PARAM_KEY = 'url'");
        TestHome.Result r = backup(t, "--trim", tempDir.resolve("out") + File.separator);
        assertTrue(r.output.contains("application alone will be taken here"), r.toString());
        // Without the sdp.backup.type property the run is treated as not started through the
        // script: the notice is absent and the not-configured message appears.
        r = t.run(Collections.emptyList(), BackUp.class.getName(), "-D", tempDir.resolve("out2") + File.separator);
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("DC is not configured") && !r.output.contains("application alone"), r.toString());
    }

    @Test
    void anExistingArchiveFailsTheBackupAndItsFolderMovesToPartialBackup() throws Exception {
        TestHome t = new TestHome(tempDir);
        long now = System.currentTimeMillis();
        // An archive is placed in the folders for both this minute and the next one, so the backup
        // collides whichever minute its timestamp falls in.
        for (long time : new long[] { now, now + 60000 }) {
            String name = "backup_postgres_14000_fullbackup_" + new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date(time));
            Path folder = Files.createDirectories(tempDir.resolve("out").resolve(name));
            Files.write(folder.resolve(name + "_part_1.ezip"), new byte[] { 1 });
        }
        TestHome.Result r = backup(t, "--full", tempDir.resolve("out") + File.separator);
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("already exists"), r.toString());
        // The failed run's folder becomes partialBackup, and its backup_info.xml shows it was
        // written before the failure.
        assertTrue(tempDir.resolve("out").resolve("partialBackup").resolve("backup_info.xml").toFile().exists(), r.toString());
    }

    @Test
    void anInterruptedBackupIsRemovedAtTheNextStart() throws Exception {
        TestHome t = new TestHome(tempDir);
        Path bin = Files.createDirectories(tempDir.resolve("bin"));
        Path slowDump = bin.resolve("pg_dump");
        // This script, put first on PATH, stands for pg_dump and sleeps 60 seconds, holding the
        // backup in its dump step.
        Files.write(slowDump, "#!/bin/sh\nexec sleep 60\n".getBytes());
        slowDump.toFile().setExecutable(true);
        Process p = t.start(Collections.singletonList("-Dsdp.backup.type=--full"),
            Collections.singletonMap("PATH", bin + File.pathSeparator + System.getenv("PATH")), BackUp.class.getName(), "-D",
            tempDir.resolve("out") + File.separator);
        File info = null;
        // Polls every 100 ms for up to 60 seconds, until the single output folder holds
        // backup_info.xml.
        for (int i = 0; i < 600 && info == null; i++) {
            Thread.sleep(100);
            File[] found = tempDir.resolve("out").toFile().listFiles();
            info = found != null && found.length == 1 && new File(found[0], "backup_info.xml").exists() ? found[0] : null;
        }
        // Descendants are killed first so that the sleeping script does not outlive the backup
        // process.
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly().waitFor(30, TimeUnit.SECONDS);
        assertTrue(info != null && info.exists(), "the backup folder was written before the interruption");

        // The next backup, even a trimmed one into another folder, must remove the interrupted
        // backup's folder.
        TestHome.Result r = backup(t, "--trim", tempDir.resolve("out2") + File.separator);
        assertEquals(0, r.exitCode, r.toString());
        assertFalse(info.exists(), "the interrupted backup's folder is removed");
    }
}
