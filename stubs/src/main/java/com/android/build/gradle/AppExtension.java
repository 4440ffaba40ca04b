/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the android extension of an application module.
 */
package com.android.build.gradle;

import com.android.build.gradle.api.ApplicationVariant;

import javax.inject.Inject;

import org.gradle.api.DomainObjectSet;
import org.gradle.api.Project;

/**
 * The {@code android} extension of an application module.
 */
public class AppExtension extends BaseExtension {

    private final DomainObjectSet<ApplicationVariant> applicationVariants;

    /**
     * @param project The module's project.
     */
    @Inject
    public AppExtension(Project project) {
        super(project);
        this.applicationVariants = project.getObjects().domainObjectSet(ApplicationVariant.class);
    }

    /**
     * @return The variants; each is added once its tasks exist, after the project is evaluated.
     */
    public DomainObjectSet<ApplicationVariant> getApplicationVariants() {
        return applicationVariants;
    }
}
