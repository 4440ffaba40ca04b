package io.embrace.android.gradle.swazzler.plugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.BuildInfo;
import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.task.BuildSwazzlerConfigurationTask;
import io.embrace.android.gradle.swazzler.plugin.task.DeobfuscationArtifactUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceProjectCleanTask;
import io.embrace.android.gradle.swazzler.plugin.task.EmbraceRNSourcemapGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.NdkUploadTask;
import io.embrace.android.gradle.swazzler.plugin.task.ResourceInjectionTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesCleanerTask;
import io.embrace.android.gradle.swazzler.plugin.task.SwazzlingRulesGeneratorTask;
import io.embrace.android.gradle.swazzler.plugin.task.TaskException;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.io.File;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.UnknownTaskException;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static io.embrace.android.gradle.swazzler.plugin.task.GradleTask.createTaskForVariant;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.capitalize;

/**
 * Registers the Embrace tasks for each build variant, wiring them, and setting proper dependencies between them.
 *
 * @param <Variant> Type of the build variant.
 * @param <AndroidExtension> Type of the Android extension type.
 */
final class TaskRegistrationAction<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        implements Action<Variant> {

    private static final String TOOL_R8 = "R8";

    private static final String TOOL_PROGUARD = "Proguard";

    /**
     * Takes the tool first and the variant second, so "Proguard" and "Release" give
     * "transformClassesAndResourcesWithProguardForRelease".
     */
    private static final String OBFUSCATION_TASK_PRE_36 = "transformClassesAndResourcesWith%sFor%s";

    /**
     * Takes the variant first and the tool second, the reverse of the template above, so "Release"
     * and "R8" give "minifyReleaseWithR8".
     */
    private static final String OBFUSCATION_TASK_36 = "minify%sWith%s";

    private static final Logger logger = Logger.newLogger(TaskRegistrationAction.class);

    private final Context context;

    private final AndroidExtension androidExtension;

    /**
     * The project's task container, used for every lookup by name and for the all callback.
     */
    private final TaskContainer projectTasks;

    /**
     * Written by each ndkIsEnabled call and read right after it in registerNdkUploadTask; it keeps
     * the result of the most recent call.
     */
    private NdkUploadTask.NdkType ndkType = NdkUploadTask.NdkType.UNDEFINED;

    /**
     * Validate.notNull throws a NullPointerException with the given message, so a null context or
     * extension fails here before any field is set.
     */
    TaskRegistrationAction(Context context, AndroidExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android Extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
        // Read once here; context.getProject() must already return the project when the action is
        // built.
        this.projectTasks = context.getProject().getTasks();
    }

    @Override
    public void execute(@NotNull Variant variant) {
        // Every exception from the steps below is reported through Sentry and then rethrown, so
        // reporting never hides a failure from Gradle.
        try {
            Validate.notNull(variant, "Variant is null.");

            context.registerBuildInfo(new BuildInfo(variant));

            logger.info(String.format("Swazzler tasks registration started for variant %s.", variant.getName()));

            // Steps run in this fixed order; an exception from one stops all the later ones for
            // this variant.
            registerBuildSwazzlerConfigurationTask(variant);
            registerResourceInjectionTask(variant);
            registerDeobfuscationArtifactUploadTask(variant);
            registerSwazzlingRulesTask(variant);
            registerReactNativeBundleRetrieverTask(variant);
            registerNdkUploadTask(variant);

            logger.info(String.format("Swazzler tasks registration finished for variant %s.", variant.getName()));
        } catch (Exception e) {
            Sentry.newInstance(context).sendException(e);
            throw e;
        }
    }

    /**
     * Registers Build Embrace Configuration task for given build variant.
     *
     * @param variant Variant to add the task for.
     */
    private void registerBuildSwazzlerConfigurationTask(Variant variant) {
        // The existence check appends the capitalized variant name to NAME, so a task already
        // present for this variant is left as it is.
        if (isTaskRegistered(BuildSwazzlerConfigurationTask.NAME, variant)) {
            logger.warn(String.format("Build swazzler configuration task found for variant %s " +
                    "in the task graph. Skipping task registration.", variant.getName()));
            return;
        }

        try {
            BuildSwazzlerConfigurationTask buildConfigurationTask = createTaskForVariant(
                    context,
                    BuildSwazzlerConfigurationTask.NAME,
                    BuildSwazzlerConfigurationTask.class,
                    androidExtension,
                    variant
            );

            // Making the merge-resources task depend on the configuration task makes the
            // configuration run before resources are merged.
            variant.getMergeResourcesProvider().get()
                   .dependsOn(buildConfigurationTask);

            // For variant "release" this looks up "generateReleaseBuildConfig"; when that task
            // exists it also waits for the configuration task.
            TaskProvider<Task> generateBuildConfig =
                    tryGetTaskProvider(format("generate%sBuildConfig", capitalize(variant.getName())));

            if (isTaskRegistered(generateBuildConfig)) {
                generateBuildConfig.get()
                                   .dependsOn(buildConfigurationTask);
            }

            // The presence of "generate<Variant>UnitTestSources" is the only thing that sets the
            // unit-test flag on the configuration task.
            TaskProvider<Task> generateUnitTestSources =
                    tryGetTaskProvider(format("generate%sUnitTestSources", capitalize(variant.getName())));

            if (isTaskRegistered(generateUnitTestSources)) {
                buildConfigurationTask.setUnitTestRun(true);
            }

            logger.debug("Successfully registered Gradle task: " + buildConfigurationTask.getName());
        } catch (UnknownTaskException e) {
            // TaskException is thrown without a throws clause, so it is unchecked; execute reports
            // it through Sentry and rethrows it.
            throw new TaskException(
                    format("Missing dependent Gradle task(s). Failed registering Gradle task: " +
                                    "{name=%s, variant=%s}.",
                            BuildSwazzlerConfigurationTask.NAME,
                            variant.getName()
                    ),
                    e
            );
        }
    }

    /**
     * Registers project clean, swazzling rules cleaner and swazzling rules generator tasks for given build variant.
     *
     * @param variant Variant to add the task for.
     */
    private void registerSwazzlingRulesTask(Variant variant) {
        // Unlike the other registrations, this one has no check for an existing task and only logs
        // on a missing dependency.
        try {

            EmbraceProjectCleanTask embraceProjectCleanTask = createTaskForVariant(
                    context,
                    EmbraceProjectCleanTask.NAME,
                    EmbraceProjectCleanTask.class,
                    androidExtension,
                    variant
            );

            SwazzlingRulesCleanerTask rulesCleanerTask = createTaskForVariant(
                    context,
                    SwazzlingRulesCleanerTask.NAME,
                    SwazzlingRulesCleanerTask.class,
                    androidExtension,
                    variant
            );

            SwazzlingRulesGeneratorTask rulesGenerator = createTaskForVariant(
                    context,
                    SwazzlingRulesGeneratorTask.NAME,
                    SwazzlingRulesGeneratorTask.class,
                    androidExtension,
                    variant
            );

            // tryGetTaskProvider returns null when no "preBuild" task exists, and that null value
            // is passed on as is.
            embraceProjectCleanTask.finalizedBy(tryGetTaskProvider("preBuild"));
            // Running the clean step first puts the Embrace clean after the project's own "clean"
            // task.
            embraceProjectCleanTask.dependsOn(tryGetTaskProvider("clean"));
            // Finalizers run after the Embrace clean task, so preBuild and the rules cleaner
            // follow it whenever it runs.
            embraceProjectCleanTask.finalizedBy(rulesCleanerTask);

            logger.debug("Successfully registered Gradle task: " + embraceProjectCleanTask.getName());

            // A variant without the swazzle transform task keeps its rules cleaner without a finalizer.
            TaskProvider<Task> swazzleTransform = tryGetTaskProvider(
                    format("transformClassesWithSwazzleFor%s", capitalize(variant.getName())));
            if (isTaskRegistered(swazzleTransform)) {
                rulesCleanerTask.finalizedBy(swazzleTransform);
            }

            logger.debug("Successfully registered Gradle task: " + rulesCleanerTask.getName());

            // These three dependencies make the generator run only after the Embrace clean, the
            // rules cleaner and "assemble<Variant>", for example "assembleRelease".
            rulesGenerator.dependsOn(embraceProjectCleanTask);
            rulesGenerator.dependsOn(rulesCleanerTask);
            rulesGenerator.dependsOn(tryGetTaskProvider(format("assemble%s", capitalize(variant.getName()))));

            logger.debug("Successfully registered Gradle task: " + rulesGenerator.getName());
        } catch (UnknownTaskException e) {
            // Only UnknownTaskException is caught here; it is logged at info level and nothing is
            // rethrown, so execute goes on to the next registration.
            logger.info(String.format("Missing dependent Gradle task(s). Skipping registration of Gradle " +
                            "task: {name=%s, variant=%s}.",
                    SwazzlingRulesGeneratorTask.NAME,
                    variant.getName()));
        }
    }

    /**
     * Registers Inject Embrace Resources task for given build variant.
     *
     * @param variant Variant to add the task for.
     */
    private void registerResourceInjectionTask(Variant variant) {
        // Same check as the other tasks: NAME plus the capitalized variant name.
        if (isTaskRegistered(ResourceInjectionTask.NAME, variant)) {
            logger.warn(String.format("Inject Embrace resources task found for variant %s " +
                    "in the task graph. Skipping task registration.", variant.getName()));
            return;
        }

        try {
            ResourceInjectionTask resourceInjectionTask = createTaskForVariant(
                    context,
                    ResourceInjectionTask.NAME,
                    ResourceInjectionTask.class,
                    androidExtension,
                    variant
            );

            TaskProvider<Task> buildEmbraceConfiguration =
                    tryGetTaskProvider(format("buildEmbraceConfigurationFor%s", capitalize(variant.getName())));

            // mustRunAfter only orders the two tasks when both run; it does not add
            // "buildEmbraceConfigurationFor<Variant>" to the build.
            resourceInjectionTask.mustRunAfter(buildEmbraceConfiguration);

            // Merging resources now needs the injection task, so injected resources are in place
            // before the merge.
            variant.getMergeResourcesProvider().get()
                   .dependsOn(resourceInjectionTask);

        } catch (UnknownTaskException e) {
            // Wrapped with the task and variant name so the Sentry report and the build failure
            // show which registration failed.
            throw new TaskException(
                    format("Missing dependent Gradle task(s). Failed registering Gradle task: " +
                                    "{name=%s, variant=%s}.",
                            ResourceInjectionTask.NAME,
                            variant.getName()
                    ),
                    e
            );
        }
    }

    /**
     * Registers Deobfuscation Artifact Upload task for given build variant.
     *
     * @param variant Variant to add the task for.
     */
    private void registerDeobfuscationArtifactUploadTask(Variant variant) {
        if (isTaskRegistered(DeobfuscationArtifactUploadTask.NAME, variant)) {
            logger.warn(String.format("Deobfuscation artifact upload task found for variant %s " +
                    "in the task graph. Skipping task registration.", variant.getName()));
            return;
        }

        boolean registeredTask = false;
        DeobfuscationArtifactUploadTask deobfuscationArtifactUploadTask = createTaskForVariant(
                context,
                DeobfuscationArtifactUploadTask.NAME,
                DeobfuscationArtifactUploadTask.class,
                androidExtension,
                variant
        );

        // For variant "release" this is "Release", giving the four names
        // transformClassesAndResourcesWithProguardForRelease, minifyReleaseWithProguard,
        // transformClassesAndResourcesWithR8ForRelease and minifyReleaseWithR8.
        String variantCapitalized = capitalize(variant.getName());
        TaskProvider<Task> proguardTaskPre36 =
                tryGetTaskProvider(format(OBFUSCATION_TASK_PRE_36, TOOL_PROGUARD, variantCapitalized));
        TaskProvider<Task> proguardTask36 = tryGetTaskProvider(format(OBFUSCATION_TASK_36,
                variantCapitalized,
                TOOL_PROGUARD
        ));
        TaskProvider<Task> r8TaskPre36 = tryGetTaskProvider(format(OBFUSCATION_TASK_PRE_36,
                TOOL_R8,
                variantCapitalized
        ));
        TaskProvider<Task> r8Task36 =
                tryGetTaskProvider(format(OBFUSCATION_TASK_36, variantCapitalized, TOOL_R8));

        if (isTaskRegistered(proguardTaskPre36)) {
            registeredTask = registerTask(proguardTaskPre36, deobfuscationArtifactUploadTask);
        } else if (isTaskRegistered(proguardTask36)) {
            registeredTask = registerTask(proguardTask36, deobfuscationArtifactUploadTask);
        } else if (isTaskRegistered(r8TaskPre36)) {
            registeredTask = registerTask(r8TaskPre36, deobfuscationArtifactUploadTask);
        } else if (isTaskRegistered(r8Task36)) {
            registeredTask = registerTask(r8Task36, deobfuscationArtifactUploadTask);
        }

        // The debug line is logged only after the wiring above succeeded.
        if (registeredTask) {
            logger.debug(format("Successfully registered Gradle task: {name=%s, variant=%s}.",
                    deobfuscationArtifactUploadTask.getName(), variant.getName()
            ));
        } else {
            logger.info(format("Missing dependent Gradle task(s). Skipping registration of " +
                            "Gradle task: {name=%s, variant=%s}.",
                    DeobfuscationArtifactUploadTask.NAME, variant.getName()
            ));
        }
    }

    private boolean registerTask(TaskProvider<Task> obfuscationTask, Task embraceArtifactUploadTask) {
        embraceArtifactUploadTask.dependsOn(obfuscationTask);
        obfuscationTask.get().finalizedBy(embraceArtifactUploadTask);
        return true;
    }

    /**
     * Configures Embrace Sourcemap Generator Task for given variant.
     *
     * @param variant for which task should be configured
     */
    private void registerReactNativeBundleRetrieverTask(Variant variant) {
        // The configuration switch is checked before the task graph, so a disabled retriever never
        // registers anything.
        if (context.getSwazzlerConfiguration().isRNBundleRetrieverDisabled()) {
            logger.info(String.format("React Native bundle retriever task is disabled by Embrace config for variant %s.",
                    variant.getName()
            ));
            return;
        }
        logger.info(String.format("React Native bundle retriever task is enabled for variant %s.", variant.getName()));

        // If the sourcemap task already exists for this variant, no callback is added.
        if (isTaskRegistered(EmbraceRNSourcemapGeneratorTask.NAME, variant)) {
            logger.warn(String.format("Embrace React Native sourcemap generator task found" +
                    " for variant %s in the task graph. Skipping task registration.", variant.getName()));
            return;
        }

        try {
            // all runs the callback for each task that exists and for each task added later, and
            // allows creating a task from it. The sourcemap task is created only when the task
            // named copy<Variant>BundledJs shows up, for example "copyReleaseBundledJs".
            projectTasks.all(task -> {
                        // For variant "release" the match is the task named
                        // "copyReleaseBundledJs"; every other task is ignored.
                        if (task.getName()
                                .equals(format("copy%sBundledJs",
                                        capitalize(variant.getName())
                                ))) {

                            // Created inside the callback, so it exists only in builds where the
                            // copy task for this variant shows up.
                            EmbraceRNSourcemapGeneratorTask embraceRNSourcemapGeneratorTask =
                                    createTaskForVariant(
                                            context,
                                            EmbraceRNSourcemapGeneratorTask.NAME,
                                            EmbraceRNSourcemapGeneratorTask.class,
                                            androidExtension,
                                            variant
                                    );

                            TaskProvider<Task> packageTask = tryGetTaskProvider(format("package%s",
                                    capitalize(variant.getName())
                            ));
                            // Without a "package<Variant>" task, the sourcemap task is still
                            // created but nothing depends on it.
                            if (packageTask != null) {
                                packageTask.get()
                                           .dependsOn(embraceRNSourcemapGeneratorTask);
                            }

                            logger.debug(format("Successfully registered Gradle task: %s",
                                    embraceRNSourcemapGeneratorTask.getName())
                            );
                        }
                    }
            );
        } catch (UnknownTaskException e) {
            throw new TaskException(
                    format("Missing dependent Gradle task(s). Failed registering " +
                                    "Gradle task: {name=%s, variant=%s}.",
                            EmbraceRNSourcemapGeneratorTask.NAME,
                            variant.getName()
                    ),
                    e
            );

        } catch (Exception e) {
            // Other exceptions are logged only, so a React Native failure does not stop the NDK
            // registration that follows in execute.
            logger.error("Error when attempting to handle check for whether to add React Native task.", e);
        }
    }

    /**
     * Returns true and sets ndkType to UNITY or NATIVE when native symbols apply, and otherwise
     * returns false with UNDEFINED.
     */
    private boolean ndkIsEnabled() {
        // A Unity symbols file takes priority, so Cmake and NdkBuild are not inspected when it is
        // present.
        if (NdkUploadTask.isUnitySymbolsFilePresent(context.getProject())) {
            logger.info("Unity symbols detected. Register symbols upload task for Unity process started.");
            ndkType = NdkUploadTask.NdkType.UNITY;
            return true;
        } else if (androidExtension.getExternalNativeBuild()
                                   .getCmake() == null) {
            logger.debug("Cmake is null. NDK is not implemented.");
            ndkType = NdkUploadTask.NdkType.UNDEFINED;
            return false;
        }

        // A Cmake block with a path selects NATIVE; a Cmake block without a path falls through to
        // the NdkBuild checks, while a null Cmake block has already returned false.
        File cmakePath = androidExtension.getExternalNativeBuild()
                                         .getCmake()
                                         .getPath();
        if (cmakePath != null) {
            logger.debug(String.format("NDK detected. Cmake file exists in path %s.", cmakePath.getPath()));
            ndkType = NdkUploadTask.NdkType.NATIVE;
            return true;
        } else {
            logger.debug("Cmake configuration doesn't exist. Searching for Native Build is started");
        }

        // Reached only when Cmake exists but has no path; a missing NdkBuild block then means no
        // native build.
        if (androidExtension.getExternalNativeBuild()
                            .getNdkBuild() == null) {
            logger.debug("NdkBuild is null. NDK is not implemented.");
            ndkType = NdkUploadTask.NdkType.UNDEFINED;
            return false;
        }
        File ndkBuildPath = androidExtension.getExternalNativeBuild()
                                            .getNdkBuild()
                                            .getPath();
        // An NdkBuild block without a file path counts as no native build, the same as a missing
        // block.
        if (ndkBuildPath == null) {
            logger.debug("NdkBuild configuration exists but the file is null. NDK is not implemented.");
            ndkType = NdkUploadTask.NdkType.UNDEFINED;
            return false;
        }

        logger.info(String.format("NDK detected. NdkBuild file exists in path %s.", ndkBuildPath.getPath()));
        ndkType = NdkUploadTask.NdkType.NATIVE;
        return true;
    }

    /**
     * Registers NDK upload mapping task for given variant.
     *
     * @param variant variant for which task should be registered.
     */
    private void registerNdkUploadTask(Variant variant) {

        // Must come first, since it sets the ndkType read below.
        if (!ndkIsEnabled()) {
            return;
        }

        // Checked after detection, so the warning appears only for projects that have native code.
        if (isTaskRegistered(NdkUploadTask.NAME, variant)) {
            logger.warn(String.format("NDK symbols upload task found for variant %s in the task graph. Skipping task registration.",
                    variant.getName()));
            return;
        }

        try {
            NdkUploadTask ndkUploadTask = createTaskForVariant(
                    context,
                    NdkUploadTask.NAME,
                    NdkUploadTask.class,
                    androidExtension,
                    variant
            );

            // Unity wiring needs both JNI library tasks; for "release" these are
            // "mergeReleaseJniLibFolders" and "transformNativeLibsWithMergeJniLibsForRelease".
            if (ndkType == NdkUploadTask.NdkType.UNITY) {
                ndkUploadTask.setNdkType(NdkUploadTask.NdkType.UNITY);

                final TaskProvider<Task> mergeJniLibrariesTask =
                        tryGetTaskProvider("merge"
                                + capitalize(variant.getName())
                                + "JniLibFolders");
                TaskProvider<Task> transformJniLibrariesTask =
                        tryGetTaskProvider("transformNativeLibsWithMergeJniLibsFor"
                                + capitalize(variant.getName()));

                // If either task is missing, the upload task is created with type UNITY but
                // nothing depends on it.
                if (isTaskRegistered(transformJniLibrariesTask) && isTaskRegistered(mergeJniLibrariesTask)) {

                    // Only ordering: the upload follows the JNI merge when both run, and
                    // merge-resources then pulls the upload into the build.
                    ndkUploadTask.mustRunAfter(mergeJniLibrariesTask);

                    variant.getMergeResourcesProvider().get()
                           .dependsOn(ndkUploadTask);
                }
            } else if (ndkType == NdkUploadTask.NdkType.NATIVE) {
                // For "release" this is "externalNativeBuildRelease"; without it the upload task
                // keeps its default type and stays unwired.
                TaskProvider<Task> externalNativeBuildTask =
                        tryGetTaskProvider("externalNativeBuild"
                                + capitalize(variant.getName()));

                if (isTaskRegistered(externalNativeBuildTask)) {
                    ndkUploadTask.setNdkType(NdkUploadTask.NdkType.NATIVE);
                    // The native build makes the libraries that the task uploads.
                    ndkUploadTask.dependsOn(externalNativeBuildTask);

                    variant.getMergeResourcesProvider().get()
                           .dependsOn(ndkUploadTask);
                }
            } else {
                // Reached only if ndkIsEnabled returned true without setting UNITY or NATIVE; the
                // created task is left unwired.
                logger.debug("Failed to register NDK upload task. Unknown NDK type.");
            }
        } catch (UnknownTaskException e) {
            // Turned into a TaskException, which execute reports and rethrows.
            throw new TaskException(
                    format("Missing dependent Gradle task(s). Failed registering Gradle task: " +
                                    "{name=%s, variant=%s}.",
                            NdkUploadTask.NAME,
                            variant.getName()
                    ), e);
        }
    }

    /**
     * Checks if task with given name exists for variant (in the project's task graph).
     *
     * @param taskName Name of the task to be checked (without capitalize variant's name).
     * @param variant  Variant that the task is checked for.
     */
    private boolean isTaskRegistered(String taskName, Variant variant) {
        // The lookup name is taskName followed by the capitalized variant, with no separator, for
        // example taskName plus "Release".
        TaskProvider<Task> taskProvider = tryGetTaskProvider(
                format("%s%s", taskName, capitalize(variant.getName())));
        return isTaskRegistered(taskProvider);
    }

    /**
     * Checks if given {@link TaskProvider} is not null and is present in tasks container.
     *
     * @param taskProvider to check existence in tasks container
     * @return true if taskProvider is not null and is present in tasks container.
     */
    private boolean isTaskRegistered(TaskProvider<Task> taskProvider) {
        // A null provider stands for an unknown name, so it counts as not registered.
        if (taskProvider != null) {
            return taskProvider.isPresent();
        } else {
            return false;
        }
    }

    /**
     * get TaskProvider<Task> from projectTasks container.
     *
     * @param taskName name of the task to be fetched.
     * @return null if {@link UnknownTaskException} occurs during attempt to get the task.
     */
    @Nullable
    private TaskProvider<Task> tryGetTaskProvider(String taskName) {
        // named throws UnknownTaskException for an unknown name; returning null lets callers test
        // for presence instead of catching.
        try {
            return projectTasks.named(taskName);
        } catch (UnknownTaskException ex) {
            return null;
        }
    }
}
