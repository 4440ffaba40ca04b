/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

/**
 * The form of a transform output.
 */
public enum Format {
    DIRECTORY,
    JAR
}
