/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: a folder input of a transform.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Status;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/**
 * The variant's own class folder, with the files changed since the previous run.
 */
public class DirectoryInputImpl extends QualifiedContentImpl implements DirectoryInput {

    private final Map<File, Status> changedFiles;

    /**
     * @param name         The folder's name.
     * @param file         The folder.
     * @param changedFiles Each file added, changed or removed since the previous run.
     */
    public DirectoryInputImpl(String name, File file, Map<File, Status> changedFiles) {
        super(name, file, Scope.PROJECT);
        this.changedFiles = Collections.unmodifiableMap(changedFiles);
    }

    @Override
    public Map<File, Status> getChangedFiles() {
        return changedFiles;
    }
}
