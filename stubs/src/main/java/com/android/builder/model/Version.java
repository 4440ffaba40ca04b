/*
 * Stand-in for the Android Gradle Plugin's builder model: only the members that the swazzler plugin
 * calls.
 */
package com.android.builder.model;

/**
 * The version of the Android Gradle Plugin.
 */
public final class Version {

    /**
     * The AGP version that this stand-in takes the place of.
     */
    public static final String ANDROID_GRADLE_PLUGIN_VERSION = "4.0.2";

    private Version() {
    }
}
