/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the android extension, with the members the swazzler plugin calls and the
 * DSL that its example and tests use.
 */
package com.android.build.gradle;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ExternalNativeBuild;
import com.android.build.gradle.internal.dsl.ProductFlavor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;

/**
 * The {@code android} extension of a module.
 */
public class BaseExtension {

    /**
     * The Android platform jar that stands in for the SDK's android.jar.
     */
    private static final String PLATFORM_JAR = "com.google.android:android:4.1.1.4@jar";

    private final Project project;
    private final List<Transform> transforms = new ArrayList<>();
    private final NamedDomainObjectContainer<BuildType> buildTypes;
    private final NamedDomainObjectContainer<ProductFlavor> productFlavors;
    private final List<String> flavorDimensions = new ArrayList<>();
    private final ExternalNativeBuild externalNativeBuild;
    private String compileSdkVersion;
    private List<File> bootClasspath;

    /**
     * @param project The module's project.
     */
    @Inject
    public BaseExtension(Project project) {
        this.project = project;
        // ObjectFactory decorates the elements, so they are ExtensionAware and take ext properties;
        // project.container(Class) does not decorate them in Gradle 6.9.
        this.buildTypes = project.getObjects().domainObjectContainer(BuildType.class);
        this.buildTypes.create("debug");
        this.buildTypes.create("release");
        this.productFlavors = project.getObjects().domainObjectContainer(ProductFlavor.class);
        this.externalNativeBuild = project.getObjects().newInstance(ExternalNativeBuild.class, project);
    }

    /**
     * Adds a transform that runs over the compiled classes of every variant, after javac.
     *
     * @param transform The transform.
     */
    public void registerTransform(Transform transform) {
        // No task dependencies can be passed, unlike the Android Gradle Plugin's
        // registerTransform(Transform, Object...).
        transforms.add(transform);
    }

    /**
     * @return The transforms, in registration order.
     */
    List<Transform> getTransforms() {
        return Collections.unmodifiableList(transforms);
    }

    /**
     * Resolves the Android platform jar through the project's repositories, once.
     *
     * @return The boot classpath of the module's Java compilation.
     */
    public List<File> getBootClasspath() {
        // compileSdkVersion is ignored, so every module gets the same platform jar, unlike the
        // Android Gradle Plugin, which uses android.jar of the set compile SDK.
        if (bootClasspath == null) {
            Dependency platform = project.getDependencies().create(PLATFORM_JAR);
            Configuration configuration = project.getConfigurations().detachedConfiguration(platform);
            configuration.setTransitive(false);
            List<File> files = new ArrayList<>(configuration.resolve());
            files.add(getJavaClassesJar());
            bootClasspath = Collections.unmodifiableList(files);
        }
        return bootClasspath;
    }

    /**
     * The SDK's android.jar holds the java.* classes too, while the platform jar of Maven Central
     * holds only android.*: a jar of the running JDK's java.* classes takes their place, written once
     * per JDK into the temporary folder.
     */
    private static File getJavaClassesJar() {
        File jar = new File(System.getProperty("java.io.tmpdir"),
                "android-stand-in/java-classes-" + System.getProperty("java.version") + ".jar");
        if (jar.isFile()) {
            return jar;
        }
        try {
            jar.getParentFile().mkdirs();
            File partial = File.createTempFile("java-classes", ".jar", jar.getParentFile());
            Path root = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules", "java.base");
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(partial));
                 Stream<Path> files = Files.walk(root.resolve("java"))) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    out.putNextEntry(new JarEntry(root.relativize(file).toString()));
                    Files.copy(file, out);
                }
            }
            Files.move(partial.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return jar;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed writing the java classes of the boot classpath.", e);
        }
    }

    /**
     * @return The external native build block; never null.
     */
    public ExternalNativeBuild getExternalNativeBuild() {
        return externalNativeBuild;
    }

    /**
     * Configures the external native build: {@code externalNativeBuild { cmake { path '...' } }}.
     *
     * @param action The configuration.
     */
    public void externalNativeBuild(Action<? super ExternalNativeBuild> action) {
        action.execute(externalNativeBuild);
    }

    /**
     * @return The compile SDK, for example {@code android-29}, or null if not set.
     */
    public String getCompileSdkVersion() {
        return compileSdkVersion;
    }

    /**
     * Sets the compile SDK: {@code compileSdkVersion 29}.
     *
     * @param apiLevel The API level.
     */
    public void compileSdkVersion(int apiLevel) {
        compileSdkVersion = "android-" + apiLevel;
    }

    /**
     * Sets the compile SDK: {@code compileSdkVersion 'android-29'}.
     *
     * @param version The SDK name.
     */
    public void compileSdkVersion(String version) {
        compileSdkVersion = version;
    }

    /**
     * @return The build types; {@code debug} and {@code release} exist from the start.
     */
    public NamedDomainObjectContainer<BuildType> getBuildTypes() {
        return buildTypes;
    }

    /**
     * Configures the build types: {@code buildTypes { release { minifyEnabled true } }}.
     *
     * @param action The configuration.
     */
    public void buildTypes(Action<? super NamedDomainObjectContainer<BuildType>> action) {
        action.execute(buildTypes);
    }

    /**
     * @return The product flavors.
     */
    public NamedDomainObjectContainer<ProductFlavor> getProductFlavors() {
        return productFlavors;
    }

    /**
     * Configures the product flavors: {@code productFlavors { paid { dimension 'tier' } }}.
     *
     * @param action The configuration.
     */
    public void productFlavors(Action<? super NamedDomainObjectContainer<ProductFlavor>> action) {
        action.execute(productFlavors);
    }

    /**
     * @return The flavor dimensions, in the order that variant names combine them.
     */
    public List<String> getFlavorDimensionList() {
        return Collections.unmodifiableList(flavorDimensions);
    }

    /**
     * Sets the flavor dimensions: {@code flavorDimensions 'tier', 'store'}.
     *
     * @param dimensions The dimensions, in the order that variant names combine them.
     */
    public void flavorDimensions(String... dimensions) {
        flavorDimensions.clear();
        flavorDimensions.addAll(Arrays.asList(dimensions));
    }
}
