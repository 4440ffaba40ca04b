/*
 * Gradle plugin entry point that connects the Embrace swazzling steps to an Android application
 * build. apply does nothing unless the Android application plugin is already present. It builds a
 * shared Context from the bundled default YAML and stores it in a static field that the helper
 * methods read, so the context must be built before anything else is registered. The transform and
 * the project evaluation listener are registered straight away. Dependency resolvers, which the
 * configuration can turn off, and the per-variant tasks are added once the project has been
 * evaluated. Any failure is wrapped, reported to Sentry when a context exists, and rethrown so the
 * build fails.
 */
package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyException;
import io.embrace.android.gradle.swazzler.plugin.dependency.DependencyManager;
import io.embrace.android.gradle.swazzler.plugin.dependency.EmbraceSdkDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.OkHttp3DependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.dependency.VolleyDependencyResolver;
import io.embrace.android.gradle.swazzler.plugin.transform.SwazzleTransform;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public final class SwazzlerPlugin implements Plugin<Project> {

    /**
     * Resource path of the bundled YAML that the context configuration is loaded from.
     */
    private static final String CONFIG_DEFAULT_FILE = "/config/default.yaml";
    /**
     * Project property name under which the Android extension is looked up.
     */
    private static final String PROPERTY_KEY_ANDROID = "android";

    private static final Logger logger = Logger.newLogger(SwazzlerPlugin.class);
    /**
     * Assigned in apply and then read by every register method and both callbacks, including those
     * that run later after evaluation.
     */
    private static Context context;

    @Override
    public void apply(final Project project) throws SwazzlerException {
        //Ensure this plugin is only applied to Android application modules.
        if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
            logger.info("Linking Embrace.io swazzling operations into build process.");
            try {
                //Ensure context, config, and asset files are setup correctly
                context = initializeSwazzlerContext(project);

                //Register swazzler transformation process
                registerSwazzlerTransformer(project);

                //Register evaluation listener
                registerEvaluationListener(project);

                // Configure this plugin once the project evaluation is completed
                logger.info("Registering Project's after evaluation listener.");
                // Runs once the build script has been evaluated, when the user's android settings
                // and the application variants are in place.
                project.afterEvaluate(evaluatedProject -> {
                    logger.info("Project's after evaluation:");
                    try {
                        //Register dependency manager with the Gradle listener lifecycle
                        if(!context.getSwazzlerConfiguration().isDependencyInjectionDisabled()) {
                            registerDependencyManager(evaluatedProject);
                        }

                        //Register the different tasks to handle different build variants.
                        registerEmbraceTasks(evaluatedProject);

                        logger.info("Successfully linked Embrace.io swazzling operations into build process.");
                    }
                    catch (Exception e) {
                        // Failures inside the callback take the same report-and-rethrow path as
                        // failures during apply.
                        handleSwazzlerException(context, e);
                    }
                });
            }
            catch (Exception e) {
                handleSwazzlerException(context, e);
            }
        } else {
            //This plugin was applied to a project that is not an Android app.
            logger.info("App plugin not detected; Not linking Embrace.io swazzling operations.");
        }
    }

    /**
     * Always throws; the Sentry report is skipped when no context has been built, as when context
     * initialization itself failed.
     */
    private void handleSwazzlerException(Context context, Exception e) {
        SwazzlerException exception = new SwazzlerException("An exception was thrown while establishing the swazzler process.", e);
        if(context != null) {
            Sentry.newInstance(context).sendException(exception);
        }
        // Rethrown after reporting so the Gradle build stops instead of continuing without
        // swazzling.
        throw exception;
    }

    private Context initializeSwazzlerContext(Project project) throws IOException, ConfigStoreException {
        logger.info("Initializing Swazzler context.");
        final ConfigStore configStore = new ConfigStore();

        // Only the default YAML bundled with the plugin is loaded into the config store here.
        configStore.load(new YamlConfigStoreSource(FileUtils.readFileFromResources(CONFIG_DEFAULT_FILE)));

        //Create a swazzler context
        final Context context = new Context(configStore, project);
        logger.info("Successfully initialized Swazzler context.");
        return context;
    }

    private void registerEvaluationListener(Project evaluatedProject) {
        logger.info("Registering the project evaluation listener.");
        //Register the Embrace evaluation listener, which sets global Sentry tags once the project is evaluated.
        evaluatedProject.getGradle().addProjectEvaluationListener(new SwazzlerProjectEvaluationListener(context));
        logger.info("Successfully registered project evaluation listener.");
    }

    private void registerDependencyManager(Project evaluatedProject) throws DependencyException {
        logger.info("Registering dependency resolvers.");
        // The three resolvers are collected in this manager, which then receives Gradle build
        // events as a listener.
        final DependencyManager dependencyManager = new DependencyManager(context);

        //Add dependency resolvers into this manager.
        dependencyManager.addDependencyResolver(new EmbraceSdkDependencyResolver(context));
        dependencyManager.addDependencyResolver(new OkHttp3DependencyResolver(context));
        dependencyManager.addDependencyResolver(new VolleyDependencyResolver(context));

        //Register the dependency manager as a Gradle build listener
        evaluatedProject.getGradle().addListener(dependencyManager);
        logger.info("Successfully registered dependency resolvers.");
    }

    private void registerSwazzlerTransformer(Project evaluatedProject) {
        logger.info("Registering Swazzle transform.");
        // The extension is fetched by the android property name; the transform receives both the
        // shared context and this extension.
        final BaseExtension androidExtension = (BaseExtension)evaluatedProject.getProperties().get(PROPERTY_KEY_ANDROID);
        androidExtension.registerTransform(new SwazzleTransform(context, androidExtension));
        logger.info("Successfully registered Swazzle transform.");
    }

    /**
     * Registers the tasks necessary for Embrace library support
     */
    private void registerEmbraceTasks(Project evaluatedProject) {
        logger.info("Executing task registration action.");
        //Action that registers Embrace tasks for the different Android variants.
        final AppExtension androidAppExtension = (AppExtension)evaluatedProject.getProperties().get(PROPERTY_KEY_ANDROID);
        // all runs the action for each variant that already exists and for each one added later,
        // so every application variant gets its Embrace tasks.
        androidAppExtension.getApplicationVariants().all(new TaskRegistrationAction<>(context, androidAppExtension));
        logger.info("Successfully completed task registration.");
    }

}
