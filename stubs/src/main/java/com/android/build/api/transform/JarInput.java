/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

/**
 * A jar input of a transform.
 */
public interface JarInput extends QualifiedContent {

    /**
     * @return How the jar changed since the previous run; NOTCHANGED on a full run.
     */
    Status getStatus();
}
