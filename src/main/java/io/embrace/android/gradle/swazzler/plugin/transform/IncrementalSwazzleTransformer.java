package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javassist.ClassPool;

/**
 * {@link com.android.build.api.transform.Transform} executed when the Gradle daemon creates an
 * incremental build.
 */
class IncrementalSwazzleTransformer extends SwazzleTransformer {

    private static final Logger logger = Logger.newLogger(IncrementalSwazzleTransformer.class);

    /**
     * Package level accessible constructor.
     *
     * @param context          SwazzlerContext instance.
     * @param transform        Transform instance.
     * @param classPool        Class Pool instance.
     * @param swazzler         Swazzler instance.
     */
    IncrementalSwazzleTransformer(Context context,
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

        logger.info("Swazzling all project input sources.");

        swazzleDirectoryInputs(invocation);
        swazzleJarInputs(invocation);

        logger.info("All project sources have been processed by the swazzler.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    void swazzleDirectoryInput(TransformOutputProvider outputProvider, DirectoryInput dirInput)
            throws SwazzleTransformException {
        // The output location is looked up once per directory input; each changed file below is
        // mapped into it by its path relative to the input root.
        File destDir = getOutputFile(outputProvider, dirInput);

        for (Map.Entry<File, Status> entry : dirInput.getChangedFiles().entrySet()) {
            boolean shouldCopyFile = false;
            File srcFile = entry.getKey();
            // Example: input root /in, changed file /in/a/B.class and destDir /out give
            // /out/a/B.class.
            File destFile = Paths.get(
                    destDir.getPath(),
                    Paths.get(dirInput.getFile().getPath())
                            .relativize(Paths.get(srcFile.getPath()))
                            .toString()
            ).toFile();
            Status status = entry.getValue();

            try {
                switch (status) {
                    case ADDED:
                    case CHANGED:
                        // Only regular .class files that the skip rules keep go to the swazzler;
                        // directories, other resources and skipped classes fall through to the
                        // copy below.
                        if (srcFile.isFile() && srcFile.getName().endsWith(".class")
                                && !shouldSkipClassSwazzling(dirInput.getFile().getName(),
                                getClassName(dirInput.getFile().toPath(), srcFile.toPath()))) {
                            try {
                                logger.debug(String.format(
                                        "Swazzling file from directory input {reason=%s, src=%s, dest=%s}.",
                                        status,
                                        srcFile,
                                        destFile
                                ));
                                // The executor is handed the output root, not destFile, so it
                                // places the swazzled class under destDir by itself.
                                swazzleExecutor.swazzleFile(srcFile, destDir);
                            } catch (SwazzlerException e) {
                                logger.debug(String.format(
                                        "An exception was thrown while swazzling file and will be ignored {src=%s, dest=%s}",
                                        srcFile,
                                        destFile
                                ), e);
                                // A class the swazzler rejects is still shipped, copied unchanged,
                                // so a failure here never drops the file from the output.
                                shouldCopyFile = true;
                            }
                        } else {
                            shouldCopyFile = true;
                        }

                        // srcFile may be a single file or a directory; the walk covers both, since
                        // walking a regular file visits just that file, whose parent folder is
                        // created first.
                        if (shouldCopyFile) {
                            Path srcDir = Paths.get(srcFile.getPath());
                            destFile.getParentFile().mkdirs();
                            Files.walkFileTree(srcDir, new SimpleFileVisitor<Path>() {
                                @Override
                                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                                        throws IOException {
                                    // REPLACE_EXISTING lets a CHANGED file overwrite the output
                                    // left by the previous build.
                                    Files.copy(
                                            path,
                                            Paths.get(destFile.getPath(), srcDir.relativize(path).toString()),
                                            StandardCopyOption.REPLACE_EXISTING
                                    );

                                    return super.visitFile(path, attrs);
                                }

                                @Override
                                public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
                                    // Directories are created before their files are visited.
                                    Paths.get(
                                            destFile.getPath(),
                                            srcDir.relativize(path).toString()
                                    ).toFile().mkdirs();
                                    return FileVisitResult.CONTINUE;
                                }
                            });
                        }
                        break;
                    case REMOVED:
                        // Delete both regular files and directories recursively
                        logger.debug(String.format(
                                "Removing file from directory input {reason=%s, file=%s}.",
                                status, destFile.getPath()
                        ));
                        // The destination may be a whole directory, so it is removed depth-first;
                        // an output already gone, such as a file of a removed directory, is skipped.
                        deleteDirectoryRecursion(Paths.get(destFile.getPath()));
                        break;
                }
            } catch (IOException e) {
                throw new SwazzleTransformException(String.format(
                        "An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.",
                        srcFile,
                        destDir
                ), e);
            }
        }
    }

    /**
     * Deletes a file, or a directory together with everything inside it.
     *
     * @param path {@link Path} to delete.
     * @throws IOException when an IO error occurs during file path deletion.
     */
    private void deleteDirectoryRecursion(Path path) throws IOException {
        // NOFOLLOW_LINKS keeps a symbolic link from being descended into; the link itself is
        // deleted, not its target.
        if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(path)) {
                for (Path entry : entries) {
                    deleteDirectoryRecursion(entry);
                }
            }
        }
        // Runs after the children are removed, because deleting fails on a non-empty
        // directory.
        Files.deleteIfExists(path);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void swazzleJarInput(TransformOutputProvider outputProvider, JarInput jarInput)
            throws SwazzleTransformException {
        File jarFile = jarInput.getFile();
        Status status = jarInput.getStatus();
        Path destFile = Paths.get(getOutputFile(outputProvider, jarInput).getPath());

        try {
            switch (status) {
                case ADDED:
                case CHANGED:
                    logger.debug(String.format("Swazzling JAR input {reason=%s, src=%s}.", status, jarFile));
                    // ADDED and CHANGED JARs go through the full swazzle path, which rebuilds the
                    // output JAR from scratch.
                    super.swazzleJarInput(outputProvider, jarInput);
                    break;
                case REMOVED:
                    logger.debug(String.format("Removing JAR input {reason=%s, file=%s}.", status, jarFile));
                    // Throws if the output JAR is not present, which fails the transform.
                    Files.delete(destFile);
                    break;
                // NOTCHANGED only arrives here when forced incremental overwrite is enabled; the
                // input is copied over the output unchanged.
                case NOTCHANGED:
                    logger.debug(String.format(
                            "Copying/Replacing same JAR input {reason=%s, src=%s, dest=%s}.",
                            status, jarFile, destFile
                    ));
                    // Copies the raw input without swazzling, so a JAR skipped or swazzled before
                    // is replaced by its unmodified bytes.
                    Files.copy(
                            Paths.get(jarFile.getPath()),
                            destFile,
                            StandardCopyOption.REPLACE_EXISTING);
                    break;
            }
        } catch (IOException e) {
            throw new SwazzleTransformException(
                    "An exception was thrown while swazzling the JAR dependency: " + jarFile,
                    e
            );
        }
    }

    /**
     * Swazzle all directory inputs, depends on configuration, may only "copy" input to output.
     *
     * @param invocation Transform Invocation instance, from which all inputs and outputs will be retrieved.
     */
    private void swazzleDirectoryInputs(TransformInvocation invocation) {
        logger.info("Swazzling all directory inputs.");

        long startTime = System.currentTimeMillis();
        final TransformOutputProvider outputProvider = invocation.getOutputProvider();
        // Inputs from every TransformInput are gathered first, so they are processed in one pass
        // and timed together.
        List<DirectoryInput> dirInputs = invocation.getInputs().stream()
                .flatMap(input -> input.getDirectoryInputs().stream())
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
     * Swazzle all JAR inputs, depends on configuration, may only "copy" input to output.
     *
     * @param invocation Transform Invocation instance, from which all inputs and outputs will be retrieved.
     */
    private void swazzleJarInputs(TransformInvocation invocation) {
        logger.info("Swazzling JAR inputs.");

        long startTime = System.currentTimeMillis();
        final TransformOutputProvider outputProvider = invocation.getOutputProvider();

        Stream<JarInput> inputStream = invocation.getInputs().stream()
                .flatMap(input -> input.getJarInputs().stream());

        // By default unchanged JARs are left alone, since their output from the previous build is
        // still in place.
        if (!swazzlerContext.getSwazzlerConfiguration().isForceIncrementalOverwrite()) {
            inputStream = inputStream.filter(input -> input.getStatus() != Status.NOTCHANGED);
        }

        List<JarInput> jarInputs = inputStream.collect(Collectors.toList());

        logger.info(String.format("About to swazzle {%s} JARs.", jarInputs.size()));

        for (JarInput jarInput : jarInputs) {
            swazzleJarInput(outputProvider, jarInput);
        }

        logger.info(String.format(
                "Completed Swazzling {%s} JARs in %dms.",
                jarInputs.size(),
                System.currentTimeMillis() - startTime
        ));

        // Logs the destination only after all JARs have been written, so the listing reflects this
        // build.
        logJarsInDestinationFolder(jarInputs, outputProvider);
    }

    /**
     * Helper method for debugging purposes. If debug level logging is enabled, displays all JARs
     * present in the Transform's output directory.
     *
     * @param jarInputs      Already obtained list of jar inputs. May be empty.
     * @param outputProvider Output provider implementation, where all
     *                       {@param jarInputs} are supposed to be deposited.
     */
    private void logJarsInDestinationFolder(List<JarInput> jarInputs, TransformOutputProvider outputProvider) {
        if (jarInputs.isEmpty()) {
            logger.debug("Empty JAR input list.");
        } else {
            // All JAR outputs share one parent directory, so the first JAR's location is enough to
            // find it.
            JarInput firstJar = jarInputs.get(0);
            File[] jarList = new File(Paths.get(getOutputFile(outputProvider, firstJar).getPath()).getParent().toUri())
                    .listFiles((dir, name) -> name.endsWith(".jar"));

            // listFiles returns null when the path is not a readable directory.
            if (jarList == null) {
                logger.debug("Couldn't retrieve destination folder JAR list.");
            } else {
                logger.debug(String.format(
                        "{%d} JARs in dest directory: %s",
                        jarList.length,
                        Arrays.stream(jarList)
                                .sorted()
                                .map(File::getName)
                                .collect(Collectors.joining(", "))
                ));
            }
        }
    }

}
