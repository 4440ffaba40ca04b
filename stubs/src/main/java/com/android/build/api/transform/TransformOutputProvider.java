/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Gives each output of a transform its location.
 */
public interface TransformOutputProvider {

    /**
     * Deletes every output of the transform.
     */
    void deleteAll() throws IOException;

    /**
     * @return The folder or jar where the output of the given name, types, scopes and format goes.
     */
    File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                            Set<? super QualifiedContent.Scope> scopes, Format format);
}
