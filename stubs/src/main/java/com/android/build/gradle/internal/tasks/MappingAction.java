/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the action of minify<Variant>WithR8, which only writes R8's mapping file.
 */
package com.android.build.gradle.internal.tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Writes an identity mapping, {@code com.foo.Bar -> com.foo.Bar:}, of every class of the variant:
 * the outputs of its last transform or, without transforms, its javac output.
 */
public class MappingAction implements Action<Task> {

    private final File classesFolder;
    private final File transformOutputs;
    private final File mappingFile;

    /**
     * @param classesFolder    The javac output, read when there is no transform.
     * @param transformOutputs The output root of the last transform, or null without transforms.
     * @param mappingFile      The mapping file, {@code build/outputs/mapping/<variant>/mapping.txt}.
     */
    public MappingAction(File classesFolder, File transformOutputs, File mappingFile) {
        this.classesFolder = classesFolder;
        this.transformOutputs = transformOutputs;
        this.mappingFile = mappingFile;
    }

    @Override
    public void execute(Task task) {
        Set<String> classes = new TreeSet<>();
        try {
            if (transformOutputs == null) {
                addFolder(classesFolder, classes);
            } else {
                File[] folders = new File(transformOutputs, "folders").listFiles(File::isDirectory);
                for (File folder : folders == null ? new File[0] : folders) {
                    addFolder(folder, classes);
                }
                for (File jar : FileTrees.listFiles(new File(transformOutputs, "jars"))) {
                    if (jar.getName().endsWith(".jar")) {
                        addJar(jar, classes);
                    }
                }
            }
            List<String> lines = new ArrayList<>();
            for (String name : classes) {
                // Only class lines are written. R8 also writes an indented line under its class
                // for each field and method.
                lines.add(name + " -> " + name + ":");
            }
            Files.createDirectories(mappingFile.getParentFile().toPath());
            Files.write(mappingFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new GradleException("Could not write " + mappingFile, e);
        }
        task.getLogger().info("Wrote the mapping of {} classes to {}", classes.size(), mappingFile);
    }

    private static void addFolder(File folder, Set<String> classes) {
        for (File file : FileTrees.listFiles(folder)) {
            addClass(FileTrees.relativePath(folder, file), classes);
        }
    }

    private static void addJar(File jar, Set<String> classes) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                addClass(entries.nextElement().getName(), classes);
            }
        }
    }

    private static void addClass(String path, Set<String> classes) {
        if (path.endsWith(".class") && !path.startsWith("META-INF/") && !path.endsWith("module-info.class")) {
            classes.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
        }
    }
}
