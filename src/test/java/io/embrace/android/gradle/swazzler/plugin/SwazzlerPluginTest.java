package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.AndroidAppProject;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SymbolStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SwazzlerPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SymbolStore store;

    @After
    public void tearDown() {
        if (store != null) {
            store.stop();
        }
        System.clearProperty("sentry.dsn");
    }

    @Test
    public void appliedToAppModuleRegistersTransformAndWiresVariantTasks() throws Exception {
        final AndroidAppProject app = new AndroidAppProject(tmp.getRoot())
                .buildScript("buildTypes { release { minifyEnabled true } }", "");
        final Project project = app.evaluate();

        assertNotNull(project.getExtensions().findByType(EmbraceExtension.class));
        assertNotNull(project.getExtensions().findByType(SwazzlerExtension.class));
        // AGP names the task of each registered transform after it.
        assertNotNull(project.getTasks().findByName("transformClassesWithSwazzleForRelease"));

        assertEquals(names("buildEmbraceConfigurationForRelease", "injectEmbraceResourcesRelease", "preBuild"),
                dependencies(app.task("mergeReleaseResources")));
        assertTrue(dependencies(app.task("generateReleaseBuildConfig")).contains("buildEmbraceConfigurationForRelease"));
        assertTrue(dependencies(app.task("deobfuscationArtifactUploadTaskRelease")).contains("minifyReleaseWithR8"));
        assertEquals(names("deobfuscationArtifactUploadTaskRelease"), finalizers(app.task("minifyReleaseWithR8")));
        assertEquals(names("transformClassesWithSwazzleForRelease"),
                finalizers(app.task("cleanEmbraceSwazzlingRulesForRelease")));
        assertEquals(names("assembleRelease", "cleanEmbraceProjectForRelease", "cleanEmbraceSwazzlingRulesForRelease"),
                dependencies(app.task("generateEmbraceSwazzlingRulesForRelease")));
        // Without minification there is no mapping to upload, and without native code no NDK task.
        assertTrue(dependencies(app.task("deobfuscationArtifactUploadTaskDebug")).isEmpty());
        assertNull(project.getTasks().findByName("ndkUploadTaskRelease"));
    }

    @Test
    public void appliedWithoutAndroidAppPluginDoesNothing() throws Exception {
        final AndroidAppProject app = new AndroidAppProject(tmp.getRoot())
                .write("build.gradle", "apply plugin: 'io.embrace.android.gradle.swazzler'\n");
        final Project project = app.evaluate();

        assertNull(project.getExtensions().findByName("embrace"));
        assertNull(project.getExtensions().findByName("swazzler"));
    }

    @Test
    public void failureDuringTaskRegistrationIsSentToSentryAndRethrown() throws Exception {
        final File storeDir = tmp.newFolder("store");
        store = AndroidAppProject.startSymbolStore(storeDir);
        System.setProperty("sentry.dsn", "http://key:secret@127.0.0.1:" + store.getPort() + "/1");
        final AndroidAppProject app = new AndroidAppProject(tmp.newFolder("app"))
                .buildScript("", "task cleanEmbraceProjectForRelease");
        try {
            app.evaluate();
            fail("The duplicate task should fail the build.");
        } catch (RuntimeException expected) {
            assertTrue(causes(expected).contains("Cannot add task 'cleanEmbraceProjectForRelease'"));
        }

        final File[] events = new File(storeDir, "sentry/1").listFiles();
        assertNotNull(events);
        final String event = new String(Files.readAllBytes(events[events.length - 1].toPath()), StandardCharsets.UTF_8);
        assertTrue(event, event.contains("Cannot add task 'cleanEmbraceProjectForRelease'"));
        assertTrue(event, event.contains("\"gradle-version\":\"6.9.4\""));
        assertTrue(event, event.contains("\"swazzle-version\":\"1.0.0\""));
    }

    private static Set<String> names(String... names) {
        return Arrays.stream(names).collect(Collectors.toSet());
    }

    private static Set<String> dependencies(Task task) {
        return task.getTaskDependencies().getDependencies(task).stream().map(Task::getName).collect(Collectors.toSet());
    }

    private static Set<String> finalizers(Task task) {
        return task.getFinalizedBy().getDependencies(task).stream().map(Task::getName).collect(Collectors.toSet());
    }

    private static String causes(Throwable throwable) {
        final StringBuilder messages = new StringBuilder();
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            messages.append(cause.getMessage()).append('\n');
        }
        return messages.toString();
    }
}
