package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * This task asks the smart swazzling manager to save the swazzling rules file. Generation is done
 * by the smart swazzling manager; this task only triggers saving.
 */
public class SwazzlingRulesGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    // -- Constants
    public static final String NAME = "generateEmbraceSwazzlingRulesFor";
    private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

    // Gradle task methods

    @Override
    public void onRun() {
        logger.info("Generating smart swazzling rules file.");
        // Rules must already be collected by the manager, or the saved file will be empty.
        context.getSmartSwazzlingManager().saveSwazzlingRules();
    }
}
