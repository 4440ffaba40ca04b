/*
 * Stand-in for the Android Gradle Plugin's variant API (AGP 3.6 to 4.x): only the members that the
 * swazzler plugin calls.
 */
package com.android.build.gradle.api;

import com.android.build.gradle.internal.api.ReadOnlyBaseConfig;
import com.android.builder.model.ProductFlavor;

import java.util.List;

import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.TaskProvider;

/**
 * A build variant: a build type combined with one product flavor of each flavor dimension.
 */
public interface BaseVariant {

    /**
     * @return The variant's name, for example {@code paidRelease}.
     */
    String getName();

    /**
     * @return The variant's folder name under the build folders, for example {@code paid/release}.
     */
    String getDirName();

    /**
     * @return The flavor part of the name, for example {@code paid}; empty without flavors.
     */
    String getFlavorName();

    /**
     * @return The variant's build type.
     */
    ReadOnlyBaseConfig getBuildType();

    /**
     * @return The variant's product flavors, in the order of the flavor dimensions.
     */
    List<ProductFlavor> getProductFlavors();

    /**
     * @return The provider of the variant's resource merging task.
     */
    TaskProvider<Task> getMergeResourcesProvider();

    /**
     * Adds generated resource folders to the variant's resources.
     *
     * @param folders The folders, built by the tasks that the collection names.
     */
    void registerGeneratedResFolders(FileCollection folders);
}
