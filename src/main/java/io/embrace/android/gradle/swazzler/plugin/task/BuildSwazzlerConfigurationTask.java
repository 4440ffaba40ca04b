/*
 * Resolves the Embrace configuration for one Android variant and records it in the shared context.
 * onRun first looks for embrace-config.json through a list of source-set directories. If it finds
 * one, the JSON is parsed and checked; if not, the values come from the Gradle extension. The
 * result is stored with setConfiguration against the variant, and its token, app ID and variant
 * name are sent as Sentry tags. The file lookup caches its result in a field, so later calls do
 * not touch the disk again.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerProjectEvaluationListener;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.VariantUtils;
import io.sentry.event.Event;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the Embrace SDK configuration, which is injected directly into the APK
 */
@SuppressWarnings("Duplicates")
public class BuildSwazzlerConfigurationTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    public static final String NAME = "buildEmbraceConfigurationFor";

    private static final Logger logger = Logger.newLogger(BuildSwazzlerConfigurationTask.class);
    private static final String CONFIG_FILE_NAME = "embrace-config.json";

    /**
     * Affects only the log output when no config file is found; the lookup still returns null.
     */
    private Boolean unitTestRun = false;
    /**
     * Cache for getConfigFile. Once a file is found, that same File is returned on every later
     * call.
     */
    private File configFile;

    @SuppressWarnings("Duplicates")
    @Override
    public void onRun() {
        // The config file takes precedence: the Gradle extension is used only when no
        // embrace-config.json exists in any searched directory.
        try {
            final File configFile = getConfigFile();
            EmbraceVariantsConfig.VariantConfiguration configuration;
            if (configFile != null) {
                configuration = buildVariantConfigurationFromConfigFile(configFile);
            } else {
                configuration = buildVariantConfigurationFromGradleExtension();
            }

            // The stored configuration is keyed by this task's variant, so each variant's task
            // writes its own entry.
            context.getEmbraceVariantsConfig().setConfiguration(variant, configuration);

            // Send app and variant specific info to Sentry.
            SwazzlerProjectEvaluationListener.setAppSentryTags(configuration.getApiToken(),
                    configuration.getAppId(), variant.getName());

        } catch (Exception ex) {
            // Every failure, including validation errors from the builders, is rethrown as a
            // TaskException whose message includes the cause's localized message.
            throw new TaskException(String.format("An error occurred while loading the Embrace configuration: %s",
                    ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Attempts to find the config file in src/ using the following source sets as fallbacks:
     *    a. the variant name
     *    b. the flavor name
     *    c. each product flavor name
     *    d. the build type name
     *    e. main
     *
     * @return The configuration file if found otherwise null.
     */
    @Nullable
    File getConfigFile() {
        // A null result is not cached, so when no file is found every call repeats the full
        // search.
        if (configFile != null) {
            return configFile;
        }

        // Used only as the last fallback, after every more specific source set has been tried.
        final String defaultProjectDirPath = String.format("%s/src/main", this.getProject().getProjectDir().getPath());
        String projectDirPath;
        logger.debug(String.format("Attempting to find the Embrace config file for variant: %s", variant.getName()));
        // Check first for config file in sourceSet=variant.getName()
        projectDirPath = fullConfigFilePath(variant.getName());
        // Example for variant freeDebug with product flavor free and build type debug: the search
        // checks src/freeDebug, then src/free as the flavor name, then src/free as the product
        // flavor, then src/debug, then src/main. The first hit wins.
        if (configFileExists(projectDirPath)) {
            configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            String configFileSource = variant.getName() + " variant";
            logger.info(String.format("Embrace config file found for %s in %s", configFileSource,
                    configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for variant %s in %s", variant.getName(),
                    projectDirPath));
        }

        // Next, check for config file in sourceSet=variant.flavorName
        // skip check if NO flavors detected
        String flavor = variant.getFlavorName();
        // Variants without flavors have a null or empty flavor name. That step is skipped rather
        // than checking src/ with an empty directory name.
        if (flavor != null && !flavor.isEmpty()) {
            logger.debug(String.format("Attempting to find the Embrace config file for flavor %s",
                    variant.getFlavorName()));
            projectDirPath = fullConfigFilePath(flavor);
            if (configFileExists(projectDirPath)) {
                configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                String configFileSource = flavor + " flavor";
                logger.info(String.format("Embrace config file found for %s in %s", configFileSource,
                        configFile.getAbsolutePath()));
                return configFile;
            } else {
                logger.debug(String.format("Did not find Embrace config file for flavor %s in %s", flavor,
                        projectDirPath));
            }
        } else {
            logger.debug("Skipping looking for flavor config file since no flavors detected.");
        }

        // Next, check for config file in sourceSet=ProductFlavor.Name
        // skip check if NO ProductFlavors detected
        List<ProductFlavor> productFlavors = variant.getProductFlavors();
        if (productFlavors != null && !productFlavors.isEmpty()) {
            // With several flavor dimensions, each product flavor's directory is tried in list
            // order. For example, flavors free and arm check src/free before src/arm.
            final Iterator<ProductFlavor> iterator = productFlavors.iterator();

            while (iterator.hasNext()) {
                ProductFlavor pf = iterator.next();
                flavor = pf.getName();
                logger.debug(String.format("Attempting to find the Embrace config file using product " +
                                "flavor %s from %s dimension",
                        pf.getName(), pf.getDimension()));
                // Product flavors with a null or empty name are skipped without a log line.
                if (flavor != null && !flavor.isEmpty()) {
                    projectDirPath = fullConfigFilePath(flavor);
                    if (configFileExists(projectDirPath)) {
                        configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
                        String configFileSource = flavor + " product flavor from " + pf.getDimension() + " dimension";
                        logger.info(String.format("Embrace config file found for %s in %s", configFileSource,
                                configFile.getAbsolutePath()));
                        return configFile;
                    } else {
                        logger.debug(String.format("Did not find Embrace config file for product " +
                                        "flavor %s from %s dimension in %s",
                                flavor, pf.getDimension(), projectDirPath));
                    }
                }
            }
        } else {
            logger.debug("Skipping looking for product flavor config file since no product flavors detected.");
        }

        // Next, check for config file in sourceSet=variant.buildType
        final String buildType = variant.getBuildType().getName();
        projectDirPath = fullConfigFilePath(buildType);
        logger.debug(String.format("Attempting to find the Embrace config file for build type %s", buildType));
        if (configFileExists(projectDirPath)) {
            configFile = new File(String.format("%s/%s", projectDirPath, CONFIG_FILE_NAME));
            String configFileSource = variant.getBuildType().getName() + " build type";
            logger.info(String.format("Embrace config file found for %s in %s", configFileSource,
                    configFile.getAbsolutePath()));
            return configFile;
        } else {
            logger.debug(String.format("Did not find Embrace config file for build type %s in %s", buildType,
                    projectDirPath));
        }

        // Fallback to the default project path of src/main
        logger.debug("Attempting to find Embrace config file from default location.");
        // Unlike the earlier steps, this checks the file directly instead of going through
        // configFileExists.
        final File defaultConfigFile = new File(String.format("%s/%s", defaultProjectDirPath, CONFIG_FILE_NAME));
        if (defaultConfigFile.exists()) {
            configFile = defaultConfigFile;
            logger.info(String.format("Default Embrace config file found in %s", configFile.getAbsolutePath()));
            return configFile;
        } else if (unitTestRun) {
            logger.info("Did not find Embrace config file but UnitTest run detected.");
        }

        logger.info("Did not find Embrace config file in default location.");
        return null;
    }

    /**
     * Builds <projectDir>/src/<path>. For example, project /app and path free give /app/src/free.
     */
    private String fullConfigFilePath(String path) {
        return String.format("%s/src/%s", this.getProject().getProjectDir().getPath(), path);
    }

    /**
     * Checks to see if the config file exists in the directory.
     *
     * @param path the directory to look in
     * @return True if config exists otherwise false.
     */
    private boolean configFileExists(String path) {
        // The directory is checked first and then the file inside it. The method returns true only
        // when both exist.
        File file = new File(path);
        if (file.exists()) {
            file = new File(String.format("%s/%s", path, CONFIG_FILE_NAME));
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the Swazzler configuration for the given variants based on the embrace-config.json file
     * in the root of the build variant directory. Swazzler will look for this variant-specific file
     * first before defaulting to the standard Embrace Gradle extension.
     *
     * @param configFile The Embrace configuration file found in the directory
     */
    private EmbraceVariantsConfig.VariantConfiguration buildVariantConfigurationFromConfigFile(File configFile)
            throws IOException {
        logger.info("Attempting to build config from Embrace config file.");
        // try-with-resources closes the reader, and the FileReader it wraps, on every exit path,
        // including the validation throws below.
        try (JsonReader jsonReader = new JsonReader(new FileReader(configFile))) {
            EmbraceVariantsConfig.VariantConfiguration configuration;
            final GsonBuilder builder = new GsonBuilder();
            // The custom deserializer controls how the JSON fields map onto VariantConfiguration,
            // so Gson's default reflection mapping is not used for this type.
            builder.registerTypeAdapter(EmbraceVariantsConfig.VariantConfiguration.class,
                    new EmbraceVariantsConfig.VariantConfigurationDeserializer());

            try {
                configuration = builder.create().
                        fromJson(jsonReader, EmbraceVariantsConfig.VariantConfiguration.class);
            } catch (JsonParseException e) {
                String jsonError;
                // Gson often wraps the underlying parser error. The cause's message is preferred
                // because it usually names the actual syntax problem.
                if (e.getCause() != null) {
                    jsonError = e.getCause().getLocalizedMessage();
                } else {
                    jsonError = e.getLocalizedMessage();
                }

                throw new IllegalArgumentException(String.format(
                        "Embrace config file %s contains invalid JSON: %s",
                        configFile.getAbsoluteFile(),
                        jsonError));
            } catch(SwazzlerException e) {
                throw new IllegalArgumentException(String.format(
                        "Field could not be parsed in Embrace config file %s: %s",
                        configFile.getAbsoluteFile(),
                        e.getLocalizedMessage()));
            }

            // Gson returns null for an empty document, so an existing but blank file is reported
            // here rather than as a missing app_id.
            if (configuration == null) {
                throw new IllegalArgumentException(String.format(
                        "Embrace config file %s exists but is empty.",
                        configFile.getAbsolutePath()));
            } else if (configuration.getAppId() == null || configuration.getAppId().isEmpty()) {
                throw new IllegalArgumentException(String.format("app_id in %s is missing or empty.", configFile.getAbsoluteFile()));
            } else if (configuration.getApiToken() == null || configuration.getApiToken().isEmpty()) {
                throw new IllegalArgumentException(String.format("api_token in %s is missing or empty.", configFile.getAbsoluteFile()));
            }

            return configuration;
        }
    }

    /**
     * Builds the Swazzler configuration for the given variants based on the Embrace gradle extension.
     */
    private EmbraceVariantsConfig.VariantConfiguration buildVariantConfigurationFromGradleExtension() {
        logger.info("Attempting to build Embrace config from gradle settings.");
        final EmbraceExtension embraceExtension = context.getEmbraceExtension();

        // No Gradle configuration and no config file leaves nothing to build from, so this path
        // fails outright.
        if (embraceExtension == null) {
            throw new NullPointerException("Failed to find Embrace config. Must be declared in the Embrace " +
                    "config file or Gradle config settings.");
        } else if (VariantUtils.getAppIdForVariant(embraceExtension, variant) == null
                || VariantUtils.getAppIdForVariant(embraceExtension, variant).isEmpty()) {
            throw new IllegalArgumentException("appId cannot be null or omitted. Must be declared in the " +
                    "Embrace config file or Gradle config settings.");
        } else if (embraceExtension.getApiToken() == null || !embraceExtension.getApiToken().isPresent()
                || embraceExtension.getApiToken().get().isEmpty()) {
            throw new IllegalArgumentException("apiToken cannot be null or omitted. Must be declared in the " +
                    "Embrace config file or Gradle config settings.");
        } else {
            // The network block counts as used when a default capture limit is set or any domain
            // was added. In that case a warning is logged and a warning event is sent to Sentry
            // with the app ID, manifest version and variant name.
            if (embraceExtension.getNetwork() != null &&
                    (embraceExtension.getNetwork().getDefaultCaptureLimit() != null
                            || !embraceExtension.getNetwork().getDomains().isEmpty())) {
                logger.warn("Networking configuration via the Embrace extension is deprecated. " +
                        "Please use an embrace-config.json file to set network configurations.");
                Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. " +
                                "Using Networking configuration via the Embrace extension.",
                        VariantUtils.getAppIdForVariant(embraceExtension, variant),
                        context.getSwazzleManifest().getVersion(), variant.getName());
            }

            // Session settings count as used only when a max session length is set.
            if (embraceExtension.getSession() != null && embraceExtension.getSession().getMaxSessionSeconds() != null) {
                logger.warn("Session configuration via the Embrace extension is deprecated. " +
                        "Please use an embrace-config.json file to set session configurations.");
                Sentry.newInstance(context).sendEvent(Event.Level.WARNING, "Deprecated config detected. " +
                                "Using Session configuration via the Embrace extension.",
                        VariantUtils.getAppIdForVariant(embraceExtension, variant),
                        context.getSwazzleManifest().getVersion(), variant.getName());
            }

            logger.info("Embrace config built from gradle config.");
            // Configurations built from Gradle always use the default NDK setting and pass null as
            // the last argument. Only the JSON file path can set those two values.
            return new EmbraceVariantsConfig.VariantConfiguration(VariantUtils.getAppIdForVariant(embraceExtension, variant),
                    embraceExtension.getApiToken().get(),
                    EmbraceVariantsConfig.NDK_ENABLED_DEFAULT,
                    null);
        }
    }

    /**
     * Gets a string indicating the current variant/build type
     *
     * @return the variant road map as a string
     */
    @SuppressWarnings("WeakerAccess")
    private String getBuildTypePath() {
        // Returns buildType alone when the flavor name is blank, otherwise flavor/buildType. For
        // example, flavor free and build type release give free/release.
        final String buildTypeName = variant.getBuildType().getName();
        final String flavorName = variant.getFlavorName();

        return StringUtils.isBlank(flavorName) ? buildTypeName :
                String.format("%s/%s", flavorName, buildTypeName);
    }

    public void setUnitTestRun(Boolean unitTestRun) {
        this.unitTestRun = unitTestRun;
    }
}
