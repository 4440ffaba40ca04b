/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

import java.util.Collection;

/**
 * One run of a transform.
 */
public interface TransformInvocation {

    /**
     * @return The context of the run.
     */
    Context getContext();

    /**
     * @return The inputs of the run.
     */
    Collection<TransformInput> getInputs();

    /**
     * @return Where the outputs of the run go.
     */
    TransformOutputProvider getOutputProvider();

    /**
     * @return True if the inputs carry their changes since the previous run.
     */
    boolean isIncremental();
}
