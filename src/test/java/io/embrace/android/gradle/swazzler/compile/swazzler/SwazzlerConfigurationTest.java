package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.AndroidAppProject;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SwazzlerConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configurationComesFromSwazzlerExtensionOrDeprecatedJsonFile() throws Exception {
        final AndroidAppProject app = new AndroidAppProject(tmp.getRoot()).buildScript("", "swazzler {\n"
                + " forceIncrementalOverwrite = true\n forceOkHttpWrapperInjection = true\n"
                + " forceVolleyWrapperInjection = true\n disableDependencyInjection = true\n"
                + " disableRNBundleRetriever = true\n jarSkipList = ['okhttp']\n classSkipList = ['\\\\.Foo$']\n}");
        final Project project = app.evaluate();

        SwazzlerConfiguration configuration = build(project);
        assertTrue(configuration.isForceIncrementalOverwrite());
        assertTrue(configuration.isForceOkHttpWrapperInjection());
        assertTrue(configuration.isForceVolleyWrapperInjection());
        assertTrue(configuration.isDependencyInjectionDisabled());
        assertTrue(configuration.isRNBundleRetrieverDisabled());
        assertTrue(configuration.shouldSkipSwazzlingJar("com.squareup.okhttp3:okhttp:3.14.9"));
        assertFalse(configuration.shouldSkipSwazzlingJar("com.google.code.gson:gson:2.8.9"));
        assertTrue(configuration.shouldSkipSwazzlingClass("com.example.Foo"));
        assertFalse(configuration.shouldSkipSwazzlingClass("com.example.Foobar"));

        // The deprecated file wins over the extension, its missing keys and the skip lists at their defaults.
        app.write("src/main/swazzler-config.json", "{\"force_okhttp_wrapper_injection\": false,"
                + " \"disable_rn_bundle_retriever\": true}");
        configuration = build(project);
        assertFalse(configuration.isForceOkHttpWrapperInjection());
        assertFalse(configuration.isForceVolleyWrapperInjection());
        assertTrue(configuration.isRNBundleRetrieverDisabled());
        assertFalse(configuration.shouldSkipSwazzlingJar("com.squareup.okhttp3:okhttp:3.14.9"));

        // A field of the wrong type gives the default configuration.
        app.write("src/main/swazzler-config.json", "{\"disable_rn_bundle_retriever\": \"yes\"}");
        assertFalse(build(project).isRNBundleRetrieverDisabled());
    }

    @Test
    public void swazzlingIsDisabledForVariantsOfDisabledBuildTypesOrFlavors() throws Exception {
        final Project project = new AndroidAppProject(tmp.getRoot()).buildScript("buildTypes {\n"
                + " debug { ext.disableSwazzling = true }\n}\nflavorDimensions 'tier'\nproductFlavors {\n"
                + " free { dimension 'tier'\n ext.disableSwazzling = true }\n paid { dimension 'tier' }\n}", "")
                .evaluate();

        final SwazzlerConfiguration configuration = build(project);
        assertTrue(configuration.isSwazzlingDisabledForVariant("freeRelease"));
        assertTrue(configuration.isSwazzlingDisabledForVariant("paidDebug"));
        assertTrue(configuration.isSwazzlingDisabledForVariant("PaidDebug"));
        assertFalse(configuration.isSwazzlingDisabledForVariant("paidRelease"));
    }

    private static SwazzlerConfiguration build(Project project) {
        return SwazzlerConfiguration.buildFrom(project, project.getExtensions().getByType(SwazzlerExtension.class));
    }
}
