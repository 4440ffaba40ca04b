/*
 * Stand-in for the Android Gradle Plugin's variant API: only the members that the swazzler plugin
 * calls.
 */
package com.android.build.gradle.api;

/**
 * A variant of an application module.
 */
public interface ApplicationVariant extends BaseVariant {
}
