/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: how the stand-in's tasks resolve a variant's classpath.
 */
package com.android.build.gradle.internal.tasks;

import java.util.Set;

import org.gradle.api.artifacts.ArtifactCollection;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.result.ResolvedArtifactResult;
import org.gradle.api.logging.Logger;

/**
 * Resolves a configuration leniently: what cannot be resolved is logged and left out.
 */
public final class LenientArtifacts {

    private LenientArtifacts() {
    }

    /**
     * @param configuration The configuration, for example {@code releaseRuntimeClasspath}.
     * @param logger        Where each unresolvable artifact is reported as a warning.
     * @return The artifacts that resolved.
     */
    public static Set<ResolvedArtifactResult> resolve(Configuration configuration, Logger logger) {
        ArtifactCollection artifacts = configuration.getIncoming()
                .artifactView(view -> view.lenient(true))
                .getArtifacts();
        Set<ResolvedArtifactResult> resolved = artifacts.getArtifacts();
        for (Throwable failure : artifacts.getFailures()) {
            logger.warn("Could not resolve a dependency of {}, left out: {}", configuration.getName(),
                    failure.getMessage());
        }
        return resolved;
    }
}
