/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

import java.io.File;
import java.util.Set;

/**
 * A named input of a transform: a folder or a jar, its content types and its scopes.
 */
public interface QualifiedContent {

    /**
     * A type of content.
     */
    interface ContentType {
        /**
         * @return The name of the type.
         */
        String name();
    }

    /**
     * The content types of the transform pipeline.
     */
    enum DefaultContentType implements ContentType {
        CLASSES,
        RESOURCES
    }

    /**
     * Where content comes from.
     */
    enum Scope {
        PROJECT,
        SUB_PROJECTS,
        EXTERNAL_LIBRARIES,
        TESTED_CODE,
        PROVIDED_ONLY
    }

    /**
     * @return The unique name of the input within its transform run.
     */
    String getName();

    /**
     * @return The folder or jar of the input.
     */
    File getFile();

    /**
     * @return The content types of the input.
     */
    Set<ContentType> getContentTypes();

    /**
     * @return The scopes of the input.
     */
    Set<? super Scope> getScopes();
}
