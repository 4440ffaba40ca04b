/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: a build type of the android DSL, with only the properties the swazzler plugin
 * and its example use.
 */
package com.android.build.gradle.internal.dsl;

import org.gradle.api.Named;

/**
 * A build type, such as {@code debug} or {@code release}, of the {@code android.buildTypes}
 * container. Gradle decorates it, so it is ExtensionAware and takes {@code ext} properties.
 */
public class BuildType implements Named {

    private final String name;
    /**
     * Only minifyEnabled is kept, so other build type DSL, such as proguardFiles, fails on this
     * object.
     */
    private boolean minifyEnabled;

    /**
     * @param name The name of the build type.
     */
    public BuildType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return True if the variants of this build type are shrunk and obfuscated with R8.
     */
    public boolean isMinifyEnabled() {
        return minifyEnabled;
    }

    /**
     * @param minifyEnabled True to shrink and obfuscate the variants of this build type with R8.
     */
    public void setMinifyEnabled(boolean minifyEnabled) {
        this.minifyEnabled = minifyEnabled;
    }

    /**
     * DSL form of {@link #setMinifyEnabled(boolean)}: {@code minifyEnabled true}.
     *
     * @param minifyEnabled True to shrink and obfuscate the variants of this build type with R8.
     */
    public void minifyEnabled(boolean minifyEnabled) {
        setMinifyEnabled(minifyEnabled);
    }
}
