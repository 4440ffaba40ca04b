/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the cmake and ndkBuild blocks of the android DSL's externalNativeBuild, with
 * only their path.
 */
package com.android.build.gradle.internal.dsl;

import java.io.File;

import javax.inject.Inject;

import org.gradle.api.Project;

/**
 * The {@code externalNativeBuild.cmake} or {@code ndkBuild} block: where the module's CMakeLists.txt
 * or Android.mk is.
 */
public class ExternalNativeBuildOptions {

    private final Project project;
    /**
     * Only path is kept, unlike the Android Gradle Plugin's block, which also takes
     * buildStagingDirectory.
     */
    private File path;

    /**
     * @param project The project whose folder relative paths are resolved against.
     */
    @Inject
    public ExternalNativeBuildOptions(Project project) {
        this.project = project;
    }

    /**
     * @return The build file, or null if not set.
     */
    public File getPath() {
        return path;
    }

    /**
     * @param path The build file, resolved with {@code project.file}.
     */
    public void setPath(Object path) {
        this.path = project.file(path);
    }

    /**
     * DSL form of {@link #setPath(Object)}: {@code path 'CMakeLists.txt'}.
     *
     * @param path The build file, resolved with {@code project.file}.
     */
    public void path(Object path) {
        setPath(path);
    }
}
