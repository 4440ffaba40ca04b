/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: a jar input of a transform.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;

import java.io.File;

/**
 * A jar of the variant's runtime classpath, with its change since the previous run.
 */
public class JarInputImpl extends QualifiedContentImpl implements JarInput {

    private final Status status;

    /**
     * @param name   The jar's name, {@code group:name:version} for a module.
     * @param file   The jar.
     * @param status How the jar changed since the previous run.
     */
    public JarInputImpl(String name, File file, Status status) {
        // The scope is always EXTERNAL_LIBRARIES; the Android Gradle Plugin gives sub-project jars
        // SUB_PROJECTS.
        super(name, file, Scope.EXTERNAL_LIBRARIES);
        this.status = status;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
