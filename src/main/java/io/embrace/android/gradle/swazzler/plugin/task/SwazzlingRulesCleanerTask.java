package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

/**
 * This task deletes the existing smart swazzling rules file. It runs before a build so that rules
 * from an earlier build are not reused.
 */
public class SwazzlingRulesCleanerTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    // -- Constants
    public static final String NAME = "cleanEmbraceSwazzlingRulesFor";
    private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

    // Gradle task methods

    @Override
    public void onRun() {
        logger.info("Deleting existing swazzling rules.");
        // All file handling is left to the smart swazzling manager; this task only triggers it.
        context.getSmartSwazzlingManager().deleteSwazzlingRulesFile();
    }
}
