/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: file helpers of the stand-in's tasks.
 */
package com.android.build.gradle.internal.tasks;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Lists and deletes file trees.
 */
public final class FileTrees {

    private FileTrees() {
    }

    /**
     * @param root A folder, which may be missing.
     * @return Every regular file under the folder, sorted by path; empty if the folder is missing.
     */
    public static List<File> listFiles(File root) {
        if (!root.isDirectory()) {
            return new ArrayList<>();
        }
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            return paths.filter(Files::isRegularFile).sorted().map(Path::toFile).collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param root A folder.
     * @param file A file under the folder.
     * @return The file's path relative to the folder, with {@code /} separators.
     */
    public static String relativePath(File root, File file) {
        return root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    /**
     * Deletes everything inside a folder and keeps the folder, creating it if missing.
     *
     * @param root The folder.
     */
    public static void emptyFolder(File root) throws IOException {
        if (root.isDirectory()) {
            try (Stream<Path> paths = Files.walk(root.toPath())) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    if (!path.equals(root.toPath())) {
                        Files.delete(path);
                    }
                }
            }
        }
        Files.createDirectories(root.toPath());
    }
}
