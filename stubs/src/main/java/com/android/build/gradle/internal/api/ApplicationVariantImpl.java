/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the variant of an application module.
 */
package com.android.build.gradle.internal.api;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ProductFlavor;

import java.util.Collections;
import java.util.List;

import org.gradle.api.Task;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.TaskProvider;

/**
 * A variant of an application module: a build type with one product flavor of each dimension.
 */
public class ApplicationVariantImpl implements ApplicationVariant {

    private final String name;
    private final String dirName;
    private final String flavorName;
    private final ReadOnlyBaseConfig buildType;
    private final List<ProductFlavor> productFlavors;
    private final TaskProvider<Task> mergeResources;
    private final ConfigurableFileCollection generatedResFolders;

    /**
     * @param name                The variant's name, for example {@code paidRelease}.
     * @param dirName             The variant's folder name, for example {@code paid/release}.
     * @param flavorName          The flavor part of the name; empty without flavors.
     * @param buildType           The variant's build type.
     * @param productFlavors      The variant's product flavors, in dimension order.
     * @param mergeResources      The variant's resource merging task.
     * @param generatedResFolders The collection that the resource merging task copies from.
     */
    public ApplicationVariantImpl(String name, String dirName, String flavorName, ReadOnlyBaseConfig buildType,
                                  List<ProductFlavor> productFlavors, TaskProvider<Task> mergeResources,
                                  ConfigurableFileCollection generatedResFolders) {
        this.name = name;
        this.dirName = dirName;
        this.flavorName = flavorName;
        this.buildType = buildType;
        this.productFlavors = Collections.unmodifiableList(productFlavors);
        this.mergeResources = mergeResources;
        this.generatedResFolders = generatedResFolders;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDirName() {
        return dirName;
    }

    @Override
    public String getFlavorName() {
        return flavorName;
    }

    /**
     * This gives a ReadOnlyBaseConfig, not a builder-model BuildType as the Android Gradle
     * Plugin's variants do, so only the name and Groovy properties are readable.
     */
    @Override
    public ReadOnlyBaseConfig getBuildType() {
        return buildType;
    }

    @Override
    public List<ProductFlavor> getProductFlavors() {
        return productFlavors;
    }

    @Override
    public TaskProvider<Task> getMergeResourcesProvider() {
        return mergeResources;
    }

    @Override
    public void registerGeneratedResFolders(FileCollection folders) {
        generatedResFolders.from(folders);
        mergeResources.configure(task -> task.dependsOn(folders.getBuildDependencies()));
    }

    @Override
    public String toString() {
        return name;
    }
}
