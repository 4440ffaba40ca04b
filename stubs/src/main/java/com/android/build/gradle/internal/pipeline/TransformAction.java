/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the action of transformClassesWith<Name>For<Variant>.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.gradle.internal.tasks.FileTrees;
import com.android.build.gradle.internal.tasks.LenientArtifacts;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.component.ComponentIdentifier;
import org.gradle.api.artifacts.component.ModuleComponentIdentifier;
import org.gradle.api.artifacts.result.ResolvedArtifactResult;

/**
 * Runs a transform over the variant's javac output (scope PROJECT) and the jars of its runtime
 * classpath (scope EXTERNAL_LIBRARIES). Each successful run records its input files with their
 * sizes and timestamps; an incremental transform's next run is incremental against that record.
 */
public class TransformAction implements Action<Task> {

    /**
     * The name of the folder input.
     */
    public static final String CLASSES_INPUT_NAME = "javac";

    private static final String JAR = "jar";
    private static final String FILE = "file";

    private final Transform transform;
    private final String variantName;
    private final File classesFolder;
    private final Configuration runtimeClasspath;
    private final File outputRoot;
    private final File recordFile;

    /**
     * @param transform        The transform.
     * @param variantName      The variant's name.
     * @param classesFolder    The variant's javac output.
     * @param runtimeClasspath The variant's runtime classpath, resolved leniently.
     * @param outputRoot       The transform's output root, see {@link #outputRoot}.
     */
    public TransformAction(Transform transform, String variantName, File classesFolder,
                           Configuration runtimeClasspath, File outputRoot) {
        this.transform = transform;
        this.variantName = variantName;
        this.classesFolder = classesFolder;
        this.runtimeClasspath = runtimeClasspath;
        this.outputRoot = outputRoot;
        this.recordFile = new File(outputRoot.getPath() + ".inputs");
    }

    /**
     * @param buildDir  The project's build folder.
     * @param transform The transform.
     * @param dirName   The variant's folder name.
     * @return {@code build/intermediates/transforms/<name lowercased>/<dirName>}.
     */
    public static File outputRoot(File buildDir, Transform transform, String dirName) {
        return new File(buildDir, "intermediates/transforms/" + transform.getName().toLowerCase(Locale.ROOT)
                + "/" + dirName);
    }

    @Override
    public void execute(Task task) {
        try {
            Map<String, Entry> previous = transform.isIncremental() && recordFile.isFile() ? readRecord() : null;
            Files.deleteIfExists(recordFile.toPath());
            boolean incremental = previous != null;
            Map<String, Entry> current = new LinkedHashMap<>();

            List<JarInput> jarInputs = new ArrayList<>();
            for (ResolvedArtifactResult artifact : LenientArtifacts.resolve(runtimeClasspath, task.getLogger())) {
                File jar = artifact.getFile();
                if (jar.getName().endsWith(".jar")) {
                    Entry entry = Entry.of(JAR, jar, nameOf(artifact));
                    current.put(entry.key(), entry);
                    Status status = incremental ? statusOf(previous.get(entry.key()), entry) : Status.NOTCHANGED;
                    jarInputs.add(new JarInputImpl(entry.name, jar, status));
                }
            }
            Map<File, Status> changedFiles = new LinkedHashMap<>();
            for (File file : FileTrees.listFiles(classesFolder)) {
                Entry entry = Entry.of(FILE, file, "");
                current.put(entry.key(), entry);
                Status status = incremental ? statusOf(previous.get(entry.key()), entry) : Status.NOTCHANGED;
                if (status != Status.NOTCHANGED) {
                    changedFiles.put(file, status);
                }
            }
            if (incremental) {
                for (Entry gone : previous.values()) {
                    if (!current.containsKey(gone.key())) {
                        if (JAR.equals(gone.kind)) {
                            jarInputs.add(new JarInputImpl(gone.name, new File(gone.path), Status.REMOVED));
                        } else {
                            changedFiles.put(new File(gone.path), Status.REMOVED);
                        }
                    }
                }
            }

            DirectoryInput classes = new DirectoryInputImpl(CLASSES_INPUT_NAME, classesFolder, changedFiles);
            TransformInvocationImpl invocation = new TransformInvocationImpl(
                    new ContextImpl(variantName, task.getTemporaryDir()),
                    new TransformInputImpl(jarInputs, Collections.singletonList(classes)),
                    new TransformOutputProviderImpl(outputRoot),
                    incremental);
            task.getLogger().info("Running transform {} for {}: incremental {}, {} jars, {} changed class files",
                    transform.getName(), variantName, incremental, jarInputs.size(), changedFiles.size());
            transform.transform(invocation);
            writeRecord(current);
        } catch (IOException e) {
            throw new GradleException("Transform " + transform.getName() + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new GradleException("Transform " + transform.getName() + " was interrupted", e);
        }
    }

    private static String nameOf(ResolvedArtifactResult artifact) {
        ComponentIdentifier id = artifact.getId().getComponentIdentifier();
        if (id instanceof ModuleComponentIdentifier) {
            ModuleComponentIdentifier module = (ModuleComponentIdentifier) id;
            return module.getGroup() + ":" + module.getModule() + ":" + module.getVersion();
        }
        return artifact.getFile().getName();
    }

    private static Status statusOf(Entry before, Entry now) {
        if (before == null) {
            return Status.ADDED;
        }
        // Changes are detected here only by file size and timestamp, so a file rewritten with the
        // same size and the same timestamp counts as NOTCHANGED; AGP's transform task instead gets
        // its changed inputs from Gradle, which compares file contents.
        return before.size == now.size && before.lastModified == now.lastModified ? Status.NOTCHANGED : Status.CHANGED;
    }

    private Map<String, Entry> readRecord() throws IOException {
        Map<String, Entry> entries = new LinkedHashMap<>();
        for (String line : Files.readAllLines(recordFile.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", 5);
            if (fields.length == 5) {
                Entry entry = new Entry(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2]), fields[3],
                        fields[4]);
                entries.put(entry.key(), entry);
            }
        }
        return entries;
    }

    private void writeRecord(Map<String, Entry> entries) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Entry entry : entries.values()) {
            lines.add(entry.kind + "\t" + entry.size + "\t" + entry.lastModified + "\t" + entry.path + "\t"
                    + entry.name);
        }
        Files.createDirectories(recordFile.getParentFile().toPath());
        Files.write(recordFile.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * One input file of a run: a jar, with its input name, or a file of the class folder.
     */
    private static final class Entry {
        private final String kind;
        private final long size;
        private final long lastModified;
        private final String path;
        private final String name;

        private Entry(String kind, long size, long lastModified, String path, String name) {
            this.kind = kind;
            this.size = size;
            this.lastModified = lastModified;
            this.path = path;
            this.name = name;
        }

        private static Entry of(String kind, File file, String name) {
            return new Entry(kind, file.length(), file.lastModified(), file.getAbsolutePath(), name);
        }

        private String key() {
            return kind + "\t" + path;
        }
    }
}
