/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the inputs of a transform run.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInput;

import java.util.Collection;
import java.util.Collections;

/**
 * The jars and folders of one transform run.
 */
public class TransformInputImpl implements TransformInput {

    private final Collection<JarInput> jarInputs;
    private final Collection<DirectoryInput> directoryInputs;

    /**
     * @param jarInputs       The jars.
     * @param directoryInputs The folders.
     */
    public TransformInputImpl(Collection<JarInput> jarInputs, Collection<DirectoryInput> directoryInputs) {
        this.jarInputs = Collections.unmodifiableCollection(jarInputs);
        this.directoryInputs = Collections.unmodifiableCollection(directoryInputs);
    }

    @Override
    public Collection<JarInput> getJarInputs() {
        return jarInputs;
    }

    @Override
    public Collection<DirectoryInput> getDirectoryInputs() {
        return directoryInputs;
    }
}
