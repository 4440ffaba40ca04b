/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: a transform input.
 */
package com.android.build.gradle.internal.pipeline;

import com.android.build.api.transform.QualifiedContent;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * A named class folder or jar of the given scope, with content type CLASSES.
 */
public abstract class QualifiedContentImpl implements QualifiedContent {

    private final String name;
    private final File file;
    private final Set<? super Scope> scopes;

    /**
     * @param name  The input's name.
     * @param file  The folder or jar.
     * @param scope Where the content comes from.
     */
    protected QualifiedContentImpl(String name, File file, Scope scope) {
        this.name = name;
        this.file = file;
        this.scopes = Collections.singleton(scope);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public Set<ContentType> getContentTypes() {
        return Collections.<ContentType>singleton(DefaultContentType.CLASSES);
    }

    @Override
    public Set<? super Scope> getScopes() {
        return scopes;
    }

    @Override
    public String toString() {
        return name + " (" + file + ")";
    }
}
