/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

import java.io.File;
import java.util.Map;

/**
 * A folder input of a transform, with the files that changed since the previous run.
 */
public interface DirectoryInput extends QualifiedContent {

    /**
     * @return Each file changed since the previous run, with its change; empty on a full run.
     */
    Map<File, Status> getChangedFiles();
}
