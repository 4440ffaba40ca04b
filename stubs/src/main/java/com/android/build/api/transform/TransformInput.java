/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

import java.util.Collection;

/**
 * The inputs of one stream of a transform run.
 */
public interface TransformInput {

    /**
     * @return The jar inputs.
     */
    Collection<JarInput> getJarInputs();

    /**
     * @return The folder inputs.
     */
    Collection<DirectoryInput> getDirectoryInputs();
}
