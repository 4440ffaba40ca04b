/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the tasks of a variant, named and ordered as AGP names and orders them.
 */
package com.android.build.gradle.internal.tasks;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.BaseExtension;
import com.android.build.gradle.internal.dsl.ExternalNativeBuild;
import com.android.build.gradle.internal.pipeline.TransformAction;

import java.io.File;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.FileCollection;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;

/**
 * Registers the tasks of each variant:
 * preBuild, generate, merging resources (AGP's javac needs the R class made from them), compile
 * with javac, the transforms in registration order, minify (if enabled), package and assemble; the
 * native build before packaging.
 */
public class VariantTaskCreator {

    private final Project project;
    private final BaseExtension android;
    private final List<Transform> transforms;

    /**
     * @param project    The module's project, which already has the {@code preBuild} task.
     * @param android    The android extension.
     * @param transforms The registered transforms, in registration order.
     */
    public VariantTaskCreator(Project project, BaseExtension android, List<Transform> transforms) {
        this.project = project;
        this.android = android;
        this.transforms = transforms;
    }

    /**
     * @param name The name of a variant or transform.
     * @return The name with its first letter in upper case.
     */
    public static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Registers the tasks of a variant.
     *
     * @param variantName         The variant's name, for example {@code paidRelease}.
     * @param dirName             The variant's folder name, for example {@code paid/release}.
     * @param minifyEnabled       True if the variant's build type has {@code minifyEnabled true}.
     * @param generatedResFolders The folders that merging resources copies.
     * @param compileClasspath    The variant's compile classpath.
     * @param runtimeClasspath    The variant's runtime classpath.
     * @return The variant's resource merging task.
     */
    public TaskProvider<Task> createTasks(String variantName, String dirName, boolean minifyEnabled,
                                          FileCollection generatedResFolders, Configuration compileClasspath,
                                          Configuration runtimeClasspath) {
        TaskContainer tasks = project.getTasks();
        String v = capitalize(variantName);
        File buildDir = project.getBuildDir();
        File classes = new File(buildDir, "intermediates/javac/" + dirName + "/classes");
        TaskProvider<Task> preBuild = tasks.named("preBuild");

        // This task has no action in the stub, while AGP's task writes the variant's BuildConfig
        // class.
        TaskProvider<Task> buildConfig = tasks.register("generate" + v + "BuildConfig", t -> t.dependsOn(preBuild));
        TaskProvider<Task> mergeResources = tasks.register("merge" + v + "Resources", t -> {
            t.dependsOn(preBuild);
            t.doLast(new MergeResourcesAction(generatedResFolders,
                    new File(buildDir, "intermediates/merged_res/" + dirName)));
        });
        TaskProvider<Task> last = tasks.register("compile" + v + "JavaWithJavac", t -> {
            t.dependsOn(buildConfig, mergeResources);
            t.doLast(new JavaCompileAction(android, compileClasspath, classes));
        });

        File lastTransformOutputs = null;
        for (Transform transform : transforms) {
            TaskProvider<Task> previous = last;
            File outputRoot = TransformAction.outputRoot(buildDir, transform, dirName);
            last = tasks.register("transformClassesWith" + capitalize(transform.getName()) + "For" + v, t -> {
                t.dependsOn(previous);
                t.doLast(new TransformAction(transform, variantName, classes, runtimeClasspath, outputRoot));
            });
            lastTransformOutputs = outputRoot;
        }
        if (minifyEnabled) {
            TaskProvider<Task> previous = last;
            MappingAction mapping = new MappingAction(classes, lastTransformOutputs,
                    new File(buildDir, "outputs/mapping/" + variantName + "/mapping.txt"));
            last = tasks.register("minify" + v + "WithR8", t -> {
                t.dependsOn(previous);
                t.doLast(mapping);
            });
        }

        ExternalNativeBuild nativeBuild = android.getExternalNativeBuild();
        TaskProvider<Task> externalNativeBuild = null;
        if (nativeBuild.getCmake().getPath() != null || nativeBuild.getNdkBuild().getPath() != null) {
            externalNativeBuild = tasks.register("externalNativeBuild" + v, t -> {
                t.dependsOn(preBuild);
                t.doLast(new ExternalNativeBuildAction(nativeBuild, variantName));
            });
        }
        TaskProvider<Task> nativeBuildTask = externalNativeBuild;
        TaskProvider<Task> mergeJniLibs = tasks.register("merge" + v + "JniLibFolders", t -> {
            t.dependsOn(preBuild);
            if (nativeBuildTask != null) {
                t.dependsOn(nativeBuildTask);
            }
        });
        TaskProvider<Task> mergeNativeLibs = tasks.register("transformNativeLibsWithMergeJniLibsFor" + v,
                t -> t.dependsOn(mergeJniLibs));

        TaskProvider<Task> classesDone = last;
        // Packaging has no action in the stub, while AGP's package task writes the APK.
        TaskProvider<Task> packageTask = tasks.register("package" + v,
                t -> t.dependsOn(classesDone, mergeResources, mergeNativeLibs));
        TaskProvider<Task> assemble = tasks.register("assemble" + v, t -> t.dependsOn(packageTask));
        tasks.named("assemble").configure(t -> t.dependsOn(assemble));
        return mergeResources;
    }
}
