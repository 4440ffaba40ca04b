package io.embrace.android.gradle.swazzler.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.Validate;

/**
 * Jar helpers.
 */
public final class JarUtils {

    private JarUtils() {
    }

    /**
     * Extracts every entry of a jar into a folder.
     *
     * @param jar Jar to extract.
     * @param dir Folder to extract into.
     * @throws IOException if the jar cannot be read or a file cannot be written.
     */
    public static void extractJarFileToDirectory(File jar, File dir) throws IOException {
        Validate.notNull(jar, "Jar file is null.");
        Validate.notNull(dir, "Directory is null.");
        try (JarFile jarFile = new JarFile(jar)) {
            final Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                final JarEntry entry = entries.nextElement();
                final File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    // A folder entry only creates the folder and writes no file.
                    file.mkdirs();
                    continue;
                }
                // A file entry can come without its folder entry, or before it, so its parent
                // folders are created here.
                file.getParentFile().mkdirs();
                try (InputStream inputStream = jarFile.getInputStream(entry)) {
                    // A file that is already there is overwritten.
                    Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Writes every file of a folder into a new jar, under its path relative to the folder.
     *
     * @param jar Jar to write.
     * @param dir Folder whose files the jar holds.
     * @throws IOException if a file cannot be read or the jar cannot be written.
     */
    public static void createJarFileFromDirectory(File jar, File dir) throws IOException {
        Validate.notNull(jar, "Jar file is null.");
        Validate.notNull(dir, "Directory is null.");
        final Path root = Paths.get(dir.getPath());
        final List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            // Only regular files are taken, so the jar holds no folder entries. Sorting keeps the
            // entry order the same from run to run.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (JarOutputStream outputStream = new JarOutputStream(new FileOutputStream(jar))) {
            for (Path file : files) {
                // Jar entry names always use "/", whatever the platform, so "a\b\C.class" on
                // Windows becomes "a/b/C.class".
                outputStream.putNextEntry(new JarEntry(root.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, outputStream);
                outputStream.closeEntry();
            }
        }
    }
}
