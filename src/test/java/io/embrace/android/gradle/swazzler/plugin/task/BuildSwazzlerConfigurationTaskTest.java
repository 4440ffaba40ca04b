package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.AndroidAppProject;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BuildSwazzlerConfigurationTaskTest {

    private static final String CONFIG = "embrace-config.json";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configurationComesFromConfigFileOrEmbraceExtension() throws Exception {
        final AndroidAppProject fromFile = new AndroidAppProject(tmp.newFolder()).buildScript("", "")
                .write("src/main/" + CONFIG, "{\"app_id\": \"abcde\", \"api_token\": \"" + AndroidAppProject.TOKEN
                        + "\", \"ndk_enabled\": true, \"sdk_config\": {\"a\": 1}}");
        fromFile.run("buildEmbraceConfigurationForRelease");
        EmbraceVariantsConfig.VariantConfiguration configuration = configuration(fromFile.task("buildEmbraceConfigurationForRelease"));
        assertEquals("abcde", configuration.getAppId());
        assertEquals(AndroidAppProject.TOKEN, configuration.getApiToken());
        assertTrue(configuration.isNdkEnabled());
        assertEquals("{\"a\":1}", configuration.getSdkConfig());

        final AndroidAppProject fromExtension = new AndroidAppProject(tmp.newFolder())
                .buildScript("", "embrace {\n appId = 'fghij'\n apiToken = '" + AndroidAppProject.TOKEN + "'\n}");
        fromExtension.run("buildEmbraceConfigurationForRelease");
        configuration = configuration(fromExtension.task("buildEmbraceConfigurationForRelease"));
        assertEquals("fghij", configuration.getAppId());
        assertEquals(AndroidAppProject.TOKEN, configuration.getApiToken());
    }

    @Test
    public void configFileIsSearchedInVariantFlavorProductFlavorBuildTypeThenMain() throws Exception {
        final AndroidAppProject app = new AndroidAppProject(tmp.getRoot()).buildScript("flavorDimensions 'tier', 'store'\n"
                + "productFlavors {\n paid { dimension 'tier' }\n free { dimension 'tier' }\n"
                + " google { dimension 'store' }\n amazon { dimension 'store' }\n}", "");
        for (String sourceSet : new String[]{"paidGoogleRelease", "freeGoogle", "google", "debug", "main"}) {
            app.write("src/" + sourceSet + "/" + CONFIG, "{}");
        }
        app.evaluate();

        assertEquals("paidGoogleRelease", configDir(app, "PaidGoogleRelease"));
        assertEquals("freeGoogle", configDir(app, "FreeGoogleRelease"));
        assertEquals("google", configDir(app, "PaidGoogleDebug"));
        assertEquals("debug", configDir(app, "PaidAmazonDebug"));
        assertEquals("main", configDir(app, "PaidAmazonRelease"));
    }

    @Test
    public void invalidConfigurationsFailTheTask() throws Exception {
        final String[][] cases = {
                {"broken", "{\"app_id\": ", "contains invalid JSON"},
                {"empty", "", "exists but is empty"},
                {"noApp", "{\"api_token\": \"t\"}", "app_id in"},
                {"noToken", "{\"app_id\": \"a\"}", "api_token in"},
                {"wrongType", "{\"app_id\": \"a\", \"api_token\": \"t\", \"sdk_config\": \"x\"}", "could not be parsed"},
                {"none", null, "appId cannot be null"}};
        final StringBuilder flavors = new StringBuilder("flavorDimensions 'case'\nproductFlavors {\n");
        final AndroidAppProject app = new AndroidAppProject(tmp.getRoot());
        for (String[] invalid : cases) {
            flavors.append(invalid[0]).append(" { dimension 'case' }\n");
            if (invalid[1] != null) {
                app.write("src/" + invalid[0] + "/" + CONFIG, invalid[1]);
            }
        }
        app.buildScript(flavors.append("}").toString(), "").evaluate();

        for (String[] invalid : cases) {
            try {
                app.<BuildSwazzlerConfigurationTask>task("buildEmbraceConfigurationFor" + Character.toUpperCase(invalid[0].charAt(0))
                        + invalid[0].substring(1) + "Release").onRun();
                fail(invalid[0] + " should fail.");
            } catch (TaskException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(invalid[2]));
            }
        }
    }

    private static String configDir(AndroidAppProject app, String variant) {
        return app.<BuildSwazzlerConfigurationTask>task("buildEmbraceConfigurationFor" + variant).getConfigFile()
                .getParentFile().getName();
    }

    static EmbraceVariantsConfig.VariantConfiguration configuration(GradleTask<?, ?> task) {
        return task.context.getEmbraceVariantsConfig().getConfigurationByVariant(task.variant);
    }
}
