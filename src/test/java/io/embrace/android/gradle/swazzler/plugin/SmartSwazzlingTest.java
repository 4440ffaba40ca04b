package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.AndroidAppProject;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class SmartSwazzlingTest {

    private static final String CLASSES = "build/intermediates/javac/release/classes/io/embrace/example/";
    private static final String SWAZZLED = "build/intermediates/transforms/swazzle/release/folders/javac/io/embrace/example/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rulesAreGeneratedAfterABuildUsedByTheNextTransformAndDeletedByTheCleaner() throws Exception {
        final AndroidAppProject app = new AndroidAppProject(tmp.getRoot()).withExampleSources()
                .write("src/main/java/io/embrace/example/Plain.java", "package io.embrace.example;\npublic class Plain {}\n")
                .buildScript("", "dependencies { implementation 'com.squareup.okhttp3:okhttp:3.14.9' }");
        app.run("generateEmbraceSwazzlingRulesForRelease");

        final File rules = app.file("embrace-swazzling-rules.json");
        final String generated = new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8);
        // A jar without any swazzled class is skipped whole; a folder lists its unswazzled classes.
        assertEquals("{\n  \"classes\": [\n    \"io.embrace.example.Plain\"\n  ],\n"
                + "  \"com.squareup.okhttp3:okhttp:3.14.9\": [\n    \"*\"\n  ],\n"
                + "  \"com.squareup.okio:okio:1.17.2\": [\n    \"*\"\n  ],\n"
                + "  \"io.embrace:embrace-sdk:1.0.0\": [\n    \"*\"\n  ]\n}", generated);
        // A second generation starts from no rules, as its cleaner dropped them, and writes the same.
        app.run("generateEmbraceSwazzlingRulesForRelease");
        assertEquals(generated, new String(Files.readAllBytes(rules.toPath()), StandardCharsets.UTF_8));

        Files.write(rules.toPath(), generated.replace("\"io.embrace.example.Plain\"",
                "\"io.embrace.example.Plain\", \"io.embrace.example.ClickListener\"").getBytes(StandardCharsets.UTF_8));
        FileUtils.removeDirectory(app.file("build"));
        app.run("transformClassesWithSwazzleForRelease");

        assertArrayEquals(Files.readAllBytes(app.file(CLASSES + "ClickListener.class").toPath()),
                Files.readAllBytes(app.file(SWAZZLED + "ClickListener.class").toPath()));
        assertFalse(Arrays.equals(Files.readAllBytes(app.file(CLASSES + "PageClient.class").toPath()),
                Files.readAllBytes(app.file(SWAZZLED + "PageClient.class").toPath())));
        app.run("cleanEmbraceSwazzlingRulesForRelease");
        assertFalse(rules.exists());
    }
}
