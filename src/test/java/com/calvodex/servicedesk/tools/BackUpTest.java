package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line backup, BackUp.main, run as the README starts it.
 */
class BackUpTest {

    @TempDir
    Path tempDir;

    private TestHome.Result backup(TestHome t, String type, String folder) throws Exception {
        return t.run(Collections.singletonList("-Dsdp.backup.type=" + type), BackUp.class.getName(), "-D", folder);
    }

    @Test
    void fullBackupWritesInfoAndAnArchiveThatOpensWithTheUsersPassword() throws Exception {
        TestHome t = new TestHome(tempDir);
        TestHome.Result r = backup(t, "--full", tempDir.resolve("out") + File.separator);
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("Full Backup Completed Successfully"), r.toString());

        File folder = TestHome.only(tempDir.resolve("out"), "backup_postgres_14000_fullbackup_");
        String info = new String(Files.readAllBytes(new File(folder, "backup_info.xml").toPath()));
        assertTrue(info.contains("<database>" + t.dbName + "</database>") && info.contains("<build-number>14000</build-number>")
            && info.contains("<db-server>postgres</db-server>") && info.contains("<number-of-table>37</number-of-table>"), info);
        File archive = new File(folder, folder.getName() + "_part_1.ezip");
        List<String> entries = TestHome.entries(archive, TestHome.USER_PASSWORD);
        assertTrue(entries.containsAll(Arrays.asList(t.dbName + ".sql", "conf/buildInfo.xml", "conf/sdp_backup_cleanup.properties",
            "fileAttachments/Request/1/note.txt")), entries.toString());
        assertTrue(TestHome.read(archive, TestHome.USER_PASSWORD, t.dbName + ".sql").contains("CREATE TABLE public.globalconfig"));
    }

    @Test
    void emptyFolderArgumentBacksUpIntoTheDefaultBackupFolder() throws Exception {
        TestHome t = new TestHome(tempDir);
        TestHome.Result r = backup(t, "--full", "");
        assertEquals(0, r.exitCode, r.toString());
        TestHome.only(t.home.resolve("backup"), "backup_postgres_14000_fullbackup_");
    }
}
