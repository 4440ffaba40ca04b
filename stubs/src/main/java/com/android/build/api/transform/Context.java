/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

import java.io.File;

/**
 * The context of a transform run.
 */
public interface Context {

    /**
     * @return The name of the variant being built.
     */
    String getVariantName();

    /**
     * @return A folder for the transform's temporary files.
     */
    File getTemporaryDir();
}
