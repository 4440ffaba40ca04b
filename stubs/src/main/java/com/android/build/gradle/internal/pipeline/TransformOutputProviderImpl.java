/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: where a transform writes.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.Format;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.internal.tasks.FileTrees;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Gives each output a stable location under the transform's root,
 * {@code build/intermediates/transforms/<transform>/<dirName>}: {@code folders/<name>} or
 * {@code jars/<name>.jar}, the name with every character outside {@code [A-Za-z0-9._-]} replaced
 * by {@code _}.
 */
public class TransformOutputProviderImpl implements TransformOutputProvider {

    private final File root;

    /**
     * @param root The transform's output root for the variant.
     */
    public TransformOutputProviderImpl(File root) {
        this.root = root;
    }

    @Override
    public void deleteAll() throws IOException {
        FileTrees.emptyFolder(root);
    }

    @Override
    public File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                                   Set<? super QualifiedContent.Scope> scopes, Format format) {
        String safeName = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // AGP gives outputs numbered paths recorded in __content__.json. This stub names them
        // after the input name instead.
        File location = format == Format.DIRECTORY
                ? new File(root, "folders/" + safeName)
                : new File(root, "jars/" + safeName + ".jar");
        location.getParentFile().mkdirs();
        return location;
    }
}
