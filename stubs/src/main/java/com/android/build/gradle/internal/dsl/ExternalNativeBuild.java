/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the externalNativeBuild block of the android DSL.
 */
package com.android.build.gradle.internal.dsl;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.Project;

/**
 * The {@code android.externalNativeBuild} block: the native build of the module, with CMake or
 * ndk-build.
 */
public class ExternalNativeBuild {

    private final ExternalNativeBuildOptions cmake;
    private final ExternalNativeBuildOptions ndkBuild;

    /**
     * @param project The project that the android extension belongs to.
     */
    @Inject
    public ExternalNativeBuild(Project project) {
        this.cmake = project.getObjects().newInstance(ExternalNativeBuildOptions.class, project);
        this.ndkBuild = project.getObjects().newInstance(ExternalNativeBuildOptions.class, project);
    }

    /**
     * @return The CMake options; never null, with a null path unless set.
     */
    public ExternalNativeBuildOptions getCmake() {
        return cmake;
    }

    /**
     * Configures the CMake options: {@code cmake { path 'CMakeLists.txt' }}.
     *
     * @param action The configuration.
     */
    public void cmake(Action<? super ExternalNativeBuildOptions> action) {
        action.execute(cmake);
    }

    /**
     * @return The ndk-build options; never null, with a null path unless set.
     */
    public ExternalNativeBuildOptions getNdkBuild() {
        return ndkBuild;
    }

    /**
     * Configures the ndk-build options: {@code ndkBuild { path 'Android.mk' }}.
     *
     * @param action The configuration.
     */
    public void ndkBuild(Action<? super ExternalNativeBuildOptions> action) {
        action.execute(ndkBuild);
    }
}
