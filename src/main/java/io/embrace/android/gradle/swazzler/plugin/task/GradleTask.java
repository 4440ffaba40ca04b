package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Base of the plugin's per-variant tasks: holds the swazzler's context, the android extension and the
 * variant that the task belongs to.
 *
 * @param <Variant>          Type of the build variant.
 * @param <AndroidExtension> Type of the Android extension.
 */
public abstract class GradleTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends DefaultTask {

    protected Context context;
    protected AndroidExtension androidExtension;
    protected Variant variant;

    /**
     * Creates the task {@code <name><Variant capitalized>} in the context's project, for example
     * {@code buildEmbraceConfigurationForRelease}, gives it the context, the extension and the variant,
     * and initializes it.
     *
     * @param context          The swazzler's context.
     * @param name             The task name's prefix.
     * @param taskClass        The task's class.
     * @param androidExtension The app's android extension.
     * @param variant          The variant that the task belongs to.
     * @return The new task.
     * @throws TaskException if the task fails to initialize.
     */
    @SuppressWarnings("unchecked")
    public static <T extends GradleTask, V extends ApplicationVariant, A extends AppExtension> T createTaskForVariant(
            Context context, String name, Class<T> taskClass, A androidExtension, V variant) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(variant, "Variant is null.");
        // The task name is the prefix plus the capitalized variant name, so "ndkUploadTask" with
        // variant "freeRelease" gives "ndkUploadTaskFreeRelease". Gradle refuses a second task of
        // the same name, so each prefix and variant pair can be created only once.
        final T task = context.getProject().getTasks().create(name + StringUtils.capitalize(variant.getName()), taskClass);
        // The fields are set before onInit runs, so a subclass can already read them while it
        // initializes.
        task.context = context;
        task.androidExtension = androidExtension;
        task.variant = variant;
        try {
            task.onInit(context, androidExtension, variant);
        } catch (Exception e) {
            // Any exception from onInit, checked or not, is wrapped with the task's name. The task
            // is already registered in the project at this point.
            throw new TaskException(String.format("Failed initializing Gradle task %s.", task.getName()), e);
        }
        return task;
    }

    /**
     * Initializes the task once it is created; does nothing unless a subclass overrides it.
     *
     * @param context          The swazzler's context.
     * @param androidExtension The app's android extension.
     * @param variant          The variant that the task belongs to.
     * @throws Exception if the task cannot be initialized.
     */
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws Exception {
    }

    /**
     * The task's action, run when Gradle runs the task.
     */
    @TaskAction
    public abstract void onRun();
}
