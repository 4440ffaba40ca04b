/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the action of compile<Variant>JavaWithJavac.
 */
package com.android.build.gradle.internal.tasks;

import com.android.build.gradle.BaseExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.result.ResolvedArtifactResult;

/**
 * Compiles {@code src/main/java} with the JDK's compiler for Java 8, against the Android platform
 * jar (the boot classpath) and the variant's compile classpath. Class files whose bytes did not
 * change keep their timestamps, so the transforms after it see only real changes.
 */
public class JavaCompileAction implements Action<Task> {

    private final BaseExtension android;
    private final Configuration compileClasspath;
    private final File classesFolder;

    /**
     * @param android          The android extension, which gives the boot classpath.
     * @param compileClasspath The variant's compile classpath, resolved leniently.
     * @param classesFolder    Where the class files go.
     */
    public JavaCompileAction(BaseExtension android, Configuration compileClasspath, File classesFolder) {
        this.android = android;
        this.compileClasspath = compileClasspath;
        this.classesFolder = classesFolder;
    }

    @Override
    public void execute(Task task) {
        List<String> sources = new ArrayList<>();
        // Only src/main/java is compiled. AGP also compiles the variant's flavor and build type
        // source folders and generated sources such as R and BuildConfig.
        for (File file : FileTrees.listFiles(task.getProject().file("src/main/java"))) {
            if (file.getName().endsWith(".java")) {
                sources.add(file.getAbsolutePath());
            }
        }
        File compiled = new File(task.getTemporaryDir(), "classes");
        try {
            FileTrees.emptyFolder(compiled);
            if (!sources.isEmpty()) {
                compile(task, sources, compiled);
            }
            sync(compiled, classesFolder);
        } catch (IOException e) {
            throw new GradleException("Could not write the class files of " + task.getPath(), e);
        }
    }

    private void compile(Task task, List<String> sources, File destination) {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            throw new GradleException("No Java compiler: run Gradle with a JDK, not a JRE.");
        }
        // The platform jar has only the android.* classes, not java.*, so it cannot replace the
        // boot classpath: it goes first on the classpath, and --release 8 gives the Java 8 API.
        List<String> classpath = new ArrayList<>();
        for (File file : android.getBootClasspath()) {
            classpath.add(file.getAbsolutePath());
        }
        for (ResolvedArtifactResult artifact : LenientArtifacts.resolve(compileClasspath, task.getLogger())) {
            classpath.add(artifact.getFile().getAbsolutePath());
        }
        // The language level is fixed at 8, unlike AGP, which takes it from compileOptions.
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-encoding", "UTF-8",
                "-classpath", String.join(File.pathSeparator, classpath), "-d", destination.getAbsolutePath()));
        args.addAll(sources);
        task.getLogger().info("javac {}", String.join(" ", args));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int exitCode = compiler.run(null, output, output, args.toArray(new String[0]));
        String messages = new String(output.toByteArray(), Charset.defaultCharset()).trim();
        if (exitCode != 0) {
            throw new GradleException("Compilation failed:\n" + messages);
        }
        if (!messages.isEmpty()) {
            task.getLogger().warn(messages);
        }
    }

    /**
     * Makes {@code target} hold the files of {@code source}, rewriting only those that differ.
     */
    private static void sync(File source, File target) throws IOException {
        Set<String> kept = new HashSet<>();
        for (File file : FileTrees.listFiles(source)) {
            String path = FileTrees.relativePath(source, file);
            kept.add(path);
            File copy = new File(target, path);
            boolean same = copy.isFile()
                    && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));
            if (!same) {
                Files.createDirectories(copy.getParentFile().toPath());
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        for (File file : FileTrees.listFiles(target)) {
            if (!kept.contains(FileTrees.relativePath(target, file))) {
                Files.delete(file.toPath());
            }
        }
        Files.createDirectories(target.toPath());
    }
}
