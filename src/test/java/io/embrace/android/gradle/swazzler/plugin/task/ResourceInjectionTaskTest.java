/*
 * Builds a flavoured app with an embrace-config.json and runs the paid release resource merge. It
 * then checks that values/build_info.xml in the merged resources holds each expected string
 * resource. The expected build id is read from the injection task's own context, so the test
 * passes whatever id the build generates.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.AndroidAppProject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertTrue;

public class ResourceInjectionTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildInfoIsInjectedIntoTheVariantsMergedResources() throws Exception {
        final AndroidAppProject app = new AndroidAppProject(tmp.getRoot())
                .buildScript("flavorDimensions 'tier'\nproductFlavors { paid { dimension 'tier' } }", "")
                .write("src/main/embrace-config.json", "{\"app_id\": \"abcde\", \"api_token\": \"" + AndroidAppProject.TOKEN
                        + "\", \"ndk_enabled\": true, \"sdk_config\": {\"a\": 1}}");
        app.run("mergePaidReleaseResources");

        final GradleTask<?, ?> task = app.task("injectEmbraceResourcesPaidRelease");
        final String buildInfo = new String(Files.readAllBytes(
                app.file("build/intermediates/merged_res/paid/release/values/build_info.xml").toPath()), StandardCharsets.UTF_8);
        // Each entry runs from the name's value through the element text, so one match checks both
        // the name and the value. The sdk_config object is expected in this encoded form.
        for (String resource : new String[]{"emb_app_id\">abcde<", "emb_ndk_enabled\">true<",
                "emb_sdk_config\">eyJhIjoxfQ==<", "emb_build_type\">release<", "emb_build_flavor\">paid<",
                "emb_build_id\">" + task.context.getBuildInfo(task.variant).getBuildId() + "<"}) {
            assertTrue(buildInfo, buildInfo.contains("<string name=\"" + resource));
        }
    }
}
