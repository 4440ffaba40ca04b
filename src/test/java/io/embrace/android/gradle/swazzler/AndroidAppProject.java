package io.embrace.android.gradle.swazzler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Scanner;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

import standin.GradleLauncher;
import standin.SymbolStore;

/**
 * An Android app module in a temporary folder, built as {@code stubs/gradle} builds one: evaluated
 * with ProjectBuilder, its tasks run through Gradle's task graph.
 */
public final class AndroidAppProject {

    /**
     * The API token of the example's embrace-config.json, which the symbol store accepts.
     */
    public static final String TOKEN = "0123456789abcdef0123456789abcdef";
    public static final String STORE_HOST = "embrace.services.symbol-store.host";

    private static File gradleUserHome;

    public final File dir;
    public Project project;

    public AndroidAppProject(File dir) {
        this.dir = dir;
    }

    /**
     * Writes build.gradle: both plugins, Maven local, the android block with the given lines, then
     * the other given lines.
     */
    public AndroidAppProject buildScript(String android, String rest) throws IOException {
        return write("build.gradle", "apply plugin: 'com.android.application'\n"
                + "apply plugin: 'io.embrace.android.gradle.swazzler'\n"
                + "repositories { mavenLocal() }\n"
                + "android {\n compileSdkVersion 29\n" + android + "\n}\n" + rest + "\n");
    }

    /**
     * Copies the example's sources and embrace-config.json into the project.
     */
    public AndroidAppProject withExampleSources() throws IOException {
        final Path from = Paths.get("example/src/main");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                write("src/main/" + from.relativize(file), new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        return this;
    }

    public AndroidAppProject write(String path, String text) throws IOException {
        final File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public File file(String path) {
        return new File(dir, path);
    }

    /**
     * Builds and evaluates the project.
     */
    public Project evaluate() throws IOException {
        if (gradleUserHome == null) {
            gradleUserHome = Files.createTempDirectory("gradle-user-home").toFile();
        }
        project = ProjectBuilder.builder().withProjectDir(dir).withGradleUserHomeDir(gradleUserHome).build();
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /**
     * Evaluates the project and runs the given tasks with everything they depend on.
     */
    public Project run(String... tasks) throws IOException {
        evaluate();
        GradleLauncher.runTasks(project, Arrays.asList(tasks));
        return project;
    }

    @SuppressWarnings("unchecked")
    public <T extends Task> T task(String name) {
        return (T) project.getTasks().getByName(name);
    }

    /**
     * Starts the symbol-store stand-in on a free loopback port and points the plugin at it.
     */
    public static SymbolStore startSymbolStore(File storeDir) throws IOException {
        final SymbolStore store = new SymbolStore(0, TOKEN, storeDir);
        store.start();
        System.setProperty(STORE_HOST, "http://127.0.0.1:" + store.getPort());
        return store;
    }

    /**
     * Builds a shared library with a GNU build id with the machine's C compiler.
     */
    public static File buildSharedLibrary(File library) throws IOException, InterruptedException {
        final File source = new File(library.getParentFile(), "lib.c");
        library.getParentFile().mkdirs();
        Files.write(source.toPath(), "int answer(void) { return 42; }\n".getBytes(StandardCharsets.UTF_8));
        exec("gcc", "-shared", "-fPIC", "-Wl,--build-id", "-o", library.getPath(), source.getPath());
        source.delete();
        return library;
    }

    /**
     * @return The GNU build id of a library as readelf shows it.
     */
    public static String readBuildId(File library) throws IOException, InterruptedException {
        final String notes = exec("readelf", "-n", library.getPath());
        return notes.replaceAll("(?s).*Build ID: ([0-9a-f]+).*", "$1");
    }

    private static String exec(String... command) throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final Scanner scanner = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A");
        final String output = scanner.hasNext() ? scanner.next() : "";
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed: " + output);
        }
        return output;
    }
}
