/*
 * Stand-in for the Gradle command line (./gradlew), which needs a Gradle distribution that no
 * registry serves: runs a build in-process with Gradle's ProjectBuilder, the Gradle API on the
 * classpath.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.logging.LogLevel;
import org.gradle.execution.taskgraph.TaskExecutionGraphInternal;
import org.gradle.internal.logging.events.LogEvent;
import org.gradle.internal.logging.events.OutputEvent;
import org.gradle.internal.logging.events.OutputEventListener;
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext;
import org.gradle.testfixtures.ProjectBuilder;
import org.slf4j.LoggerFactory;

/**
 * Runs {@code [--info] [-Dkey=value ...] -p <projectDir> <task>...}: evaluates the project, then
 * runs the named tasks and their dependencies in Gradle's order, and exits 0 if all succeeded or 1
 * with {@code BUILD FAILED} and the chain of causes.
 */
public final class GradleLauncher {

    private static final PrintStream OUT = System.out;
    private static final PrintStream ERR = System.err;

    private GradleLauncher() {
    }

    /**
     * @param args {@code [--info] [-Dkey=value ...] -p <projectDir> <task>...}
     */
    public static void main(String[] args) {
        int exitCode;
        try {
            exitCode = run(args);
        } catch (Throwable t) {
            exitCode = 1;
            OUT.println();
            OUT.println("BUILD FAILED");
            printCauses(t);
        }
        OUT.flush();
        ERR.flush();
        // Gradle leaves non-daemon threads behind, which would keep the JVM alive.
        System.exit(exitCode);
    }

    private static int run(String[] args) throws IOException {
        boolean info = false;
        File projectDir = null;
        List<String> taskNames = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("--info")) {
                info = true;
            } else if (arg.equals("-p") && i + 1 < args.length) {
                projectDir = new File(args[++i]).getCanonicalFile();
            } else if (arg.startsWith("-D") && arg.contains("=")) {
                int equals = arg.indexOf('=');
                System.setProperty(arg.substring(2, equals), arg.substring(equals + 1));
            } else if (arg.startsWith("-")) {
                return usage("Unknown option " + arg);
            } else {
                taskNames.add(arg);
            }
        }
        if (projectDir == null || taskNames.isEmpty()) {
            return usage("A project folder and at least one task are needed.");
        }
        if (!projectDir.isDirectory()) {
            return usage("No project folder " + projectDir);
        }

        // Each run gets a fresh, empty Gradle user home that is deleted afterwards, while the
        // Gradle command line keeps a persistent one, by default ~/.gradle.
        Path gradleUserHome = Files.createTempDirectory("gradle-user-home");
        try {
            return build(projectDir, gradleUserHome.toFile(), taskNames, info);
        } finally {
            deleteQuietly(gradleUserHome);
        }
    }

    private static int build(File projectDir, File gradleUserHome, List<String> taskNames, boolean info) {
        Project project = ProjectBuilder.builder()
                .withProjectDir(projectDir)
                .withName(projectDir.getName())
                .withGradleUserHomeDir(gradleUserHome)
                .build();
        setUpLogging(info ? LogLevel.INFO : LogLevel.LIFECYCLE);
        try {
            ((ProjectInternal) project).evaluate();
        } catch (Throwable t) {
            OUT.println();
            OUT.println("BUILD FAILED");
            OUT.println("A problem occurred evaluating " + project + ".");
            printCauses(t);
            return 1;
        }

        try {
            runTasks(project, taskNames);
        } catch (Throwable t) {
            OUT.println();
            OUT.println("BUILD FAILED");
            printCauses(t);
            return 1;
        }
        OUT.println();
        OUT.println("BUILD SUCCESSFUL");
        return 0;
    }

    /**
     * Runs the named tasks of an evaluated project and everything they depend on, in the order of
     * Gradle's task graph, printing each task's path before running its actions.
     *
     * @param project   The evaluated project.
     * @param taskNames Names or paths of the tasks to run.
     * @throws GradleException if a task is not found or fails.
     */
    public static void runTasks(Project project, List<String> taskNames) {
        List<Task> requested = new ArrayList<>();
        for (String name : taskNames) {
            // Only exact names and paths are found here, while the Gradle command line also takes
            // abbreviated camel-case names and runs a bare name in every project that has it.
            Task task = project.getTasks().findByPath(name);
            if (task == null) {
                throw new GradleException("Task '" + name + "' not found in " + project + ".");
            }
            requested.add(task);
        }
        TaskExecutionGraphInternal graph = (TaskExecutionGraphInternal) project.getGradle().getTaskGraph();
        graph.addEntryTasks(requested);
        graph.populate();
        for (Task task : graph.getAllTasks()) {
            OUT.println("> Task " + task.getPath());
            try {
                // Every action of every task in the graph runs, while Gradle skips disabled,
                // onlyIf-false and up-to-date tasks.
                for (Action<? super Task> action : task.getActions()) {
                    action.execute(task);
                }
            } catch (RuntimeException e) {
                throw new GradleException("Execution failed for task '" + task.getPath() + "'.", e);
            }
        }
    }

    /**
     * Shows Gradle's log lines from the given level up: warnings and errors on stderr, the rest on
     * stdout.
     */
    private static void setUpLogging(LogLevel level) {
        OutputEventListenerBackedLoggerContext context =
                (OutputEventListenerBackedLoggerContext) LoggerFactory.getILoggerFactory();
        context.setLevel(level);
        context.setOutputEventListener(new OutputEventListener() {
            @Override
            public void onOutput(OutputEvent event) {
                if (event instanceof LogEvent) {
                    LogEvent log = (LogEvent) event;
                    PrintStream stream = log.getLogLevel().compareTo(LogLevel.WARN) >= 0 ? ERR : OUT;
                    stream.println(log.getMessage());
                    if (log.getThrowable() != null) {
                        log.getThrowable().printStackTrace(stream);
                    }
                }
            }
        });
    }

    private static void printCauses(Throwable failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
            OUT.println("> " + cause.getClass().getName() + ": " + cause.getMessage());
        }
    }

    private static int usage(String problem) {
        ERR.println(problem);
        ERR.println("Usage: gradle [--info] [-Dkey=value ...] -p <projectDir> <task>...");
        return 1;
    }

    private static void deleteQuietly(Path root) {
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            // Best effort: the folder is in the temporary folder.
        }
    }
}
