package io.embrace.android.gradle.swazzler.plugin.transform;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleExecutor;
import io.embrace.android.gradle.swazzler.compile.swazzler.Swazzler;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.JarUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import javassist.ClassPool;

import org.apache.commons.lang3.Validate;

/**
 * Abstract base class for {@code IncrementalSwazzleTransformer} and
 * {@code NonIncrementalSwazzleTransformer}.
 */
abstract class SwazzleTransformer {

    private static final Logger logger = Logger.newLogger(SwazzleTransformer.class);

    protected final Context swazzlerContext;
    protected final SwazzleTransform transform;
    protected final ClassPool classPool;
    protected final Swazzler swazzler;
    protected final SwazzleExecutor swazzleExecutor;
    protected com.android.build.api.transform.Context transformContext;

    /**
     * Package level accessible constructor.
     *
     * @param context   Context instance.
     * @param transform Transform instance.
     * @param classPool Class Pool instance.
     * @param swazzler  Swazzler instance.
     */
    SwazzleTransformer(Context context,
                       SwazzleTransform transform,
                       ClassPool classPool,
                       Swazzler swazzler) {
        Validate.notNull(context, "Context is null.");
        Validate.notNull(transform, "Transform instance is null.");
        Validate.notNull(classPool, "Class pool instance is null.");
        Validate.notNull(swazzler, "Swazzler instance is null.");

        swazzlerContext = context;
        this.transform = transform;
        this.classPool = classPool;
        this.swazzler = swazzler;
        // One executor is built per transformer and shared by every file it processes.
        this.swazzleExecutor = new SwazzleExecutor(
                swazzlerContext,
                this.classPool,
                this.swazzler
        );
    }

    /**
     * Prepares the transformation for the {@code invocation}, storing its transform context.
     * Subclasses process the directory and JAR inputs afterwards.
     *
     * @param invocation Tranform invocation instances, with information relative to transformation
     *                   inputs and outputs.
     * @throws Exception
     */
    void run(TransformInvocation invocation) throws Exception {
        // Must run before any swazzle method: the variant name and temporary directory are read
        // from this context later.
        transformContext = invocation.getContext();
        logger.info(String.format(
                "Running Swazzle transformation for variant {%s}",
                transformContext.getVariantName()
        ));
    }

    /**
     * Extracts the JAR file
     *
     * @param destDir  Directory used to extract the JAR file.
     * @param jarInput Input JAR file information.
     * @throws SwazzleTransformException
     */
    void extractJarInput(File destDir, JarInput jarInput)
            throws SwazzleTransformException {
        File jarFile = jarInput.getFile();

        try {
            logger.debug(String.format(
                    "Extracting JAR file {src=%s, dest=%s}.",
                    jarFile,
                    destDir
            ));

            // The extraction directory may not exist yet, so it is created before extracting.
            destDir.mkdirs();
            JarUtils.extractJarFileToDirectory(jarFile, destDir);
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format(
                    "An exception was thrown while extracting the JAR file {file=%s, dest=%s}.",
                    jarFile,
                    destDir
            ), e);
        }
    }

    /**
     * Perform a swazzle transformation over a directory dependency.
     *
     * @param outputProvider The {@link TransformOutputProvider} which provides the output location.
     * @param dirInput       The {@link DirectoryInput} containing information over the directory
     *                       input that will be swazzled.
     * @throws SwazzleTransformException
     */
    void swazzleDirectoryInput(TransformOutputProvider outputProvider,
                               DirectoryInput dirInput) throws SwazzleTransformException {
        File srcDir = dirInput.getFile();
        File destDir = getOutputFile(outputProvider, dirInput);

        logger.debug(String.format(
                "Swazzling directory input {src=%s, dest=%s}.",
                srcDir,
                destDir
        ));

        // Created up front so the output exists even when the input directory has no files.
        destDir.mkdirs();
        try {
            swazzleDirectory(srcDir.getName(), srcDir, destDir);
        } catch (IOException e) {
            throw new SwazzleTransformException(String.format(
                    "An exception was thrown while swazzling the directory dependency {src=%s, dest=%s}.",
                    srcDir,
                    destDir
            ), e);
        }
    }

    /**
     * Copy original JAR file to the Transform's output directory. Overwrites
     * already-existing files.
     *
     * @param jarInput      Source JAR to transform.
     * @param jarOutputFile Output file picked from Transform's output provider.
     * @throws IOException In case source or destination file paths cannot be found or if the JAR,
     *                     for some reason, cannot be moved to the destination folder.
     */
    void cleanCopyJarFile(JarInput jarInput, final File jarOutputFile)
            throws IOException {
        Files.copy(
                Paths.get(jarInput.getFile().getPath()),
                Paths.get(jarOutputFile.getPath()),
                StandardCopyOption.REPLACE_EXISTING
        );
    }

    /**
     * Perform a swazzle transformation over a JAR dependency.
     * If the JAR is skipped, or nothing in it was modified, it is simply copied to the
     * destination folder.
     *
     * @param outputProvider The {@link TransformOutputProvider} which provides the output
     *                       location.
     * @param jarInput       The {@link JarInput} containing information over the JAR input that
     *                       will be swazzled.
     * @throws SwazzleTransformException
     */
    void swazzleJarInput(TransformOutputProvider outputProvider,
                         JarInput jarInput)
            throws SwazzleTransformException {
        try {
            // Each JAR extracts into its own folder under the temporary directory, named after the
            // normalized input name.
            File extractDir = Paths.get(
                    transformContext.getTemporaryDir().getPath(),
                    FileUtils.normalizeFileName(jarInput.getName())
            ).toFile();
            File jarOutputFile = getOutputFile(outputProvider, jarInput);

            // Skipped JARs are copied before any extraction, so they cost no unpacking.
            if (shouldSkipJarSwazzling(jarInput)) {
                logger.debug(String.format(
                        "Clean copying JAR {dest=%s}.",
                        jarOutputFile
                ));
                cleanCopyJarFile(jarInput, jarOutputFile);
                return;
            }

            logger.debug(String.format(
                    "About to Swazzle JAR input {src=%s, dest=%s}.",
                    jarInput.getFile(),
                    jarOutputFile
            ));

            // Leftovers from an earlier run would otherwise mix stale classes into the rebuilt
            // JAR.
            if (extractDir.exists()) {
                logger.debug("Deleted extraction directory that already existed: " + extractDir.getPath());
                FileUtils.removeDirectory(extractDir);
            }

            if (jarOutputFile.exists()) {
                logger.debug("Deleted output JAR file that already existed: " + jarOutputFile);
                // The output JAR is removed so that neither creation from the directory nor the
                // copy sees a previous file.
                Files.delete(Paths.get(jarOutputFile.getPath()));
            }

            jarOutputFile.getParentFile().mkdirs();
            extractJarInput(extractDir, jarInput);

            logger.debug(String.format("Swazzling directory {src=%s}.", extractDir));
            // The extracted tree is swazzled in place: source and destination are the same
            // directory, so copies of unchanged files overwrite themselves.
            if (swazzleDirectory(jarInput.getName(), extractDir, extractDir)) {
                logger.debug(String.format(
                        "Creating JAR file {src=%s, dest=%s}.",
                        extractDir,
                        jarOutputFile
                ));
                JarUtils.createJarFileFromDirectory(jarOutputFile, extractDir);
            } else {
                logger.debug(String.format(
                        "Clean copying JAR since it did not require modification {src=%s, dest=%s}.",
                        extractDir,
                        jarOutputFile
                ));
                // When no class changed, the original JAR is copied so its bytes stay the same as
                // the input.
                cleanCopyJarFile(jarInput, jarOutputFile);
            }
        } catch (IOException e) {
            throw new SwazzleTransformException(
                    "An error occurred swazzling the JAR dependency: " + jarInput.getFile(),
                    e
            );
        }
    }

    /**
     * Validates the swazzle requirements for a given Jar input.
     *
     * @param jarInput JarInput instance to confirm if it should be swazzled or not.
     * @return {@code true} if {@param jarInput} should not be swazzled, or {@code false}
     * otherwise.
     */
    private boolean shouldSkipJarSwazzling(JarInput jarInput) {
        String message = "Skipping jar {%s} Swazzle: %s";

        // Checks run in order and the first match wins; the variant switch comes first so it
        // overrides the other rules.
        if (swazzlerContext.getSwazzlerConfiguration().isSwazzlingDisabledForVariant(
                transformContext.getVariantName())) {
            logger.debug(String.format(message, jarInput.getName(), "Swazzling disabled."));
            return true;
        }

        if (swazzlerContext.getSmartSwazzlingManager().shouldSkipJar(jarInput.getName())) {
            logger.debug(String.format(
                    message,
                    jarInput.getName(),
                    "SmartSwazzling defines jar as unnecessary to swazzle."
            ));
            return true;
        }

        if (swazzlerContext.getSwazzlerConfiguration().shouldSkipSwazzlingJar(jarInput.getName())) {
            logger.info(String.format(
                    message,
                    jarInput.getName(),
                    "Manually specified jar to be skipped during swazzling."
            ));
            return true;
        }

        return false;
    }

    /**
     * Swazzle a directory tree. Every file of {@param src} is either swazzled or copied
     * unchanged into {@param dest}.
     *
     * @param jarPackage Contextual information about the JAR package from which the directory
     *                   to be swazzled originated.
     * @param src        Directory to be swazzled.
     * @param dest       Directory tree that represents {@param src} after it's been swazzled.
     * @return {@code true} if any class was modified during swazzling, or {@code false}
     * otherwise.
     * @throws IOException In case source or destination directory paths are not found.
     */
    boolean swazzleDirectory(String jarPackage,
                             File src,
                             File dest) throws IOException {
        return swazzleDirectory(jarPackage, Paths.get(src.getPath()), Paths.get(dest.getPath()));
    }

    /**
     * Swazzle a directory tree. Every file of {@param srcDir} is either swazzled or copied
     * unchanged into {@param destDir}.
     *
     * @param jarPackage Contextual information about the JAR package from which the directory
     *                   to be swazzled originated.
     * @param srcDir     Directory to be swazzled.
     * @param destDir    Directory tree that represents {@param srcDir} after it's been
     *                   swazzled.
     * @return {@code true} if any class was modified during swazzling, or {@code false}
     * otherwise.
     * @throws IOException In case source or destination directory paths are not found.
     */
    boolean swazzleDirectory(String jarPackage,
                             Path srcDir,
                             Path destDir) throws IOException {
        logger.debug(String.format(
                "About to swazzle directory {src=%s, dest=%s}.",
                srcDir,
                destDir
        ));
        EmbraceSimpleFileVisitor embraceSimpleFileVisitor = new EmbraceSimpleFileVisitor(
                jarPackage, srcDir, destDir);
        // The visitor either swazzles or copies every file, so destDir ends up holding the whole
        // tree.
        Files.walkFileTree(
                srcDir,
                embraceSimpleFileVisitor
        );

        // True as soon as at least one class reported a change; stays false for an empty tree.
        return embraceSimpleFileVisitor.modifiedJar;
    }

    /**
     * Verifies whether a given class file should be swazzled or not.
     *
     * @param jarPackage JAR package identifier, to which this JAR presumably belongs.
     * @param clazz      Class file to have it's swazzle validity checked.
     * @return {@code true} if {@param clazz} should not be swazzled, or {@code false}
     * otherwise.
     */
    boolean shouldSkipClassSwazzling(String jarPackage, String clazz) {
        String message = "Skipping class {%s} Swazzle: %s";

        if (swazzlerContext.getSwazzlerConfiguration().isSwazzlingDisabledForVariant(
                transformContext.getVariantName()
        )) {
            logger.debug(String.format(
                    message,
                    clazz,
                    "Swazzling disabled."
            ));
            return true;
        }

        if (swazzlerContext.getSmartSwazzlingManager().shouldSkipClass(jarPackage, clazz)) {
            logger.debug(String.format(
                    message,
                    clazz,
                    "SmartSwazzling defines jar as unnecessary to swazzle."
            ));
            return true;
        }

        if (swazzlerContext.getSwazzlerConfiguration().shouldSkipSwazzlingClass(clazz)) {
            logger.info(String.format(
                    message,
                    clazz,
                    "Manually specified class to be skipped during swazzling."
            ));
            return true;
        }

        return false;
    }

    /**
     * @param root      Folder that holds the class file's package folders.
     * @param classFile Class file under {@code root}.
     * @return The class name: the path relative to {@code root}, without ".class", with "." for
     * "/", for example com.foobar.Baz.
     */
    static String getClassName(Path root, Path classFile) {
        String relativePath = root.relativize(classFile).toString();
        return relativePath.substring(0, relativePath.length() - ".class".length())
                .replace(File.separatorChar, '.');
    }

    /**
     * Retrieve output location for {@param dirInput}.
     *
     * @param outputProvider The {@code TransformOutputProvider} given during this
     *                       {@code Transform} instance invocation.
     * @param dirInput       {@code DirectoryInput} instance.
     * @return The {@link File} object which points to the directory correspondent to
     * this {@code DirectoryInput} instance.
     */
    File getOutputFile(final TransformOutputProvider outputProvider,
                       final DirectoryInput dirInput) {
        return outputProvider.getContentLocation(
                dirInput.getName(),
                transform.getOutputTypes(),
                dirInput.getScopes(),
                Format.DIRECTORY
        );
    }

    /**
     * Retrieve output location for {@param jarInput}.
     *
     * @param outputProvider The {@link TransformOutputProvider} given during this
     *                       {@code Transform} instance invocation.
     * @param jarInput       {@link JarInput} instance
     * @return The {@link File} object which points to the JAR file correspondent to this
     * {@link JarInput} instance.
     */
    File getOutputFile(final TransformOutputProvider outputProvider,
                       final JarInput jarInput) {
        return outputProvider.getContentLocation(
                jarInput.getName(),
                transform.getOutputTypes(),
                jarInput.getScopes(),
                Format.JAR
        );
    }

    /**
     * SimpleFileVisitor for Embrace Swazzler use.
     */
    private class EmbraceSimpleFileVisitor extends SimpleFileVisitor<Path> {
        private final String jarPackage;
        private final Path srcDir;
        private final Path destDir;
        public boolean modifiedJar = false;

        EmbraceSimpleFileVisitor(String jarPackage, Path srcDir, Path destDir) {
            this.jarPackage = jarPackage;
            this.srcDir = srcDir;
            this.destDir = destDir;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs)
                throws IOException {
            String fileName = path.toFile().getName();
            // The skip rules are given the class name: the path relative to the swazzled folder,
            // without ".class", with "." for "/", for example com.foobar.Baz.
            if (fileName.endsWith(".class") && !shouldSkipClassSwazzling(jarPackage, getClassName(srcDir, path))) {
                Path destinationFilePath = getDestinationFile(path);
                try {
                    logger.debug(String.format(
                            "About to swazzle class {src=%s, dest=%s}.", path, destinationFilePath
                    ));
                    // On success the executor writes the class under destDir itself; only the
                    // false and error branches copy here.
                    if (swazzleExecutor.swazzleFile(path.toFile(), destDir.toFile(), jarPackage)) {
                        modifiedJar = true;
                        logger.debug(String.format(
                                "Swazzled class {src=%s, dest=%s}.", path, destinationFilePath)
                        );
                    } else {
                        logger.debug(String.format(
                                "Nothing to swazzle in the class. Copying original. {src=%s, dest=%s}.", path, destinationFilePath
                        ));
                        cleanCopyOriginalFile(path);
                    }
                } catch (SwazzlerException e) {
                    logger.info(String.format(
                            "An error occurred while swazzling file and will be ignored {src=%s, dest=%s}.",
                            path,
                            destinationFilePath
                    ), e);

                    // A swazzling error is logged and the original is kept, so one bad class never
                    // fails the whole input.
                    cleanCopyOriginalFile(path);
                }
            } else {
                logger.debug(String.format("Clean copying file {src=%s}.", path));
                cleanCopyOriginalFile(path);
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) {
            // Mirrors each source directory into the destination before any of its files are
            // copied.
            getDestinationFile(path).toFile().mkdirs();
            return FileVisitResult.CONTINUE;
        }

        void cleanCopyOriginalFile(Path path) throws IOException {
            Files.copy(
                    path,
                    getDestinationFile(path),
                    StandardCopyOption.REPLACE_EXISTING
            );
        }

        Path getDestinationFile(Path src) {
            // Example: srcDir /tmp/x, file /tmp/x/a/B.class and destDir /out give /out/a/B.class.
            return Paths.get(destDir.toString(), srcDir.relativize(src).toString());
        }
    }
}
