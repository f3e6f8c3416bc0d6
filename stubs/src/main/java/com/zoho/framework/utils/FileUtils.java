/* Stand-in for the server framework's FileUtils: property files, folder removal and password-protected archives. */
package com.zoho.framework.utils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

public final class FileUtils {

    private FileUtils() {
    }

    public static Properties readPropertyFile(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }

    public static void deleteDir(String path) throws IOException {
        Path root = new File(path).toPath();
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    /**
     * Writes an archive, AES-encrypted when a password is given: the rootFiles at its top, and each
     * file or folder named in files, a path relative to the server home, under that path. An entry
     * whose value is ON_EXCEPTION_FAIL must exist; other missing entries are passed over.
     */
    public static void zipFiles(File archive, String password, Properties files, List<File> rootFiles) throws IOException {
        Path home = new File(System.getProperty("server.home", ".")).getCanonicalFile().toPath();
        boolean encrypt = password != null && !password.isEmpty();
        ZipParameters parameters = new ZipParameters();
        if (encrypt) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
        }
        try (ZipFile zip = encrypt ? new ZipFile(archive, password.toCharArray()) : new ZipFile(archive)) {
            for (File file : rootFiles) {
                add(zip, parameters, file.toPath(), file.getName());
            }
            for (String name : files.stringPropertyNames()) {
                Path path = home.resolve(name);
                if (!Files.exists(path)) {
                    if ("ON_EXCEPTION_FAIL".equals(files.getProperty(name))) {
                        throw new IOException("File to back up is missing: " + name);
                    }
                    continue;
                }
                List<Path> found = new ArrayList<>();
                try (Stream<Path> paths = Files.walk(path)) {
                    paths.filter(Files::isRegularFile).forEach(found::add);
                }
                for (Path p : found) {
                    add(zip, parameters, p, home.relativize(p.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/'));
                }
            }
        }
    }

    private static void add(ZipFile zip, ZipParameters parameters, Path file, String nameInZip) throws IOException {
        ZipParameters entry = new ZipParameters(parameters);
        entry.setFileNameInZip(nameInZip);
        zip.addFile(file.toFile(), entry);
    }
}
