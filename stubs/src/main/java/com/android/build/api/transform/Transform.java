/*
 * Stand-in for the Android Gradle Plugin's Transform API (AGP 3.6 to 4.x), which no registry serves
 * at a version this project needs: only the members that the swazzler plugin calls.
 */
package com.android.build.api.transform;

import java.io.IOException;
import java.util.Set;

/**
 * A step that AGP runs over the compiled classes of a variant, between javac and dexing.
 */
public abstract class Transform {

    /**
     * @return The name that AGP puts in the task name, {@code transformClassesWith<Name>For<Variant>}.
     */
    public abstract String getName();

    /**
     * @return The types of content that the transform consumes.
     */
    public abstract Set<QualifiedContent.ContentType> getInputTypes();

    /**
     * @return The types of content that the transform writes; the input types unless overridden.
     */
    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return getInputTypes();
    }

    /**
     * @return The scopes whose content the transform consumes.
     */
    public abstract Set<? super QualifiedContent.Scope> getScopes();

    /**
     * @return True if the transform can process only what changed since its previous run.
     */
    public abstract boolean isIncremental();

    /**
     * Runs the transform.
     *
     * @param transformInvocation The inputs, the output provider and the context of this run.
     */
    public void transform(TransformInvocation transformInvocation) throws InterruptedException, IOException {
    }
}
