/*
 * Writes an Android string resource file with Embrace build info for one variant and registers its
 * folder with that variant so the build merges it. onInit works out the output folder under the
 * project build directory, wraps it in a file collection built by this task and registers it as a
 * generated resource folder. onRun then writes build_info.xml into a values subfolder. The
 * annotated getters give Gradle the inputs and the output folder it checks to decide whether the
 * task is up to date. The build id is fetched once and cached, so the up-to-date inputs and the
 * written file share the same value.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.google.common.base.Charsets;
import com.google.common.io.Files;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.OutputDirectory;

public class ResourceInjectionTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    // -- Constants
    public static final String NAME = "injectEmbraceResources";

    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    // build info resources
    private static final String BUILD_INFO_APP_ID = "emb_app_id";
    private static final String BUILD_INFO_NDK_ENABLED = "emb_ndk_enabled";
    private static final String BUILD_INFO_SDK_CONFIG = "emb_sdk_config";
    private static final String BUILD_INFO_BUILD_ID = "emb_build_id";
    private static final String BUILD_INFO_BUILD_TYPE = "emb_build_type";
    private static final String BUILD_INFO_BUILD_FLAVOR = "emb_build_flavor";

    // build info locations
    private static final String GENERATED_RESOURCE_PATH = "/generated/embrace/res";
    private static final String FILE_BUILD_INFO_XML = "build_info.xml";

    // Instance members

    public ConfigurableFileCollection generatedResFileCollection;

    private String variantDir;
    private String buildId;
    private File generatedBuildInfoDir;

    // Gradle task methods

    @Override
    public void onInit(final Context context, final AndroidExtension androidExtension, final Variant variant)
            throws Exception {
        variantDir = variant.getDirName();
        String generatedResPath = getProject().getBuildDir().getPath() + GENERATED_RESOURCE_PATH;
        // For a variant whose dir name is "free/debug", this is
        // <buildDir>/generated/embrace/res/free/debug.
        generatedBuildInfoDir = new File(generatedResPath, variantDir);

        // builtBy(this) ties the collection to this task, so anything that consumes the registered
        // folder runs after this task has written the file.
        generatedResFileCollection = context.getProject().files(generatedBuildInfoDir).builtBy(this);

        variant.registerGeneratedResFolders(generatedResFileCollection);
        logger.info("Registered Embrace generated resource folder: "
                + Arrays.toString(generatedResFileCollection.getFrom().toArray()));
    }

    @Override
    public void onRun() {
        try {
            // The IOException is wrapped in a TaskException so the failure surfaces as a task
            // error and keeps its cause.
            writeBuildInfoFile();
        } catch (IOException ex) {
            throw new TaskException("The build info file generation failed.", ex);
        }
    }

    // Getters for up-to-date checks

    @OutputDirectory
    public File getBuildInfoOutputDir() {
        return generatedBuildInfoDir;
    }

    @Input
    public String getVariantDir() {
        return variantDir;
    }

    @Input
    EmbraceVariantsConfig.VariantConfiguration getConfigByVariant() {
        // This is looked up on every call rather than stored; handleResValues calls it three
        // times.
        return context.getEmbraceVariantsConfig().getConfigurationByVariant(variant);
    }

    @Input
    String getBuildType() {
        return variant.getBuildType().getName();
    }

    @Input
    String getFlavorName() {
        return variant.getFlavorName();
    }

    @Input
    String getBuildId() {
        // The id is cached on the first call, so later calls, including the one from
        // handleResValues, return the same id without asking the context again.
        if (buildId == null) {
            buildId = context.getBuildInfo(variant).getBuildId();
        }

        return buildId;
    }

    // Private logic
    private void writeBuildInfoFile() throws IOException {
        // Android string resources are read from a values folder, so the file goes under
        // generatedBuildInfoDir/values.
        File buildDir = new File(generatedBuildInfoDir, "values");

        // create build state directory if not exists
        if (!buildDir.exists() && !buildDir.mkdirs()) {
            // This is reached only when the folder is missing and cannot be made; an existing
            // folder is reused and the file in it is overwritten.
            throw new IOException(
                    String.format("Build info %s directory does not exist and could not be created.", buildDir));
        }

        // write the build info
        Files
                .asCharSink(new File(buildDir, FILE_BUILD_INFO_XML), Charsets.UTF_8)
                .write(getValuesContent());
    }

    private String getValuesContent() {
        // Values are written as they are, with no XML escaping, so they must not hold characters
        // such as &lt; or &amp;.
        StringBuilder sb = new StringBuilder(256);

        Map<String, String> resValues = handleResValues();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        sb.append("<resources xmlns:tools=\"http://schemas.android.com/tools\">\n");
        sb.append(String.format("<!--This file is automatically generated by Embrace at %s-->\n",
                FileUtils.formatTimestampForEmbraceFile()));

        // The TreeMap yields entries sorted by key, so the order is emb_app_id, emb_build_flavor,
        // emb_build_id, emb_build_type, emb_ndk_enabled, emb_sdk_config, skipping any key that was
        // not added.
        for (Map.Entry<String, String> entry : resValues.entrySet()) {
            sb.append("    <string name=\"").append(entry.getKey()).append("\"");
            sb.append(">").append(entry.getValue()).append("</string>\n");
        }

        sb.append("</resources>\n");

        return sb.toString();
    }

    private Map<String, String> handleResValues() {
        Map<String, String> resValues = new TreeMap<>();

        // Always add embrace app id, ndk enabled and build id.

        resValues.put(BUILD_INFO_APP_ID, getConfigByVariant().getAppId());
        // String.valueOf turns the flag into the text "true" or "false".
        resValues.put(BUILD_INFO_NDK_ENABLED, String.valueOf(getConfigByVariant().isNdkEnabled()));

        // add sdk config resource only if it is set
        String sdkConfig = getConfigByVariant().getSdkConfig();
        if (sdkConfig != null && !sdkConfig.isEmpty()) {
            // The config's UTF-8 bytes are Base64-encoded, which leaves only letters, digits,
            // plus, slash and equals signs in the unescaped XML; for example "{}" becomes "e30=".
            String encodedConfig = new String(Base64.getEncoder().encode(sdkConfig.getBytes(StandardCharsets.UTF_8)));
            resValues.put(BUILD_INFO_SDK_CONFIG, encodedConfig);
        }

        resValues.put(BUILD_INFO_BUILD_ID, getBuildId());

        // Add variant info; the flavor only if it is set.

        resValues.put(BUILD_INFO_BUILD_TYPE, getBuildType());

        // A null or empty flavor name leaves emb_build_flavor out of the file instead of writing
        // an empty string.
        if (variant.getFlavorName() != null && !variant.getFlavorName().isEmpty()) {
            resValues.put(BUILD_INFO_BUILD_FLAVOR, getFlavorName());
        }

        return resValues;
    }
}
