/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the action of merge<Variant>Resources.
 */
package com.android.build.gradle.internal.tasks;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.file.FileCollection;

/**
 * Copies the contents of a variant's generated resource folders into its merged resources folder.
 */
public class MergeResourcesAction implements Action<Task> {

    private final FileCollection folders;
    private final File mergedFolder;

    /**
     * @param folders      The generated resource folders.
     * @param mergedFolder The merged resources folder, {@code build/intermediates/merged_res/<dirName>}.
     */
    public MergeResourcesAction(FileCollection folders, File mergedFolder) {
        this.folders = folders;
        this.mergedFolder = mergedFolder;
    }

    @Override
    public void execute(Task task) {
        task.getProject().delete(mergedFolder);
        // Only the generated folders are copied. AGP also merges the module's own res folders.
        task.getProject().copy(spec -> {
            spec.from(folders);
            spec.into(mergedFolder);
        });
        mergedFolder.mkdirs();
        task.getLogger().info("Merged resources of {} into {}", folders.getFiles(), mergedFolder);
    }
}
