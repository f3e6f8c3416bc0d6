/*
 * Runs the host example's restore mode in a child JVM against a fresh TestHome, then checks what
 * it prints and what it leaves in the database and on disk. Each test builds its TestHome in its
 * own temporary folder and may change rows first through TestHome.sql. It then calls run with
 * "restore" and a target folder, and reads the exit code and the merged output. Expected lines are
 * matched with a trailing newline, so a longer value such as "serverstatus 30" cannot pass for
 * "serverstatus 3". The stopDB test also calls BackUp in this JVM, on a PostgreSQL cluster that it
 * creates and drops itself.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The restore tool's calls (BackUp's checks and helpers, MigrationRestoreUtil's test-setup steps,
 * stopDB), made through the host example's restore mode.
 */
class RestoreTest {

    /**
     * JUnit gives each test method a new folder here, and TestHome always builds under
     * tempDir/server, so each test can make only one TestHome.
     */
    @TempDir
    Path tempDir;

    @Test
    void checksAndTestSetupSteps() throws Exception {
        TestHome t = new TestHome(tempDir);
        // The returned conf/ssl/mail path is kept so that the last assertions can check which of
        // the four trust-store files the restore removed.
        Path ssl = t.writeTrustStoreFiles();
        // The folder does not exist yet, so checkAndCreateBackupDir has to create it, which the
        // isDirectory assertion then confirms.
        Path folder = tempDir.resolve("restored").resolve("backup");
        TestHome.Result r = t.run(Collections.emptyList(), TestHome.HOST, "restore", folder.toString());
        assertEquals(0, r.exitCode, r.toString());
        // These values come from the fresh schema: status 3, build 14000, no corruption flag and
        // no UEM URL. Both passwords are printed masked after their first two characters.
        for (String line : new String[] { "checkServerStatus: true, serverstatus 3", "getDbBuildNumber: 14000", "checkIsDbCorrupted: false",
            "isUEMProductConfiguredAtDB: false", "getDefaultBackupPassword: SD*****", "getPassword: Ba*********", "loadBackupConfFile: null",
            "checkAndCreateBackupDir: true", "stopDB done" }) {
            assertTrue(r.output.contains(line + "\n"), line + " in " + r);
        }
        assertTrue(Files.isDirectory(folder));

        // TestHome.query joins the first column of each row with commas, so this string is the
        // three concatenated rows in sorted order.
        assertEquals("MSSQLDB true,POSTGRESQLDB false,ROUser false",
            t.query("SELECT CATEGORY || ' ' || PARAMVALUE FROM ReportModuleConfiguration ORDER BY 1"));
        assertEquals("Disabled", t.query("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY = 'HAMODE'"));
        assertEquals("0", t.query("SELECT COUNT(*) FROM FOSNodeDetails"));
        // Only trust store 3 is left in CUSTOMTRUSTSTORE; any other remaining id would show up
        // after a comma.
        assertEquals("3", t.query("SELECT TRUSTSTOREID FROM CUSTOMTRUSTSTORE ORDER BY 1"));
        // The two files whose names end in MAIL_SERVER are removed from conf/ssl and from
        // conf/ssl/mail, while the LDAP and proxy files stay.
        assertFalse(Files.exists(ssl.resolve("../INCOMING_EWS_OAUTH_MAIL_SERVER.p12")) || Files.exists(ssl.resolve("OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER.jks")));
        assertTrue(Files.exists(ssl.resolve("../LDAP_SERVER.p12")) && Files.exists(ssl.resolve("PROXY_SERVER.jks")));
    }

    /** What each check answers in another state of the database, or for another folder. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "UPDATE ServerStatus SET STATUS = 6 | | checkServerStatus: false, serverstatus 6",
        "DELETE FROM ServerStatus | | checkServerStatus: true, serverstatus 3",
        "DELETE FROM GlobalConfig WHERE PARAMETER = 'NEW_BUILD_NO' | | getDbBuildNumber: 0",
        "UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'IS_DB_CORRUPTED' | | checkIsDbCorrupted: true",
        "UPDATE ServiceActionConfig SET PARAM_VALUE = 'https://uem.example.com:8383' | | isUEMProductConfiguredAtDB: true",
        "UPDATE ServiceActionConfig SET PARAM_VALUE = 'not a url' | | isUEMProductConfiguredAtDB: false",
        "DELETE FROM GlobalConfig WHERE CATEGORY = 'BACKUPSCHEDULE' AND PARAMETER = 'BACKUP_PASSWORD' | | getPassword: SD*****",
        "SELECT 1 | conf/restored | checkAndCreateBackupDir: false",
    })
    void checkBranches(String setup, String folderInHome, String line) throws Exception {
        // Each row gives a setup statement, an optional folder inside the home and the expected
        // output line, split at '|'. A row that deletes ServerStatus still expects status 3, the
        // same value the fresh schema reports.
        TestHome t = new TestHome(tempDir);
        // The last row's "SELECT 1" changes nothing; that row differs only in its folder.
        t.sql(setup);
        // An empty middle column arrives as null and selects tempDir/restored, outside the home;
        // conf/restored inside the home makes checkAndCreateBackupDir answer false.
        String folder = folderInHome == null ? tempDir.resolve("restored").toString() : t.home.resolve(folderInHome).toString();
        TestHome.Result r = t.run(Collections.emptyList(), TestHome.HOST, "restore", folder);
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains(line + "\n"), line + " in " + r);
    }

    @Test
    void checkTableCountExitsWhenTableDetailsIsEmpty() throws Exception {
        TestHome t = new TestHome(tempDir);
        // With no rows in TableDetails the restore exits with 1 before any check is printed, as
        // the missing checkServerStatus line shows.
        t.sql("DELETE FROM TableDetails");
        TestHome.Result r = t.run(Collections.emptyList(), TestHome.HOST, "restore", tempDir.resolve("restored").toString());
        assertEquals(1, r.exitCode, r.toString());
        assertTrue(r.output.contains("0 tables found...Please start and stop the server once") && !r.output.contains("checkServerStatus"), r.toString());
    }

    /** stopDB stops a bundled PostgreSQL with the configured command; on mssql it returns at once. */
    @Test
    void stopDBStopsTheBundledDatabaseServer() throws Exception {
        // The test is skipped, not failed, unless pg_createcluster exists and the JVM runs as
        // root.
        Assumptions.assumeTrue(new File("/usr/bin/pg_createcluster").exists() && "root".equals(System.getProperty("user.name")),
            "a second cluster needs pg_createcluster, as root");
        // The version is the last subfolder name of /usr/lib/postgresql in string order; the
        // cluster is named stoptest.
        String[] versions = new File("/usr/lib/postgresql").list();
        Arrays.sort(versions);
        String version = versions[versions.length - 1];
        String stop = "pg_ctlcluster " + version + " stoptest stop";
        TestHome t = new TestHome(tempDir);
        t.setDbParam("bundled", "true");
        t.setDbParam("stop.command", stop);
        // Any stoptest cluster that already exists is dropped first; the exit code is ignored
        // because usually there is none.
        command("pg_dropcluster", "--stop", version, "stoptest");
        assertEquals(0, command("pg_createcluster", version, "stoptest", "--start"));
        try {
            assertTrue(clusterOnline(version));
            // stopDB runs in this JVM, so server.home must point at the test home. The old value
            // is put back in finally, as "" when it was unset, because System.setProperty rejects
            // a null value.
            String oldHome = System.getProperty("server.home");
            System.setProperty("server.home", t.home.toString());
            try {
                // With an SQL Server URL, stopDB must return without running stop.command, so the
                // cluster is still online afterwards.
                t.setDbParam("url", "jdbc:sqlserver://localhost:1433;databaseName=servicedesk");
                BackUp.getInstance().stopDB();
                assertTrue(clusterOnline(version), "mssql is not stopped from here");
            } finally {
                System.setProperty("server.home", oldHome == null ? "" : oldHome);
            }
            // With the PostgreSQL URL back in place, the restore in the child JVM calls stopDB,
            // which must run stop.command and take the cluster offline.
            t.setDbParam("url", t.url);
            TestHome.Result r = t.run(Collections.emptyList(), TestHome.HOST, "restore", tempDir.resolve("restored").toString());
            assertEquals(0, r.exitCode, r.toString());
            assertFalse(clusterOnline(version), r.toString());
        } finally {
            // The cluster is dropped with --stop whatever the assertions did.
            command("pg_dropcluster", "--stop", version, "stoptest");
        }
    }

    /**
     * pg_lsclusters -h prints one line per cluster with no header. The line for this cluster
     * starts with the version and "stoptest", and contains " online " while it runs. The output is
     * read to its end before waitFor, so a full pipe cannot stall the child.
     */
    private static boolean clusterOnline(String version) throws Exception {
        Process p = new ProcessBuilder("pg_lsclusters", "-h").redirectErrorStream(true).start();
        List<String> lines = Arrays.asList(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n"));
        p.waitFor();
        return lines.stream().anyMatch(l -> l.startsWith(version + " stoptest ") && l.contains(" online "));
    }

    /**
     * Runs a command with its output discarded, blocks until it ends and returns its exit code.
     */
    private static int command(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        return p.waitFor();
    }
}
