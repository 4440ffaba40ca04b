package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;

import java.util.List;
import java.util.stream.Collectors;

import javassist.ClassPool;

/**
 * {@link com.android.build.api.transform.Transform} executed when the Gradle daemon creates a
 * non-incremental build.
 */
class NonIncrementalSwazzleTransformer extends SwazzleTransformer {

    private static final Logger logger =
            Logger.newLogger(NonIncrementalSwazzleTransformer.class);

    /**
     * Package level accessible constructor.
     *
     * @param context   SwazzlerContext instance.
     * @param transform Transform instance.
     * @param classPool Class Pool instance.
     * @param swazzler  Swazzler instance.
     */
    NonIncrementalSwazzleTransformer(Context context,
                                     SwazzleTransform transform,
                                     ClassPool classPool,
                                     Swazzler swazzler) {
        super(context, transform, classPool, swazzler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void run(TransformInvocation invocation) throws Exception {
        super.run(invocation);
        // A full build starts from an empty output so no stale file from a previous build
        // survives; this must run before any input is written.
        invocation.getOutputProvider().deleteAll();
        logger.info("Cleared transform output files.");

        logger.info("Swazzling all project input sources.");

        // Directories are handled before JARs, in the same order as the incremental build.
        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);

        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * Swazzle all directory inputs.
     *
     * @param invocation Transform Invocation instance, from which all inputs and outputs will
     *                   be retrieved.
     */
    void swazzleDirectoryInputs(TransformInvocation invocation) {
        logger.info("Swazzling all directory inputs.");

        long startTime = System.currentTimeMillis();
        final TransformOutputProvider outputProvider = invocation.getOutputProvider();
        List<DirectoryInput> dirInputs = invocation.getInputs().stream()
                .flatMap(input -> input
                        .getDirectoryInputs().stream())
                .collect(Collectors.toList());

        for (DirectoryInput dirInput : dirInputs) {
            swazzleDirectoryInput(outputProvider, dirInput);
        }

        logger.info(String.format(
                "Completed swazzling of all directory inputs in %dms.",
                System.currentTimeMillis() - startTime
        ));
    }

    /**
     * Swazzle all JAR inputs.
     *
     * @param invocation Transform Invocation instance, from which all inputs and outputs will
     *                   be retrieved.
     */
    void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling all JAR inputs.");

        long startTime = System.currentTimeMillis();
        final TransformOutputProvider outputProvider = invocation.getOutputProvider();

        List<JarInput> jarInputs = invocation.getInputs().stream()
                .flatMap(input ->
                        input.getJarInputs().stream())
                .collect(Collectors.toList());

        // Every JAR is processed here, with no status filter, because the output was just cleared.
        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(outputProvider, jarInput);
        }

        logger.info(String.format(
                "Completed swazzling of all JAR inputs in %dms.",
                System.currentTimeMillis() - startTime
        ));
    }
}
