package io.embrace.android.gradle.swazzler.plugin;

import com.android.builder.model.Version;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.ProjectEvaluationListener;
import org.gradle.api.ProjectState;

/**
 * Set up the project after the evaluation phase is completed
 */
public final class SwazzlerProjectEvaluationListener implements ProjectEvaluationListener {

    private Context context;

    /**
     * Constructor
     *
     * @param context Context containing configurations
     */
    SwazzlerProjectEvaluationListener(Context context)
    {
        // Fails right away on a null context, since every later Sentry call needs it.
        Validate.notNull(context, "Context is null.");
        this.context = context;
    }

    @Override
    public void beforeEvaluate(Project project) { }

    /**
     * When the project is evaluated successfully, this method sets the global Sentry tags.
     * Any exception thrown is reported to Sentry and rethrown.
     *
     * @param project Project currently being evaluated
     * @param projectState State of the evaluated project
     */
    @Override
    public void afterEvaluate(Project project, ProjectState projectState)
    {
        try {
            // Tags are set only when evaluation succeeded; a failed evaluation is left for Gradle
            // to report.
            if (projectState.getFailure() == null) {
                setGlobalSentryTags(project);
            }
        }
        catch (Exception e) {
            Sentry.newInstance(context).sendException(e);
            // Rethrown after reporting so the build still fails.
            throw e;
        }
    }

    /**
     * Set global Sentry tags
     *
     * @param project The Gradle project being evaluated
     */
    private void setGlobalSentryTags(Project project) {
        Sentry.addGlobalTag("gradle-version", project.getGradle().getGradleVersion());
        Sentry.addGlobalTag("gradle-plugin-version", Version.ANDROID_GRADLE_PLUGIN_VERSION);
        Sentry.addGlobalTag("swazzle-version", context.getSwazzleManifest().getVersion());
    }

    /**
     * Set Sentry tags using the app settings
     *
     * @param variantName Name of the variant currently being processed
     */
    public static void setAppSentryTags(String apiToken, String appId, String variantName) {
        // Keeps the first 8 characters followed by a fixed mask. Throws
        // StringIndexOutOfBoundsException for tokens shorter than 8 characters, and
        // NullPointerException for null.
        final String obfuscatedApiToken = apiToken.substring(0, 8).concat("************************");
        // Tag names carry the variant, for example "api-token-release", so different variants do
        // not overwrite each other's tags.
        Sentry.addGlobalTag(String.format("%s-%s", "api-token", variantName), obfuscatedApiToken);
        Sentry.addGlobalTag(String.format("%s-%s", "app-id", variantName), appId);
    }

}
