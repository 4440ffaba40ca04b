package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import io.embrace.android.gradle.swazzler.compile.manifest.SwazzleManifest;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzlerConfiguration;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.EmbraceVariantsConfig;
import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingManager;
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.plugins.ExtensionContainer;

/**
 * Class encapsulating a set of useful instances based on state provided on runtime.
 */
public final class Context {
    private static final String ENV_EMBRACE_SWAZZLER_MODE = "EMBRACE_SWAZZLER_MODE";
    private static final String EXTENSION_SWAZZLER = "swazzler";
    private static final String EXTENSION_EMBRACE = "embrace";
    private static final Logger logger = Logger.newLogger(Context.class);

    private final Project project;
    private final ConfigStore configStore;
    private final SwazzlerExtension swazzlerExtension;
    private final SwazzleManifest swazzleManifest;
    /**
     * A plain HashMap with no locking, so registration and lookup are expected to run on one
     * thread.
     */
    private final Map<BaseVariant, BuildInfo> buildInfos = new HashMap<>();
    private final SmartSwazzlingManager smartSwazzlingManager;
    private final EmbraceExtension embraceExtension;
    private final EmbraceVariantsConfig embraceVariantsConfig = new EmbraceVariantsConfig();
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private SwazzlerConfiguration swazzlerConfiguration;

    public Context(final ConfigStore configStore, final Project project) {
        Validate.notNull(configStore, "ConfigStore is null.");
        Validate.notNull(project, "Project is null.");
        this.project = project;
        this.configStore = configStore;
        smartSwazzlingManager = new SmartSwazzlingManager(project);
        // Building the manifest reads the config and the resource files at once, so a bad manifest
        // makes the constructor throw before the extensions are created.
        swazzleManifest = SwazzleManifest.buildManifest(configStore);

        ExtensionContainer projectExtensions = project.getExtensions();
        // Creating an extension under a name that already exists fails, so only one Context can be
        // built per project.
        swazzlerExtension = projectExtensions.create(EXTENSION_SWAZZLER, SwazzlerExtension.class, project);
        embraceExtension = projectExtensions.create(EXTENSION_EMBRACE, EmbraceExtension.class, project);

        // The SwazzlerConfiguration is built from the SwazzlerExtension once the project has been
        // evaluated, so that the values set through the extension are taken into account.
        project.afterEvaluate(proj -> swazzlerConfiguration = SwazzlerConfiguration.buildFrom(project, swazzlerExtension));
    }

    /**
     * @return The {@link ConfigStore} instance being used by Swazzler.
     */
    public ConfigStore getConfigStore() {
        return configStore;
    }

    /**
     * @return The {@link Project} instance being used by Swazzler.
     */
    public Project getProject() {
        return project;
    }

    /**
     * @return The {@link EmbraceExtension} instance being used by Swazzler.
     */
    public EmbraceExtension getEmbraceExtension() {
        return embraceExtension;
    }

    /**
     * @return The {@link EmbraceVariantsConfig} instance being used by Swazzler.
     */
    public EmbraceVariantsConfig getEmbraceVariantsConfig() {
        return embraceVariantsConfig;
    }
    /**
     * @return The {@link OkHttpClient} instance being used by Swazzler.
     */
    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }
    /**
     * @return The {@link SmartSwazzlingManager} instance being used by Swazzler.
     */
    public SmartSwazzlingManager getSmartSwazzlingManager() {
        return smartSwazzlingManager;
    }

    /**
     * @return The {@link SwazzleManifest} instance being used by Swazzler.
     */
    public SwazzleManifest getSwazzleManifest() {
        return swazzleManifest;
    }

    /**
     * @return True if Swazzler is being executed in debug mode.
     */
    public boolean isDebugMode() {
        // Debug mode is on only when the variable equals "DEBUG" exactly; an unset variable or any
        // other value turns it off.
        return "DEBUG".equals(System.getenv(ENV_EMBRACE_SWAZZLER_MODE));
    }

    /**
     * @param variant Variant used to find a matching {@link BuildInfo} instance.
     * @return The {@link BuildInfo} instance matching the provided variant.
     */
    public BuildInfo getBuildInfo(BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        // Returns null when no BuildInfo was registered for the variant, so callers must handle a
        // missing entry.
        return buildInfos.get(variant);
    }

    /**
     * Registers a new build info.
     *
     * @param buildInfo Instance containing build-related information.
     */
    public void registerBuildInfo(BuildInfo buildInfo) {
        Validate.notNull(buildInfo, "BuildInfo is null.");
        // Keyed by the variant, so registering a second BuildInfo for the same variant replaces
        // the first.
        buildInfos.put(buildInfo.getVariant(), buildInfo);

        logger.info(String.format("Registered BuildInfo: %s.", buildInfo.toString()));
    }

    /**
     * Gets the {@link SwazzlerConfiguration} used by Swazzler.
     * You shouldn't get the SwazzlerConfiguration in a build phase previous to its resolution (e.g. when configuring a Gradle task),
     * as it is initialized after the evaluation of the project.
     * @return The {@link SwazzlerConfiguration} used by Swazzler.
     */
    public SwazzlerConfiguration getSwazzlerConfiguration() {
        // Stays null until the afterEvaluate callback runs, so any call made while tasks are still
        // being configured takes this branch.
        if (swazzlerConfiguration == null) {
            logger.warn("SwazzlerConfiguration is being required on a build phase previous to its resolution." +
                    "This is not expected; Returning a volatile SwazzlerConfiguration default instance as fallback;");
            // The default is built fresh on each call and is never stored, so values set through
            // the swazzler extension are not reflected in it.
            return SwazzlerConfiguration.ofDefault();
        }
        return swazzlerConfiguration;
    }
}
