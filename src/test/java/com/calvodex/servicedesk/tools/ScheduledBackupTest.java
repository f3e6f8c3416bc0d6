/*
 * Starts the host example in a child JVM with "scheduled" or "upgrade", then inspects the backup
 * folder it writes. Each test finds the one folder with the expected name prefix through
 * TestHome.only. It opens that folder's archive with the user password through TestHome.entries
 * and checks which entries the archive holds. Because entries reads every entry and marks the
 * unencrypted ones, a bare name in the list means the entry is present and opens with that
 * password. A failure shows up as exit code 1 with its message in the merged output.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The scheduled backup and the backup during an upgrade, started through the host example as the
 * task engine and the upgrade tool start them.
 */
class ScheduledBackupTest {

    @TempDir
    Path tempDir;

    /**
     * With no schedule arguments only "scheduled" is passed, which runs the default schedule.
     * Otherwise the given KEY=value pairs follow, then SCHEDULEID=1 and RETENTION=5. For example,
     * scheduled(t, "BACKUPDIR=/x", "DATABASE=true", "ATTACHMENT=false") passes scheduled
     * BACKUPDIR=/x DATABASE=true ATTACHMENT=false SCHEDULEID=1 RETENTION=5.
     */
    private static TestHome.Result scheduled(TestHome t, String... schedule) throws Exception {
        List<String> args = new ArrayList<>(Collections.singletonList("scheduled"));
        if (schedule.length > 0) {
            args.addAll(Arrays.asList(schedule));
            args.addAll(Arrays.asList("SCHEDULEID=1", "RETENTION=5"));
        }
        return t.run(Collections.emptyList(), TestHome.HOST, args.toArray(new String[0]));
    }

    @Test
    void defaultScheduledBackupGoesToTheBackupFolderThroughTheBackupTask() throws Exception {
        TestHome t = new TestHome(tempDir);
        TestHome.Result r = scheduled(t);
        assertEquals(0, r.exitCode, r.toString());
        // The default schedule writes into home/backup, in a folder named after postgres, build
        // 14000 and fullbackup; only fails unless exactly one such entry exists.
        File folder = TestHome.only(t.home.resolve("backup"), "backup_postgres_14000_fullbackup_");
        assertTrue(new File(folder, "backup_info.xml").exists());
        // The archive must hold both the SQL dump named after the test database and the seeded
        // attachment.
        List<String> entries = TestHome.entries(new File(folder, "postgres_14000_ScheduledBackup_part_1.ezip"), TestHome.USER_PASSWORD);
        assertTrue(entries.contains(t.dbName + ".sql") && entries.contains("fileAttachments/Request/1/note.txt"), entries.toString());
        // The run also leaves framework.online.backup set to true in Default_Task_Input.
        assertEquals("true", t.query("SELECT VARIABLE_VALUE FROM Default_Task_Input WHERE VARIABLE_NAME = 'framework.online.backup'"));
    }

    @Test
    void upgradeBackupIsAFullBackupIntoTheBackupFolder() throws Exception {
        TestHome t = new TestHome(tempDir);
        // "upgrade" takes no further arguments, and its full backup also goes to home/backup.
        TestHome.Result r = t.run(Collections.emptyList(), TestHome.HOST, "upgrade");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Full Backup Completed Successfully"), r.toString());
        File folder = TestHome.only(t.home.resolve("backup"), "backup_postgres_14000_fullbackup_upgrade_");
        // The upgrade archive is named after its folder plus _part_1.ezip, unlike the fixed
        // ScheduledBackup name.
        List<String> entries = TestHome.entries(new File(folder, folder.getName() + "_part_1.ezip"), TestHome.USER_PASSWORD);
        assertTrue(entries.contains(t.dbName + ".sql") && entries.contains("fileAttachments/Request/1/note.txt"), entries.toString());
    }

    /** What a configured schedule writes: folder name, archive, dump or not, attachments or not. */
    @ParameterizedTest
    @CsvSource({
        "true, false, database, postgres_14000_ScheduledBackup_part_1.ezip, true, false",
        "false, true, attachment, , false, true",
        "true, true, fullbackup, postgres_14000_ScheduledBackup_part_1.ezip, true, true",
    })
    void configuredSchedules(String database, String attachment, String kind, String archive, boolean dump, boolean attachments) throws Exception {
        // The columns are DATABASE, ATTACHMENT, the kind in the folder name, the archive name,
        // then whether the dump and the attachment must be present. An empty archive column
        // arrives as null, so the attachment-only row looks for the folder name plus _part_1.ezip.
        TestHome t = new TestHome(tempDir);
        Path target = tempDir.resolve("scheduled");
        // The target lies outside the home and does not exist before the run.
        TestHome.Result r = scheduled(t, "BACKUPDIR=" + target, "DATABASE=" + database, "ATTACHMENT=" + attachment);
        assertEquals(0, r.exitCode, r.toString());
        File folder = TestHome.only(target, "backup_postgres_14000_" + kind + "_");
        List<String> entries = TestHome.entries(new File(folder, archive == null ? folder.getName() + "_part_1.ezip" : archive), TestHome.USER_PASSWORD);
        assertEquals(dump, entries.contains(t.dbName + ".sql"), entries.toString());
        assertEquals(attachments, entries.contains("fileAttachments/Request/1/note.txt"), entries.toString());
        // Every kind of backup must carry conf/buildInfo.xml, even one with neither a dump nor
        // attachments.
        assertTrue(entries.contains("conf/buildInfo.xml"), entries.toString());
    }

    /** The bundled database: temporary files are removed, scheduled folders get binary dumps and MandatoryBackup plain ones. */
    @Test
    void bundledDatabaseBackups() throws Exception {
        TestHome t = new TestHome(tempDir);
        t.setDbParam("bundled", "true");
        // A file is left in home/tmp before the run, and the run must remove it.
        Path leftOver = Files.createDirectories(t.home.resolve("tmp")).resolve("restore_left_over.sql");
        Files.write(leftOver, "left over".getBytes(StandardCharsets.UTF_8));
        Path target = tempDir.resolve("scheduled");
        // In a folder outside the home, the bundled database is dumped in binary form, so the
        // archive holds the .dump file.
        assertEquals(0, scheduled(t, "BACKUPDIR=" + target, "DATABASE=true", "ATTACHMENT=false").exitCode);
        assertFalse(Files.exists(leftOver));
        File folder = TestHome.only(target, "backup_postgres_14000_database_");
        assertTrue(TestHome.entries(new File(folder, "postgres_14000_ScheduledBackup_part_1.ezip"), TestHome.USER_PASSWORD).contains(t.dbName + ".dump"));

        // A folder named MandatoryBackup under home/backup gets a plain .sql dump although the
        // database is still bundled. The same TestHome is reused, so only must find just the
        // folder written by this second run.
        Path mandatory = t.home.resolve("backup").resolve("MandatoryBackup");
        assertEquals(0, scheduled(t, "BACKUPDIR=" + mandatory, "DATABASE=true", "ATTACHMENT=false").exitCode);
        folder = TestHome.only(mandatory, "backup_postgres_14000_database_");
        assertTrue(TestHome.entries(new File(folder, "postgres_14000_ScheduledBackup_part_1.ezip"), TestHome.USER_PASSWORD).contains(t.dbName + ".sql"));
    }

    @Test
    void failuresAreReportedThroughErrorMsgAndMoveTheFolderToPartialBackup() throws Exception {
        TestHome t = new TestHome(tempDir);
        // A backup folder under conf is refused as an invalid location; the run exits with 1 and
        // the folder is never created.
        TestHome.Result r = scheduled(t, "BACKUPDIR=" + t.home.resolve("conf").resolve("bk"), "DATABASE=true", "ATTACHMENT=true");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Scheduled backup failed: Invalid backup Location"), r.toString());
        assertFalse(Files.exists(t.home.resolve("conf").resolve("bk")));

        Path xml = t.home.resolve("conf").resolve("backUp_files.xml");
        // Inserts, just before the closing backupfiles tag, a scheduledfiles entry for a file that
        // does not exist, marked ON_EXCEPTION_FAIL.
        Files.write(xml, new String(Files.readAllBytes(xml), StandardCharsets.UTF_8).replace("</backupfiles>",
            "<scheduledfiles name=\"file\" value=\"conf/missing.conf=ON_EXCEPTION_FAIL\"/></backupfiles>").getBytes(StandardCharsets.UTF_8));
        Path target = tempDir.resolve("scheduled");
        // An attachment-only backup then fails on that file, names it in the output and leaves
        // backup_info.xml in a partialBackup folder inside the target.
        r = scheduled(t, "BACKUPDIR=" + target, "DATABASE=false", "ATTACHMENT=true");
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("conf/missing.conf"), r.toString());
        assertTrue(Files.exists(target.resolve("partialBackup").resolve("backup_info.xml")), r.toString());

        // A password that cannot be read fails the backup, not the process that runs it.
        t.sql("UPDATE GlobalConfig SET PARAMVALUE = 'not encrypted' WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'BACKUP_PASSWORD'");
        // The default schedule reads that GlobalConfig password, so the run reports a
        // PasswordException and exits with 1.
        r = scheduled(t);
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("Scheduled backup failed: com.zoho.mickey.exception.PasswordException"), r.toString());
    }
}
