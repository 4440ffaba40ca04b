package io.embrace.android.gradle.swazzler.util;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;

/**
 * File and classpath resource helpers.
 */
public final class FileUtils {

    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private FileUtils() {
    }

    /**
     * @param path Absolute classpath path of the resource, for example {@code /config/default.yaml}.
     * @return The resource's text, read as UTF-8.
     * @throws IOException if the resource does not exist or cannot be read.
     */
    public static String readFileFromResources(String path) throws IOException {
        Validate.notNull(path, "Resource path is null.");
        // A path that starts with "/" is read from the classpath root. Without the slash it is
        // resolved relative to this class's package.
        try (InputStream inputStream = FileUtils.class.getResourceAsStream(path)) {
            if (inputStream == null) {
                throw new IOException("Resource not found: " + path);
            }
            return new String(ByteStreams.toByteArray(inputStream), StandardCharsets.UTF_8);
        }
    }

    /**
     * Lists the files of a classpath folder, both when the plugin runs from a folder and from its jar.
     *
     * @param dir Classpath folder, relative to the classpath root, for example {@code swazzler/manifest}.
     * @return The classpath paths of the folder's files, relative to the classpath root, sorted.
     * @throws IOException if the folder does not exist or cannot be read.
     */
    public static List<String> getResourceFiles(String dir) throws IOException {
        Validate.notNull(dir, "Resource directory is null.");
        // A "/" is added in front here, so dir is given without a leading slash.
        final URL url = FileUtils.class.getResource("/" + dir);
        if (url == null) {
            throw new IOException("Resource directory not found: " + dir);
        }
        final List<String> files = new ArrayList<>();
        if ("jar".equals(url.getProtocol())) {
            // The trailing slash stops "manifest" from also matching entries under "manifest2/".
            final String prefix = dir.endsWith("/") ? dir : dir + "/";
            final JarURLConnection connection = (JarURLConnection) url.openConnection();
            // A cached connection shares its JarFile with other lookups from the same jar. Closing
            // that shared file below would break them, so caching is turned off.
            connection.setUseCaches(false);
            try (JarFile jarFile = connection.getJarFile()) {
                final Enumeration<JarEntry> entries = jarFile.entries();
                while (entries.hasMoreElements()) {
                    final JarEntry entry = entries.nextElement();
                    // Only direct files are kept. With prefix "swazzler/manifest/",
                    // "swazzler/manifest/a.yaml" is kept, while "swazzler/manifest/sub/b.yaml" and
                    // the folder entry itself are dropped.
                    if (!entry.isDirectory() && entry.getName().startsWith(prefix)
                            && entry.getName().indexOf('/', prefix.length()) < 0) {
                        files.add(entry.getName());
                    }
                }
            }
        } else {
            final File[] children;
            try {
                // Only files are listed, not subfolders, which matches the jar branch above.
                children = new File(url.toURI()).listFiles(File::isFile);
            } catch (URISyntaxException e) {
                throw new IOException("Invalid resource directory: " + url, e);
            }
            if (children == null) {
                throw new IOException("Resource directory cannot be listed: " + url);
            }
            for (File child : children) {
                files.add(dir + "/" + child.getName());
            }
        }
        // Both jar entry order and listFiles order are unspecified, so sorting gives the same
        // order from both sources.
        Collections.sort(files);
        return files;
    }

    /**
     * @param path Path of a file or folder.
     * @return The file, or null where nothing exists at the path.
     */
    public static File getFileAtPath(String path) {
        if (path == null) {
            return null;
        }
        final File file = new File(path);
        return file.exists() ? file : null;
    }

    /**
     * @param fileName Any name, such as a dependency's {@code group:name:version}.
     * @return The name with every character outside {@code [A-Za-z0-9._-]} replaced by {@code _}.
     */
    public static String normalizeFileName(String fileName) {
        Validate.notNull(fileName, "File name is null.");
        // For example, "com.example:lib:1.0" becomes "com.example_lib_1.0".
        return fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Deletes a folder with everything in it.
     *
     * @param directory Folder to delete.
     * @throws IOException if a file cannot be deleted.
     */
    public static void removeDirectory(File directory) throws IOException {
        Validate.notNull(directory, "Directory is null.");
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk(Paths.get(directory.getPath()))) {
            // Reverse order puts every child before its parent, so each folder is already empty
            // when it is deleted. Deletion stops at the first file that cannot be deleted.
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path path : paths) {
            Files.delete(path);
        }
    }

    /**
     * @return The current time, formatted {@code yyyy-MM-dd HH:mm:ss}.
     */
    public static String formatTimestampForEmbraceFile() {
        // SimpleDateFormat is not thread-safe, so a new one is made on each call. The time is in
        // the default time zone.
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date());
    }
}
