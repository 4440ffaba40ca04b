/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the ndkBuild block of the android DSL's externalNativeBuild, with only its
 * path.
 */
package com.android.build.gradle.internal.dsl;

import java.io.File;

import javax.inject.Inject;

import org.gradle.api.Project;

/**
 * The {@code externalNativeBuild.ndkBuild} block: where the module's Android.mk is.
 */
public class NdkBuildOptions {

    private final Project project;
    private File path;

    /**
     * @param project The project whose folder relative paths are resolved against.
     */
    @Inject
    public NdkBuildOptions(Project project) {
        this.project = project;
    }

    /**
     * @return The Android.mk file, or null if not set.
     */
    public File getPath() {
        return path;
    }

    /**
     * @param path The Android.mk file, resolved with {@code project.file}.
     */
    public void setPath(Object path) {
        this.path = project.file(path);
    }

    /**
     * DSL form of {@link #setPath(Object)}: {@code path 'Android.mk'}.
     *
     * @param path The Android.mk file, resolved with {@code project.file}.
     */
    public void path(Object path) {
        setPath(path);
    }
}
