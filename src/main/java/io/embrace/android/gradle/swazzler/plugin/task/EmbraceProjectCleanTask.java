/*
 * Defines a per-variant task whose run step only logs an info message that a project clean is
 * being enforced. It does no other work in onRun.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Logger;

public class EmbraceProjectCleanTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);
    public static final String NAME = "cleanEmbraceProjectFor";

    @Override
    public void onRun() {
        logger.info("Enforcing project clean");
    }
}
