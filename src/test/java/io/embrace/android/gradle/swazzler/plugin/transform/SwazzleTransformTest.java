/*
 * Runs the swazzle transform on a temporary app and inspects what it wrote under
 * build/intermediates/transforms/swazzle. Inputs are app classes, an okhttp dependency, and a
 * library jar built here with Javassist. Output classes load in a URLClassLoader over the test
 * classpath and are instantiated without running their constructors. Their listener methods are
 * then invoked, and the static CALLS list of each hook class shows whether its hook ran. Other
 * checks compare output bytes with javac's: equal bytes mean a class or jar was copied untouched,
 * across full and incremental runs.
 */
package io.embrace.android.gradle.swazzler.plugin.transform;

import io.embrace.android.gradle.swazzler.AndroidAppProject;
import io.embrace.android.gradle.swazzler.util.JarUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewMethod;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SwazzleTransformTest {

    /**
     * %s is the variant name; the transform writes dependency jars under jars/ and class folders
     * under folders/.
     */
    private static final String OUT = "build/intermediates/transforms/swazzle/%s/";
    /**
     * Paired with IN_CLASSES, javac's output for the same package, so one class can be compared
     * before and after the transform.
     */
    private static final String CLASSES = OUT + "folders/javac/io/embrace/example/";
    private static final String IN_CLASSES = "build/intermediates/javac/%s/classes/io/embrace/example/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AndroidAppProject app;

    @Before
    public void setUp() throws Exception {
        // Plain implements no listener, so the transform must copy it byte for byte.
        app = new AndroidAppProject(tmp.getRoot()).withExampleSources()
                .write("src/main/java/io/embrace/example/Plain.java", "package io.embrace.example;\npublic class Plain {}\n");
        writeLibraryJar(app.file("libs/listener.jar"));
    }

    @Test
    public void fullSwazzleHooksMatchingClassesAndCopiesTheRest() throws Exception {
        // Redeclared overrides Direct's onClick and calls super, so both levels are swazzled in
        // one call chain.
        app.write("src/main/java/io/embrace/example/Direct.java", "package io.embrace.example;\n"
                + "public class Direct implements android.view.View.OnClickListener {\n"
                + " public int calls;\n public void onClick(android.view.View view) { calls++; }\n}\n")
                .write("src/main/java/io/embrace/example/Redeclared.java", "package io.embrace.example;\n"
                        + "public class Redeclared extends Direct implements android.view.View.OnClickListener {\n"
                        + " public int own;\n public void onClick(android.view.View view) { own++; super.onClick(view); }\n}\n");
        // okhttp has no listener classes, so its jar should pass through unchanged, while the
        // local listener.jar holds one.
        app.buildScript("", "dependencies {\n implementation files('libs/listener.jar')\n"
                + " implementation 'com.squareup.okhttp3:okhttp:3.14.9'\n}").run("transformClassesWithSwazzleForRelease");

        try (URLClassLoader loader = outputLoader("release")) {
            final Object listener = newInstance(loader, "io.embrace.example.ClickListener");
            listener.getClass().getMethod("onClick", loader.loadClass("android.view.View")).invoke(listener, (Object) null);
            assertEquals(1, hookCalls(loader, "ClickHooks").size());
            // One hook call and a click count of 1 show that the hook and the original body each
            // ran once.
            assertEquals(1, listener.getClass().getMethod("getClicks").invoke(listener));

            final Object client = newInstance(loader, "io.embrace.example.PageClient");
            final Method onPageStarted = Arrays.stream(client.getClass().getMethods())
                    .filter(method -> method.getName().equals("onPageStarted")).findFirst().get();
            // The arguments are view, URL and favicon. Each WebViewHooks record is client, view,
            // URL, favicon, so index 2 holds the URL.
            onPageStarted.invoke(client, null, "https://embrace.io", null);
            assertEquals("https://embrace.io", hookCalls(loader, "WebViewHooks").get(0)[2]);
            assertEquals("https://embrace.io", client.getClass().getMethod("getLastUrl").invoke(client));

            // A swazzled override that calls super: each level runs its hook and its own body once.
            final Object redeclared = loader.loadClass("io.embrace.example.Redeclared").newInstance();
            redeclared.getClass().getMethod("onClick", loader.loadClass("android.view.View")).invoke(redeclared, (Object) null);
            // CALLS is shared by every class this loader loaded, so counts add up: 1 from
            // ClickListener, then 1 each for the Redeclared and Direct levels, giving 3.
            assertEquals(3, hookCalls(loader, "ClickHooks").size());
            assertEquals(1, redeclared.getClass().getField("own").get(redeclared));
            assertEquals(1, redeclared.getClass().getField("calls").get(redeclared));
        }
        assertArrayEquals(bytes(String.format(IN_CLASSES, "release") + "Plain.class"),
                bytes(String.format(CLASSES, "release") + "Plain.class"));
        // The okhttp jar from the local Maven repository must equal its output, which is named
        // group_artifact_version.jar.
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("user.home"),
                        ".m2/repository/com/squareup/okhttp3/okhttp/3.14.9/okhttp-3.14.9.jar").toPath()),
                bytes(String.format(OUT, "release") + "jars/com.squareup.okhttp3_okhttp_3.14.9.jar"));
        // The local jar's output name gains a second .jar.
        assertTrue(isSwazzled(app.file(String.format(OUT, "release") + "jars/listener.jar.jar"), "lib/Listener"));
    }

    @Test
    public void incrementalSwazzleProcessesOnlyWhatChanged() throws Exception {
        app.buildScript("", "dependencies { implementation 'com.google.code.gson:gson:2.8.9' }")
                .run("transformClassesWithSwazzleForRelease");
        // The time PageClient was written is kept to show that the incremental run leaves an
        // unchanged class alone.
        final File pageClient = app.file(String.format(CLASSES, "release") + "PageClient.class");
        final long pageClientWritten = pageClient.lastModified();

        // Three changes: ClickListener's body changes, Other is a new listener, and the dependency
        // swaps from gson to listener.jar.
        app.write("src/main/java/io/embrace/example/ClickListener.java", new String(
                bytes("src/main/java/io/embrace/example/ClickListener.java"), "UTF-8").replace("clicks++", "clicks += 2"))
                .write("src/main/java/io/embrace/example/Other.java", "package io.embrace.example;\n"
                        + "public class Other implements android.view.View.OnClickListener {\n"
                        + " public void onClick(android.view.View view) {}\n}\n")
                .buildScript("", "dependencies { implementation files('libs/listener.jar') }");
        app.file("src/main/java/io/embrace/example/Plain.java").delete();
        // The wait keeps the new sources' timestamps later than the first build's outputs, even
        // where file times have one-second resolution.
        Thread.sleep(1000);
        app.run("transformClassesWithSwazzleForRelease");

        final String out = String.format(OUT, "release");
        // Removed inputs must drop their outputs: Plain.class for the deleted source, and the gson
        // jar for the dropped dependency.
        assertFalse(app.file(String.format(CLASSES, "release") + "Plain.class").exists());
        assertFalse(app.file(out + "jars/com.google.code.gson_gson_2.8.9.jar").exists());
        assertTrue(isSwazzled(app.file(out + "jars/listener.jar.jar"), "lib/Listener"));
        assertEquals(pageClientWritten, pageClient.lastModified());
        try (URLClassLoader loader = outputLoader("release")) {
            // The new class Other gains the renamed original method that swazzling adds.
            assertNotNull(loader.loadClass("io.embrace.example.Other").getDeclaredMethod("onClick$swazzle$embrace",
                    loader.loadClass("android.view.View")));
            final Object listener = newInstance(loader, "io.embrace.example.ClickListener");
            listener.getClass().getMethod("onClick", loader.loadClass("android.view.View")).invoke(listener, (Object) null);
            // A new loader means a fresh CALLS list, so 1 call here. A count of 2 shows the
            // changed body, clicks += 2, was swazzled.
            assertEquals(1, hookCalls(loader, "ClickHooks").size());
            assertEquals(2, listener.getClass().getMethod("getClicks").invoke(listener));
        }
    }

    @Test
    public void disabledVariantsAndSkipListsLeaveJarsAndClassesUnswazzledInFullAndIncrementalBuilds() throws Exception {
        // Debug is disabled through the build type's ext property. The Java string yields
        // example\\.PageClient$ in the script, which is the regex example\.PageClient$ that
        // matches PageClient only.
        app.buildScript("buildTypes { debug { ext.disableSwazzling = true } }",
                "swazzler {\n jarSkipList = ['listener']\n classSkipList = ['example\\\\.PageClient$']\n}\n"
                        + "dependencies { implementation files('libs/listener.jar') }");
        // Build 1 is a full run; build 2 changes sources so both variants take the incremental
        // path.
        for (int build = 1; build <= 2; build++) {
            if (build == 2) {
                // Changed classes, and a new class in a new package, go through the incremental path.
                app.write("src/main/java/io/embrace/example/ClickListener.java", new String(
                        bytes("src/main/java/io/embrace/example/ClickListener.java"), "UTF-8").replace("clicks++", "clicks += 2"))
                        .write("src/main/java/io/embrace/example/PageClient.java", new String(
                                bytes("src/main/java/io/embrace/example/PageClient.java"), "UTF-8").replace("= url", "= url + 1"))
                        .write("src/main/java/io/embrace/added/Added.java", "package io.embrace.added;\n"
                                + "public class Added implements android.view.View.OnClickListener {\n"
                                + " public void onClick(android.view.View view) {}\n}\n");
                Thread.sleep(1000);
            }
            app.run("transformClassesWithSwazzleForRelease", "transformClassesWithSwazzleForDebug");

            for (String variant : new String[]{"release", "debug"}) {
                // Both variants must copy the skipped jar and the skipped PageClient byte for
                // byte.
                assertArrayEquals(bytes("libs/listener.jar"), bytes(String.format(OUT, variant) + "jars/listener.jar.jar"));
                assertArrayEquals(bytes(String.format(IN_CLASSES, variant) + "PageClient.class"),
                        bytes(String.format(CLASSES, variant) + "PageClient.class"));
            }
            // ClickListener is swazzled in release but left as it was in the disabled debug
            // variant.
            assertFalse(Arrays.equals(bytes(String.format(IN_CLASSES, "release") + "ClickListener.class"),
                    bytes(String.format(CLASSES, "release") + "ClickListener.class")));
            assertArrayEquals(bytes(String.format(IN_CLASSES, "debug") + "ClickListener.class"),
                    bytes(String.format(CLASSES, "debug") + "ClickListener.class"));
        }
        // A class added in a new package is copied untouched in the disabled variant as well.
        assertArrayEquals(bytes("build/intermediates/javac/debug/classes/io/embrace/added/Added.class"),
                bytes(String.format(OUT, "debug") + "folders/javac/io/embrace/added/Added.class"));
    }

    /**
     * A library jar holding lib.Listener, a View.OnClickListener.
     */
    private static void writeLibraryJar(File jar) throws Exception {
        // true adds the system class path, so android.view.View$OnClickListener resolves from the
        // test classpath.
        final ClassPool pool = new ClassPool(true);
        final CtClass listener = pool.makeClass("lib.Listener");
        listener.addInterface(pool.get("android.view.View$OnClickListener"));
        listener.addMethod(CtNewMethod.make("public void onClick(android.view.View view) {}", listener));
        final File classes = Files.createTempDirectory("listener").toFile();
        // Writes lib/Listener.class under the temporary folder, which then becomes the jar's
        // content.
        listener.writeFile(classes.getPath());
        jar.getParentFile().mkdirs();
        JarUtils.createJarFileFromDirectory(jar, classes);
    }

    private static boolean isSwazzled(File jar, String className) throws Exception {
        try (JarFile jarFile = new JarFile(jar)) {
            final CtClass clazz = new ClassPool().makeClass(jarFile.getInputStream(jarFile.getEntry(className + ".class")));
            // A class counts as swazzled when it declares a method whose name ends in
            // $swazzle$embrace.
            return Arrays.stream(clazz.getDeclaredMethods()).anyMatch(method -> method.getName().endsWith("$swazzle$embrace"));
        }
    }

    /**
     * The swazzled app classes and the SDK jar that the transform wrote, over the android platform jar.
     */
    private URLClassLoader outputLoader(String variant) throws Exception {
        // The test's class loader is the parent, so android platform classes and their stubs
        // resolve from there.
        return new URLClassLoader(new URL[]{
                app.file(String.format(OUT, variant) + "folders/javac/").toURI().toURL(),
                app.file(String.format(OUT, variant) + "jars/io.embrace_embrace-sdk_1.0.0.jar").toURI().toURL()},
                getClass().getClassLoader());
    }

    /**
     * A new instance whose constructor is not run, as the platform jar's constructors only throw.
     */
    private static Object newInstance(ClassLoader loader, String className) throws Exception {
        // Calls allocateInstance on sun.misc.Unsafe through reflection, which skips every
        // constructor.
        final Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        final Object unsafe = theUnsafe.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, loader.loadClass(className));
    }

    @SuppressWarnings("unchecked")
    private static List<Object[]> hookCalls(ClassLoader loader, String hooks) throws Exception {
        // CALLS is read from the hook class as loaded by the given loader, so each loader sees its
        // own list.
        return (List<Object[]>) loader.loadClass("io.embrace.android.sdk.hooks." + hooks).getField("CALLS").get(null);
    }

    private byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(app.file(path).toPath());
    }
}
