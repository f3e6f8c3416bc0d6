/*
 * Stand-in for the server framework's FileCleanUpTracker: paths are recorded in
 * conf/cleanup_on_startup.txt under the server home, and the first use in the next process
 * deletes those still recorded.
 */
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCleanUpTracker {

    private static final Logger LOGGER = Logger.getLogger(FileCleanUpTracker.class.getName());

    private static FileCleanUpTracker instance;

    private final Path trackFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + "cleanup_on_startup.txt").toPath();

    public static synchronized FileCleanUpTracker getInstance() {
        if (instance == null) {
            instance = new FileCleanUpTracker();
            try {
                for (String path : instance.read()) {
                    LOGGER.log(Level.INFO, "Removing {0} left by an interrupted run", path);
                    FileUtils.deleteDir(path);
                }
                Files.deleteIfExists(instance.trackFile);
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Cannot remove the paths left by an interrupted run", e);
            }
        }
        return instance;
    }

    public synchronized void addToCleanupOnStartup(Path path) {
        List<String> paths = read();
        paths.add(path.toAbsolutePath().toString());
        write(paths);
    }

    public synchronized void removeFromCleanupOnStartup(Path path) {
        List<String> paths = read();
        paths.remove(path.toAbsolutePath().toString());
        write(paths);
    }

    private void write(List<String> paths) {
        try {
            Files.write(trackFile, paths, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot write " + trackFile, e);
        }
    }

    private List<String> read() {
        try {
            return Files.exists(trackFile) ? new ArrayList<>(Files.readAllLines(trackFile, StandardCharsets.UTF_8)) : new ArrayList<>();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot read " + trackFile, e);
            return new ArrayList<>();
        }
    }
}
