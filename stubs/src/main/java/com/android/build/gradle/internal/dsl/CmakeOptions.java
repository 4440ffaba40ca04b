/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the cmake block of the android DSL's externalNativeBuild, with only its path.
 */
package com.android.build.gradle.internal.dsl;

import java.io.File;

import javax.inject.Inject;

import org.gradle.api.Project;

/**
 * The {@code externalNativeBuild.cmake} block: where the module's CMakeLists.txt is.
 */
public class CmakeOptions {

    private final Project project;
    private File path;

    /**
     * @param project The project whose folder relative paths are resolved against.
     */
    @Inject
    public CmakeOptions(Project project) {
        this.project = project;
    }

    /**
     * @return The CMakeLists.txt file, or null if not set.
     */
    public File getPath() {
        return path;
    }

    /**
     * @param path The CMakeLists.txt file, resolved with {@code project.file}.
     */
    public void setPath(Object path) {
        this.path = project.file(path);
    }

    /**
     * DSL form of {@link #setPath(Object)}: {@code path 'CMakeLists.txt'}.
     *
     * @param path The CMakeLists.txt file, resolved with {@code project.file}.
     */
    public void path(Object path) {
        setPath(path);
    }
}
