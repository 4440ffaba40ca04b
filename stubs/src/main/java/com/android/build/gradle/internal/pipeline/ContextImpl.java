/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the context of a transform run.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.Context;

import java.io.File;

/**
 * The variant and the temporary folder of a transform run.
 */
public class ContextImpl implements Context {

    private final String variantName;
    private final File temporaryDir;

    /**
     * @param variantName  The variant's name.
     * @param temporaryDir The task's temporary folder, {@code build/tmp/<taskName>}.
     */
    public ContextImpl(String variantName, File temporaryDir) {
        this.variantName = variantName;
        this.temporaryDir = temporaryDir;
    }

    @Override
    public String getVariantName() {
        return variantName;
    }

    @Override
    public File getTemporaryDir() {
        return temporaryDir;
    }
}
