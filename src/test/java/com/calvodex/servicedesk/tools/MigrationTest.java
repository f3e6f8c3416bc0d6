/*
 * Runs the migration handler through TestHome.HOST as its own process, with a source TestHome and
 * a destination TestHome. Each test checks the exit status, the output and the rows left in both
 * databases. options puts the destination url first, and migrate turns a space-separated flag
 * string into arguments after the migrate command. The dialog tests use one Xvfb display started
 * for the whole class. startDisplay reads the display number and waits until xdotool can reach it.
 * On any failure it leaves display null, so those tests are skipped rather than failed. xdotool
 * finds the error dialog by its title and clicks its OK button.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * MigrationPrePostHandler, called through the host example as the database-migration tool calls
 * it, from a source database to a destination database, both made from schema.sql. Its dialogs
 * are shown on an Xvfb display and closed with xdotool.
 */
class MigrationTest {

    /**
     * Shared by all tests and destroyed once in stopDisplay.
     */
    private static Process xvfb;

    /**
     * Colon-prefixed display number, or null when Xvfb could not be started or read; xdotool
     * passes it as DISPLAY.
     */
    private static String display;

    @TempDir
    Path tempDir;

    @BeforeAll
    static void startDisplay() {
        try {
            // -displayfd 1 makes Xvfb write the display number it chose to standard output, which
            // the next line reads; -noreset keeps the server up when its last client disconnects.
            xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-noreset", "-screen", "0", "1024x768x24")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // readLine blocks until Xvfb prints the number; if the stream ends first, the null
            // line makes trim throw and the catch clears display.
            display = ":" + new BufferedReader(new InputStreamReader(xvfb.getInputStream(), StandardCharsets.UTF_8)).readLine().trim();
            // The display is used once it answers a client.
            for (int i = 0; i < 100 && xdotool("getdisplaygeometry") == null; i++) {
                // Up to 100 tries 100 ms apart, about 10 seconds; if the display never answers,
                // display stays set and the dialog search later fails instead of being skipped.
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // Any failure, such as Xvfb missing from PATH, leaves display null so that
            // stopsWithADialog is skipped by its assumption.
            display = null;
        }
    }

    @AfterAll
    static void stopDisplay() {
        if (xvfb != null) {
            xvfb.destroy();
        }
    }

    private static List<String> options(TestHome dest, String... more) {
        // The destination url is always the first JVM option, and any extra options follow it.
        List<String> options = new ArrayList<>(Collections.singletonList("-Ddest.db.url=" + dest.url));
        options.addAll(Arrays.asList(more));
        return options;
    }

    private static String[] migrate(String options) {
        List<String> args = new ArrayList<>(Collections.singletonList("migrate"));
        // An empty string yields just migrate, because "".split(" ") would add one empty argument;
        // "--production --server-migration" yields migrate, --production, --server-migration.
        if (!options.isEmpty()) {
            args.addAll(Arrays.asList(options.split(" ")));
        }
        return args.toArray(new String[0]);
    }

    @Test
    void preHandleChecksTheSourceAndRemovesTheKnownOrphans() throws Exception {
        TestHome t = new TestHome(tempDir);
        TestHome dest = new TestHome(tempDir.resolve("dest"));
        // A leftover DestDb.conf is written so that its removal can be checked below.
        Files.write(t.home.resolve("conf").resolve("DestDb.conf"), "url=old".getBytes(StandardCharsets.UTF_8));
        // Both tables get orphan row 7; with WorkOrderHistory named in sdp.skiptable.val, neither
        // row stops the migration, and both are deleted, leaving 1 and 2.
        t.sql("INSERT INTO RequestRI VALUES (7, 99, 1); INSERT INTO WorkOrderHistory VALUES (7, 99, 'CREATE')");
        TestHome.Result r = t.run(options(dest, "-Dsdp.skiptable.val=WorkOrderHistory"), TestHome.HOST, "migrate");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains("NONE FOUND") && r.output.contains("postHandle done"), r.toString());
        // The two credential ids may appear in either order, so the pattern accepts both; (?s)
        // lets .* cross line breaks.
        assertTrue(r.output.matches("(?s).*oauthCredentialList \\[(101, 102|102, 101)\\].*"), r.toString());
        assertFalse(Files.exists(t.home.resolve("conf").resolve("DestDb.conf")));
        assertEquals("1,2", t.query("SELECT ITEMID FROM RequestRI ORDER BY 1"));
        assertEquals("1,2", t.query("SELECT HISTORYID FROM WorkOrderHistory ORDER BY 1"));
    }

    @Test
    void postHandleOfAServerMigrationPreparesTheDestinationAndBacksUpTheFiles() throws Exception {
        TestHome t = new TestHome(tempDir);
        TestHome dest = new TestHome(tempDir.resolve("dest"));
        // Trust-store files are written under the source home so that the file backup's contents
        // can be checked.
        Path ssl = t.writeTrustStoreFiles();
        TestHome.Result r = t.run(options(dest), TestHome.HOST, "migrate", "--server-migration");
        assertEquals(0, r.exitCode, r.toString());
        assertEquals("MSSQLDB", dest.query("SELECT CATEGORY FROM ReportModuleConfiguration WHERE PARAMETER = 'FUNCTIONS'"));
        assertEquals("false", dest.query("SELECT PARAMVALUE FROM ReportModuleConfiguration WHERE PARAMETER = 'Use_ROUser'"));
        // Only the destination changes: HA is disabled there, while the source's HAConfig below
        // stays Enabled.
        assertEquals("Disabled", dest.query("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY = 'HAMODE'"));
        assertEquals("0", dest.query("SELECT COUNT(*) FROM FOSNodeDetails"));
        // A server migration leaves only trust-store row 3 in the destination, while the
        // migrationKinds rows expect 1, 2 and 3.
        assertEquals("3", dest.query("SELECT TRUSTSTOREID FROM CUSTOMTRUSTSTORE ORDER BY 1"));
        assertEquals("Enabled", t.query("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY = 'HAMODE'"));

        // The file backup is written under the source home and opens with the user's backup
        // password.
        List<String> entries = TestHome.entries(t.home.resolve("dbMigrationFileBackup").resolve("dbMigrationFileBackup.ezip").toFile(), TestHome.USER_PASSWORD);
        // Sorting makes the comparison independent of the order of entries in the archive.
        Collections.sort(entries);
        // Only two of the trust-store files are archived; others, such as the mail-server file
        // checked next, stay on disk but are left out.
        assertEquals(Arrays.asList("conf/backUp_files.xml", "conf/ssl/LDAP_SERVER.p12", "conf/ssl/mail/PROXY_SERVER.jks",
            "fileAttachments/Request/1/note.txt"), entries);
        assertTrue(Files.exists(ssl.resolve("OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER.jks")), "a migration deletes no trust-store file");
    }

    /** Production and plain (not server) migrations: the credential list, the trust-store rows and the file backup. */
    @ParameterizedTest
    @CsvSource({
        "--production --server-migration, 'oauthCredentialList []', '1,2,3', true",
        "'', 'oauthCredentialList [10', '1,2,3', false",
    })
    void migrationKinds(String options, String oauthList, String trustStoreIds, boolean fileBackup) throws Exception {
        TestHome t = new TestHome(tempDir);
        TestHome dest = new TestHome(tempDir.resolve("dest"));
        // The second CSV row's empty string gives a plain migration with no flags.
        TestHome.Result r = t.run(options(dest), TestHome.HOST, migrate(options));
        assertEquals(0, r.exitCode, r.toString());
        // A production server migration must print an empty list, while the plain row checks only
        // that the list starts with 10.
        assertTrue(r.output.contains(oauthList), r.toString());
        assertEquals(trustStoreIds, dest.query("SELECT TRUSTSTOREID FROM CUSTOMTRUSTSTORE ORDER BY 1"));
        // Only the production server migration row expects the dbMigrationFileBackup archive.
        assertEquals(fileBackup, Files.exists(t.home.resolve("dbMigrationFileBackup").resolve("dbMigrationFileBackup.ezip")));
        // Every migration kind disables HA on the destination.
        assertEquals("Disabled", dest.query("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY = 'HAMODE'"));
    }

    /** The stops in console mode, where no dialog is shown: each ends the migration before postHandle, with exit status 0. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "UPDATE ServerStatus SET STATUS = 6 | SEVERE : Migration over upgrade failed setup is not possible",
        "UPDATE GlobalConfig SET PARAMVALUE = '13000' WHERE PARAMETER = 'AE_BUILDNUMBER' | SEVERE : Build Number mismatch found between backup buildnumber and database buildnumber",
        TestHome.REQUEST_ORPHAN + " | Data Inconsistency Found : Request.WORKORDERID",
        "UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'IS_DB_CORRUPTED' | SEVERE : Migration over corrupted PostgresDb is not possible",
        "INSERT INTO Task_Input VALUES (7, 99, 3) | ERRORCODE:1007: Data inconsistency in Framework tables",
        "INSERT INTO WorkOrderHistory VALUES (7, 99, 'CREATE') | ERRORCODE:1008: Data inconsistency in Application tables",
        "INSERT INTO Task_Input VALUES (7, 99, 3); INSERT INTO WorkOrderHistory VALUES (7, 99, 'CREATE') | ERRORCODE:1006: Data inconsistency in Framework and Application tables",
    })
    void stopsInConsoleMode(String setup, String message) throws Exception {
        TestHome t = new TestHome(tempDir);
        TestHome dest = new TestHome(tempDir.resolve("dest"));
        // The last row combines both orphan inserts and expects code 1006 instead of 1007 or 1008.
        t.sql(setup);
        // --console shows no dialog, so each stop only logs its message and the process ends with
        // status 0.
        TestHome.Result r = t.run(options(dest), TestHome.HOST, "migrate", "--console");
        assertEquals(0, r.exitCode, r.toString());
        assertTrue(r.output.contains(message) && !r.output.contains("postHandle done"), r.toString());
        // The destination HAConfig is still Enabled, which shows that the stop came before
        // postHandle could change it.
        assertEquals("Enabled", dest.query("SELECT PARAMVALUE FROM HAConfig WHERE CATEGORY = 'HAMODE'"));
    }

    /** The stops that show an error dialog: the migration waits for it, then ends with exit status 0. */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "UPDATE ServerStatus SET STATUS = 6 | SEVERE : Migration over upgrade failed setup is not possible",
        "UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'IS_DB_CORRUPTED' | SEVERE : Migration over corrupted PostgresDb is not possible",
        "UPDATE GlobalConfig SET PARAMVALUE = '13000' WHERE PARAMETER = 'AE_BUILDNUMBER' | SEVERE : Build Number mismatch found between backup buildnumber and database buildnumber",
    })
    void stopsWithADialog(String setup, String message) throws Exception {
        // Skipped rather than failed when startDisplay left display null.
        Assumptions.assumeTrue(display != null, "Xvfb is needed to show the dialog");
        TestHome t = new TestHome(tempDir);
        TestHome dest = new TestHome(tempDir.resolve("dest"));
        t.sql(setup);
        // DISPLAY sends the child process's windows to the Xvfb server.
        Process p = t.start(options(dest), Collections.singletonMap("DISPLAY", display), TestHome.HOST, "migrate");
        // Output is read on another thread so that a full pipe cannot block the child while the
        // dialog is awaited.
        CompletableFuture<byte[]> output = CompletableFuture.supplyAsync(() -> {
            try {
                return p.getInputStream().readAllBytes();
            } catch (Exception e) {
                return new byte[0];
            }
        });
        String window = null;
        for (int i = 0; i < 300 && window == null && p.isAlive(); i++) {
            Thread.sleep(100);
            // Looks for a visible window titled exactly Error every 100 ms for up to 30 seconds,
            // stopping early if the process exits.
            window = xdotool("search", "--onlyvisible", "--name", "^Error$");
        }
        // When the process has already ended, its output goes into the failure message to show why
        // no dialog came.
        assertNotNull(window, () -> "the error dialog is shown: " + (p.isAlive() ? "" : new String(output.join(), StandardCharsets.UTF_8)));
        // A click that comes before the dialog is ready to take it is lost, so the OK button is
        // clicked until the dialog closes.
        for (int i = 0; i < 30 && !p.waitFor(1, TimeUnit.SECONDS); i++) {
            // With --shell the lines are WINDOW, X, Y, WIDTH, HEIGHT and SCREEN, so indexes 3 and
            // 4 hold WIDTH= and HEIGHT=.
            String[] geometry = xdotool("getwindowgeometry", "--shell", window).split("\n");
            int width = Integer.parseInt(geometry[3].substring("WIDTH=".length()));
            int height = Integer.parseInt(geometry[4].substring("HEIGHT=".length()));
            // Clicks the horizontal centre 25 pixels above the bottom edge, where the OK button
            // sits; in a 300x120 window that is 150,95.
            xdotool("mousemove", "--window", window, String.valueOf(width / 2), String.valueOf(height - 25), "click", "1");
        }
        // After the click loop, the process gets up to 10 more seconds to end.
        assertTrue(p.waitFor(10, TimeUnit.SECONDS), "the OK button closes the dialog");
        // output.get() returns once the stream closes at process exit.
        String out = new String(output.get(), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);
        assertTrue(out.contains(message) && !out.contains("postHandle done"), out);
    }

    /** The output of xdotool on the display, or null when it fails. */
    private static String xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Collections.singletonList("xdotool"));
        command.addAll(Arrays.asList(args));
        // Standard error is discarded so that failed searches print nothing.
        ProcessBuilder pb = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        // Uses the class's display, which startDisplay has already set from Xvfb's output before
        // its polling calls.
        pb.environment().put("DISPLAY", display);
        Process p = pb.start();
        // All output is read before waitFor so that a full pipe cannot stall xdotool.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A nonzero status and empty output both give null, which the polling loops treat as not
        // found yet.
        return p.waitFor() == 0 && !out.isEmpty() ? out : null;
    }
}
