/*
 * Builds a test server home under a temporary folder. It copies server/conf and
 * server/fileAttachments from the working directory, creates a PostgreSQL database with a unique
 * name from schema.sql, and points the copied database_params.conf at it. Tests change rows
 * through sql, read them through query and change settings through setDbParam. They launch a main
 * class through run or start, which pass -Dserver.home so the child JVM reads this copy. Construct
 * only once per temporary folder, because copying into an existing home fails on the first file
 * already there.
 */
package com.calvodex.servicedesk.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;

/**
 * A temporary copy of server/ whose database_params.conf names a fresh database made from
 * server/conf/schema.sql, and the child JVMs that run the tools in it.
 */
class TestHome {

    static final String USER_PASSWORD = "Backup@2026";

    static final String HOST = "com.calvodex.servicedesk.host.HostExample";

    /** A table Request, whose name is part of the listed child RequestRI, with a row whose WorkOrder is missing. */
    static final String REQUEST_ORPHAN = "CREATE TABLE Request (WORKORDERID BIGINT); INSERT INTO Request VALUES (99);"
        + " INSERT INTO TableDetails VALUES (38, 'Request', 13); INSERT INTO ColumnDetails VALUES (10, 38, 'WORKORDERID');"
        + " INSERT INTO FKDefinition VALUES (6, 'Request_FK', 5); INSERT INTO FKColumnDefinition VALUES (6, 10, 7)";

    /**
     * Together with the process id, this counter gives each TestHome a new database name, such as
     * sdtest_4321_1 then sdtest_4321_2, so test JVMs running at the same time never share one.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();

    /**
     * Always tempDir/server.
     */
    final Path home;

    /**
     * The JDBC URL of this home's own database; tests use it to restore the url setting after
     * changing it.
     */
    final String url;

    final String dbName;

    /**
     * An in-memory copy of the copied database_params.conf. setDbParam changes it and rewrites the
     * whole file from it, so each write keeps the earlier changes.
     */
    private final Properties dbParams;

    TestHome(Path tempDir) throws Exception {
        home = tempDir.resolve("server");
        copy(Paths.get("server", "conf"), home.resolve("conf"));
        copy(Paths.get("server", "fileAttachments"), home.resolve("fileAttachments"));
        // The copy starts without backup_files.conf and cleanup_on_startup.txt, even when
        // server/conf has them.
        Files.deleteIfExists(home.resolve("conf/backup_files.conf"));
        Files.deleteIfExists(home.resolve("conf/cleanup_on_startup.txt"));
        dbParams = new Properties();
        try (InputStream in = Files.newInputStream(home.resolve("conf/database_params.conf"))) {
            dbParams.load(in);
        }
        dbName = "sdtest_" + ProcessHandle.current().pid() + "_" + COUNT.incrementAndGet();
        String base = dbParams.getProperty("url");
        url = base.substring(0, base.lastIndexOf('/') + 1) + dbName;
        String admin = base.substring(0, base.lastIndexOf('/') + 1) + "postgres";
        try (Connection c = DriverManager.getConnection(admin, dbParams.getProperty("username"), dbParams.getProperty("password"));
            Statement s = c.createStatement()) {
            // Dropping first lets the name be reused if that database already exists; the database
            // is created through the admin connection, not through its own URL.
            s.execute("DROP DATABASE IF EXISTS " + dbName);
            s.execute("CREATE DATABASE " + dbName);
        }
        // schema.sql is sent in one execute call, and the PostgreSQL driver runs the
        // semicolon-separated statements of one string in turn.
        sql(new String(Files.readAllBytes(home.resolve("conf/schema.sql")), StandardCharsets.UTF_8));
        // The URL is written last, so the file names the new database only once its schema exists.
        setDbParam("url", url);
    }

    /**
     * Properties.store writes the whole set again, so the file keeps neither its earlier comments
     * nor its order; child JVMs started afterwards see the new value.
     */
    void setDbParam(String name, String value) throws IOException {
        dbParams.setProperty(name, value);
        try (java.io.OutputStream out = Files.newOutputStream(home.resolve("conf/database_params.conf"))) {
            dbParams.store(out, null);
        }
    }

    void sql(String statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            // Several statements separated by semicolons may go in one string, as REQUEST_ORPHAN
            // does.
            s.execute(statements);
        }
    }

    /**
     * Returns the first column of each row joined with commas: rows "3" and "5" give "3,5", no
     * rows give "", and an SQL NULL appears as "null".
     */
    String query(String select) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = connect(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(select)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return String.join(",", values);
    }

    Connection connect() throws Exception {
        // Opens a new connection to this home's database on each call; callers close it.
        return DriverManager.getConnection(url, dbParams.getProperty("username"), dbParams.getProperty("password"));
    }

    /**
     * Writes two trust-store files of mail-server modules and two of other modules, in conf/ssl and
     * conf/ssl/mail; returns conf/ssl/mail.
     */
    Path writeTrustStoreFiles() throws IOException {
        // createDirectories makes both conf/ssl and conf/ssl/mail; names starting with ../ land in
        // conf/ssl, and each file holds its own name as content.
        Path ssl = Files.createDirectories(home.resolve("conf").resolve("ssl").resolve("mail"));
        for (String file : new String[] { "../INCOMING_EWS_OAUTH_MAIL_SERVER.p12", "../LDAP_SERVER.p12", "OUTGOING_JAVAMAIL_BASIC_MAIL_SERVER.jks", "PROXY_SERVER.jks" }) {
            Files.write(ssl.resolve(file), file.getBytes(StandardCharsets.UTF_8));
        }
        return ssl;
    }

    /** Runs the class's main in a child JVM with server.home set here; the exit status, then the output. */
    Result run(List<String> jvmOptions, String mainClass, String... args) throws Exception {
        Process p = start(jvmOptions, Collections.emptyMap(), mainClass, args);
        // The output is read to its end before waiting, so a child that prints a lot cannot block
        // on a full pipe. The 180-second limit starts only after the output closes; a child still
        // running then is killed and the call throws.
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(180, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IllegalStateException("The child JVM did not end");
        }
        return new Result(p.exitValue(), new String(out, StandardCharsets.UTF_8));
    }

    /** Starts the class's main in a child JVM, with these variables added to its environment. */
    Process start(List<String> jvmOptions, Map<String, String> env, String mainClass, String... args) throws Exception {
        // The child runs the java of this JVM's java.home with this JVM's class path.
        // -Dserver.home comes first, then the given options, then the main class and its
        // arguments, e.g. java -Dserver.home=<home> -cp <path> HostExample restore <folder>.
        List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dserver.home=" + home));
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Standard error is merged into standard output, which becomes Result.output, and env is
        // added to the inherited environment rather than replacing it.
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
        pb.environment().putAll(env);
        return pb.start();
    }

    /** The entry names of an archive, after checking that every entry opens with the password. */
    static List<String> entries(File archive, String password) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(archive, password.toCharArray())) {
            for (net.lingala.zip4j.model.FileHeader header : zip.getFileHeaders()) {
                // Reading each entry to its end makes zip4j decrypt it, so a wrong password throws
                // here instead of passing unnoticed.
                try (InputStream in = zip.getInputStream(header)) {
                    in.readAllBytes();
                }
                // Unencrypted entries get " (not encrypted)" appended, so a test that looks for a
                // bare name also requires that entry to be encrypted.
                names.add(header.getFileName() + (header.isEncrypted() ? "" : " (not encrypted)"));
            }
        }
        return names;
    }

    /**
     * Returns one entry, opened with the password and decoded as UTF-8 text.
     */
    static String read(File archive, String password, String entry) throws Exception {
        try (ZipFile zip = new ZipFile(archive, password.toCharArray()); InputStream in = zip.getInputStream(zip.getFileHeader(entry))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The one folder below dir whose name starts with prefix. */
    static File only(Path dir, String prefix) throws IOException {
        // Any entry counts, file or folder. Zero or several matches end the test with an
        // AssertionError that lists what was found.
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> found = new ArrayList<>();
            files.filter(p -> p.getFileName().toString().startsWith(prefix)).forEach(found::add);
            if (found.size() != 1) {
                throw new AssertionError("Expected one " + prefix + "* in " + dir + ", found " + found);
            }
            return found.get(0).toFile();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields the root first and each folder before its contents, so every
            // file's target folder already exists. The relative path is turned into a string so it
            // can be resolved against to.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    // Files.copy has no REPLACE_EXISTING here, so a file already in the target
                    // makes it throw.
                    Files.copy(p, target);
                }
            }
        }
    }

    /**
     * Holds the exit status and the merged output of one child JVM; toString puts both into
     * assertion messages.
     */
    static final class Result {

        final int exitCode;

        final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + ":\n" + output;
        }
    }
}
