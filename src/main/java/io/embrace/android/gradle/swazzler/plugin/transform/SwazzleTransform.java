package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.BaseExtension;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javassist.ClassPool;
import javassist.NotFoundException;

import org.apache.commons.lang3.Validate;

/**
 * The {@code Swazzle} transform: during an app build, every class of the app and of its libraries
 * passes through it, and each class that matches a directive of the swazzle manifest is swazzled.
 */
public class SwazzleTransform extends Transform {

    private static final String NAME = "Swazzle";

    private static final Logger logger = Logger.newLogger(SwazzleTransform.class);

    private final Context context;
    private final BaseExtension androidExtension;

    /**
     * @param context          The swazzler's context.
     * @param androidExtension The app's {@code android} extension, which gives the boot classpath.
     */
    public SwazzleTransform(Context context, BaseExtension androidExtension) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(androidExtension, "Android extension is null.");
        this.context = context;
        this.androidExtension = androidExtension;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only class files pass through this transform, not resources.
        return Collections.singleton(QualifiedContent.DefaultContentType.CLASSES);
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        // These scopes are consumed, so the transformer must write every input to the outputs. An
        // input that is not written is left out of the build.
        return EnumSet.of(QualifiedContent.Scope.PROJECT,
                QualifiedContent.Scope.SUB_PROJECTS,
                QualifiedContent.Scope.EXTERNAL_LIBRARIES);
    }

    @Override
    public boolean isIncremental() {
        // Incremental runs are only allowed, not guaranteed. The invocation still reports whether
        // this run is one, and transform picks the transformer from that.
        return true;
    }

    /**
     * Swazzles the invocation's inputs into its outputs, incrementally where the invocation is. A
     * failure is sent through Sentry and rethrown.
     */
    @Override
    public void transform(TransformInvocation invocation) {
        try {
            // The pool is built before the Swazzler, which resolves classes through it.
            final ClassPool classPool = newClassPool(invocation);
            final Swazzler swazzler = new Swazzler(context.getSwazzleManifest(), classPool);
            final SwazzleTransformer transformer = invocation.isIncremental()
                    ? new IncrementalSwazzleTransformer(context, this, classPool, swazzler)
                    : new NonIncrementalSwazzleTransformer(context, this, classPool, swazzler);
            logger.info(String.format("Running %s Swazzle transform.",
                    invocation.isIncremental() ? "an incremental" : "a full"));
            transformer.run(invocation);
        } catch (Exception e) {
            // Sentry never throws while sending, so the exception rethrown below always wraps the
            // original failure.
            Sentry.newInstance(context).sendException(e);
            throw new SwazzleTransformException("An exception was thrown while running the Swazzle transform.", e);
        }
    }

    /**
     * @return A new pool of the boot classpath and of every directory and jar input that exists.
     */
    private ClassPool newClassPool(TransformInvocation invocation) throws NotFoundException {
        // A pool made this way has no system classpath, so it resolves only the boot classpath and
        // the inputs appended below.
        final ClassPool classPool = new ClassPool();
        // The boot classpath is appended first, so its classes are found before those of the
        // inputs.
        for (File file : androidExtension.getBootClasspath()) {
            classPool.appendClassPath(file.getPath());
        }
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput directoryInput : input.getDirectoryInputs()) {
                appendIfPresent(classPool, directoryInput.getFile());
            }
            for (JarInput jarInput : input.getJarInputs()) {
                appendIfPresent(classPool, jarInput.getFile());
            }
        }
        return classPool;
    }

    /**
     * An input removed since the previous run no longer exists, so it is left out of the pool.
     */
    private static void appendIfPresent(ClassPool classPool, File file) throws NotFoundException {
        if (file.exists()) {
            classPool.appendClassPath(file.getPath());
        }
    }
}
