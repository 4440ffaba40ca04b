/*
 * Tests the plugin's upload tasks against a symbol store started on a temporary folder, covering
 * proguard mappings, the React Native bundle and source map, native libraries of a flavoured
 * build, and Unity symbols. Each test builds a temporary app, then finds what the store saved
 * under the app id, the kind and the task's build id. It compares the saved files with the build's
 * own, and checks the form fields in fields.properties. One test points the host property at a
 * local HTTP server whose reply status it sets, to see which replies fail the task.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import io.embrace.android.gradle.swazzler.AndroidAppProject;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SymbolStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UploadTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The store writes each upload beneath this folder, and uploaded() looks there.
     */
    private File storeDir;
    private SymbolStore store;
    private AndroidAppProject app;

    @Before
    public void setUp() throws Exception {
        storeDir = tmp.newFolder("store");
        store = AndroidAppProject.startSymbolStore(storeDir);
        app = new AndroidAppProject(tmp.newFolder("app")).withExampleSources();
    }

    @After
    public void tearDown() {
        // Clearing the host property keeps a host set by one test, as the status test does, from
        // reaching the builds of later tests.
        store.stop();
        System.clearProperty(AndroidAppProject.STORE_HOST);
    }

    @Test
    public void mappingFileIsUploaded() throws Exception {
        // minifyEnabled makes the release build write the mapping.txt that the upload task sends.
        app.buildScript("buildTypes { release { minifyEnabled true } }", "").run("deobfuscationArtifactUploadTaskRelease");

        final File upload = uploaded("proguard", app.task("deobfuscationArtifactUploadTaskRelease"));
        assertArrayEquals(Files.readAllBytes(app.file("build/outputs/mapping/release/mapping.txt").toPath()),
                Files.readAllBytes(new File(upload, "mapping.txt").toPath()));
        // Checks the mapping names the example class, so a match between two empty files cannot
        // pass.
        assertTrue(new String(Files.readAllBytes(new File(upload, "mapping.txt").toPath()), "UTF-8")
                .contains("io.embrace.example.ClickListener -> io.embrace.example.ClickListener:"));
    }

    @Test
    public void refusedTokenAndMissingMappingFailTheUploadWhileServerErrorsOnlyWarn() throws Exception {
        // The handler reads this on each request, so the test can change the reply between runs
        // without restarting the server.
        final AtomicInteger status = new AtomicInteger(200);
        // Port 0 lets the system pick a free port, which is read back for the host property.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request body is drained before replying; a length of -1 sends headers with no
            // body.
            ByteStreams.exhaust(exchange.getRequestBody());
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        System.setProperty(AndroidAppProject.STORE_HOST, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // The build's own upload runs while the status is still 200.
            app.buildScript("buildTypes { release { minifyEnabled true } }", "").run("deobfuscationArtifactUploadTaskRelease");
            final DeobfuscationArtifactUploadTask<?, ?> task = app.task("deobfuscationArtifactUploadTaskRelease");

            // A 500 reply only warns: onRun must return without throwing.
            status.set(500);
            task.onRun();
            status.set(403);
            assertUploadFails(task, "The Embrace API token 01234567************************ is not valid");
            status.set(200);
            // Deleting the mapping comes last, as the 500 and 403 runs need it present to reach
            // the server.
            app.file("build/outputs/mapping/release/mapping.txt").delete();
            assertUploadFails(task, "Could not find deobfuscation symbol mapping artifact");
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void reactNativeBundleAndSourceMapAreUploaded() throws Exception {
        // copyReleaseBundledJs exists before the plugin's callback runs.
        app.write("build/generated/assets/react/release/.keep", "")
                .write("build/generated/sourcemaps/react/release/.keep", "")
                .buildScript("", "task copyReleaseBundledJs { doLast {\n"
                        + " file(\"$buildDir/generated/assets/react/release/index.android.bundle\").text = 'run()'\n"
                        + " file(\"$buildDir/generated/sourcemaps/react/release/index.android.bundle.map\").text = '{}'\n"
                        + "} }\n").run("assembleRelease");

        // The bundle and map come from what copyReleaseBundledJs wrote in doLast, so equal text
        // shows the task uploaded that build's files.
        final File upload = uploaded("sourcemap", app.task("embraceRNSourcemapGeneratorForRelease"));
        assertEquals("run()", new String(Files.readAllBytes(new File(upload, "index.android.bundle").toPath()), "UTF-8"));
        assertEquals("{}", new String(Files.readAllBytes(new File(upload, "index.android.bundle.map").toPath()), "UTF-8"));

        // React Native's script adds it later, in its own afterEvaluate.
        final String reactNativeScript = "afterEvaluate {\n android.applicationVariants.all { variant ->\n"
                + "  tasks.create(\"copy${variant.name.capitalize()}BundledJs\")\n }\n}\n";
        // evaluate() only configures the project. The source map task must still be registered
        // when the copy task is created in a later afterEvaluate, and disableRNBundleRetriever
        // must stop it from being registered.
        app.buildScript("", reactNativeScript).evaluate();
        assertNotNull(app.project.getTasks().findByName("embraceRNSourcemapGeneratorForRelease"));
        app.buildScript("", "swazzler { disableRNBundleRetriever = true }\n" + reactNativeScript).evaluate();
        assertNull(app.project.getTasks().findByName("embraceRNSourcemapGeneratorForRelease"));
    }

    @Test
    public void nativeLibrariesOfAFlavouredVariantAreUploadedWithTheirBuildIdAlsoByTheTaskAlone() throws Exception {
        // Two flavours in one dimension give variant names such as freeRelease, which the task and
        // output paths carry.
        final String android = "flavorDimensions 'tier'\n productFlavors { free { dimension 'tier' }\n paid { dimension 'tier' } }\n"
                + " externalNativeBuild { cmake { path 'src/main/cpp/CMakeLists.txt' } }";
        // From clean, a build short of packaging builds the libraries before it uploads them.
        final AndroidAppProject clean = new AndroidAppProject(tmp.newFolder("clean")).withExampleSources();
        // mergeFreeReleaseResources stops short of packaging, yet the libraries must already be
        // built and uploaded by then.
        clean.buildScript(android, "").run("mergeFreeReleaseResources");
        assertTrue(new File(uploaded("ndk", clean.task("ndkUploadTaskFreeRelease")), "libnative-lib.so").isFile());

        app.buildScript(android, "").run("assembleFreeRelease");

        // Takes the first ABI folder the listing returns. The arch field must equal that folder's
        // name.
        final File abiDir = app.file("build/intermediates/cmake/freeRelease/obj").listFiles()[0];
        final File library = new File(abiDir, "libnative-lib.so");
        final File upload = uploaded("ndk", app.task("ndkUploadTaskFreeRelease"));
        assertArrayEquals(Files.readAllBytes(library.toPath()), Files.readAllBytes(new File(upload, library.getName()).toPath()));
        final Properties fields = fields(upload);
        assertEquals(abiDir.getName(), fields.getProperty("arch"));
        // symbol-id must equal the build id read from the library's ELF note.
        assertEquals(AndroidAppProject.readBuildId(library), fields.getProperty("symbol-id"));

        // Running only the upload task, after a full build, must upload the library again.
        app.run("ndkUploadTaskFreeRelease");
        assertTrue(new File(uploaded("ndk", app.task("ndkUploadTaskFreeRelease")), library.getName()).isFile());
    }

    @Test
    public void unitySymbolsAreUploadedAndMissingLibrariesFailTheTask() throws Exception {
        // The folder name armeabi-v7a under unityLibrary/symbols is what the arch field must
        // report.
        final File library = AndroidAppProject.buildSharedLibrary(app.file("unityLibrary/symbols/armeabi-v7a/libil2cpp.so"));
        app.buildScript("", "").run("mergeReleaseResources");

        final NdkUploadTask<?, ?> task = app.task("ndkUploadTaskRelease");
        final Properties fields = fields(uploaded("ndk", task));
        assertEquals("armeabi-v7a", fields.getProperty("arch"));
        assertEquals(AndroidAppProject.readBuildId(library), fields.getProperty("symbol-id"));

        // With the only library gone, a second run must throw rather than upload nothing.
        assertTrue(library.delete());
        try {
            task.onRun();
            fail("No library should fail the task.");
        } catch (TaskException expected) {
            assertTrue(expected.getMessage().contains("Could not find native libraries for variant release"));
        }
    }

    /**
     * @return The folder where the store keeps what the task uploaded under its build id.
     */
    private File uploaded(String kind, GradleUploadTask<?, ?> task) {
        // Uploads sit at storeDir/abcde/<kind>/<buildId>, for example abcde/ndk/<id> for a native
        // upload.
        final File upload = new File(storeDir, "abcde/" + kind + "/" + task.buildId);
        assertTrue(upload + " should exist", upload.isDirectory());
        // The token must never be stored among the sent fields.
        assertFalse(fields(upload).containsKey("token"));
        return upload;
    }

    private static Properties fields(File upload) {
        final Properties fields = new Properties();
        try (FileReader reader = new FileReader(new File(upload, "fields.properties"))) {
            fields.load(reader);
        } catch (IOException e) {
            // A missing or unreadable fields file fails the test as an assertion.
            throw new AssertionError(e);
        }
        return fields;
    }

    private static void assertUploadFails(DeobfuscationArtifactUploadTask<?, ?> task, String cause) {
        try {
            task.onRun();
            fail("The upload should fail with: " + cause);
        } catch (TaskException expected) {
            // The check looks at the cause's message because the upload failure reaches the test
            // wrapped in a TaskException. The message is also used as the assertion text.
            assertTrue(expected.getCause().getMessage(), expected.getCause().getMessage().contains(cause));
        }
    }
}
