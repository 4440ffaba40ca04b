/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the com.android.application plugin, which makes the variants of an app
 * module and their tasks.
 */
package com.android.build.gradle;

import com.android.build.gradle.internal.api.ApplicationVariantImpl;
import com.android.build.gradle.internal.api.ReadOnlyBaseConfig;
import com.android.build.gradle.internal.api.ReadOnlyProductFlavor;
import com.android.build.gradle.internal.dsl.BuildType;
import com.android.build.gradle.internal.dsl.ProductFlavor;
import com.android.build.gradle.internal.tasks.VariantTaskCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.plugins.BasePlugin;
import org.gradle.api.tasks.TaskProvider;

/**
 * The {@code com.android.application} plugin: the {@code android} extension, the {@code api} and
 * {@code implementation} configurations, and, once the project is evaluated, a variant for each
 * build type and combination of one flavor per dimension.
 */
public class AppPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getPluginManager().apply(BasePlugin.class);
        AppExtension android = project.getExtensions().create("android", AppExtension.class, project);
        // Only the api and implementation configurations exist in this stub, unlike the Android
        // Gradle Plugin, which also creates compileOnly, runtimeOnly and per-build-type ones such
        // as debugImplementation.
        Configuration api = project.getConfigurations().create("api");
        Configuration implementation = project.getConfigurations().create("implementation");
        project.getTasks().register("preBuild");
        // Registered now, so it runs before the afterEvaluate actions of plugins applied later.
        project.afterEvaluate(p -> createVariants(p, android, api, implementation));
    }

    private static void createVariants(Project project, AppExtension android, Configuration api,
                                       Configuration implementation) {
        VariantTaskCreator creator = new VariantTaskCreator(project, android, android.getTransforms());
        for (List<ProductFlavor> flavors : flavorCombinations(android)) {
            for (BuildType buildType : android.getBuildTypes()) {
                String flavorName = "";
                List<com.android.builder.model.ProductFlavor> readOnlyFlavors = new ArrayList<>();
                for (ProductFlavor flavor : flavors) {
                    String part = flavor.getName();
                    flavorName += flavorName.isEmpty() ? part : VariantTaskCreator.capitalize(part);
                    readOnlyFlavors.add(new ReadOnlyProductFlavor(flavor));
                }
                String name = flavorName.isEmpty()
                        ? buildType.getName()
                        : flavorName + VariantTaskCreator.capitalize(buildType.getName());
                String dirName = flavorName.isEmpty() ? buildType.getName() : flavorName + "/" + buildType.getName();

                Configuration compileClasspath = classpath(project, name + "CompileClasspath", api, implementation);
                Configuration runtimeClasspath = classpath(project, name + "RuntimeClasspath", api, implementation);
                ConfigurableFileCollection generatedResFolders = project.files();
                TaskProvider<Task> mergeResources = creator.createTasks(name, dirName, buildType.isMinifyEnabled(),
                        generatedResFolders, compileClasspath, runtimeClasspath);
                android.getApplicationVariants().add(new ApplicationVariantImpl(name, dirName, flavorName,
                        new ReadOnlyBaseConfig(buildType), readOnlyFlavors, mergeResources, generatedResFolders));
            }
        }
    }

    private static Configuration classpath(Project project, String name, Configuration api,
                                           Configuration implementation) {
        Configuration classpath = project.getConfigurations().create(name);
        classpath.extendsFrom(api, implementation);
        classpath.setCanBeConsumed(false);
        return classpath;
    }

    /**
     * @return Every combination of one flavor per dimension, in dimension order; one empty
     * combination without flavors.
     */
    private static List<List<ProductFlavor>> flavorCombinations(BaseExtension android) {
        List<String> dimensions = android.getFlavorDimensionList();
        for (ProductFlavor flavor : android.getProductFlavors()) {
            // A flavor without a dimension fails here even when flavorDimensions names just one
            // dimension, unlike the Android Gradle Plugin, which gives such a flavor that single
            // dimension.
            if (!dimensions.contains(flavor.getDimension())) {
                throw new GradleException("Flavor '" + flavor.getName() + "' has dimension '" + flavor.getDimension()
                        + "', which is not one of flavorDimensions " + dimensions + ".");
            }
        }
        List<List<ProductFlavor>> combinations = Collections.singletonList(Collections.<ProductFlavor>emptyList());
        for (String dimension : dimensions) {
            List<List<ProductFlavor>> longer = new ArrayList<>();
            for (List<ProductFlavor> combination : combinations) {
                for (ProductFlavor flavor : android.getProductFlavors()) {
                    if (dimension.equals(flavor.getDimension())) {
                        List<ProductFlavor> extended = new ArrayList<>(combination);
                        extended.add(flavor);
                        longer.add(extended);
                    }
                }
            }
            if (!longer.isEmpty()) {
                combinations = longer;
            }
        }
        return combinations;
    }
}
