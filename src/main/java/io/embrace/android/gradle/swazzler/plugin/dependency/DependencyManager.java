/*
 * Hooks Embrace dependency resolvers into Gradle's dependency resolution callbacks. The
 * constructor captures the dependency sets of the project's api, compile and implementation
 * configurations once, and leaves any that do not exist as null. Before each resolution, every
 * registered resolver's onPreResolve is called with each captured set. After a resolution,
 * onPostResolve is called the same way, and the manager then removes itself from the project's
 * Gradle listeners, so later resolutions trigger nothing. Resolvers must therefore be added before
 * the first resolution begins, and failures in either callback are reported through Sentry and
 * then rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.service.sentry.Sentry;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.ConfigurationContainer;
import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.artifacts.ResolvableDependencies;

/**
 * This class is responsible for running the added dependency resolvers, which
 * determine if specific libraries should be imported into the project.
 */
public class DependencyManager implements DependencyResolutionListener {

  public static final String CONFIGURATION_API = "api";
  public static final String CONFIGURATION_COMPILE = "compile";
  public static final String CONFIGURATION_IMPLEMENTATION = "implementation";
  final Context context;
  /**
   * Resolvers run in the order they were added. Duplicates are not filtered, so a resolver added
   * twice is called twice per set.
   */
  final List<DependencyResolver> resolvers = new ArrayList<>();

  /**
   * Each set is fixed at construction, so a configuration created later is never seen. A null
   * field is simply skipped in the callbacks.
   */
  final DependencySet apiDependencies;
  final DependencySet compileDependencies;
  final DependencySet implementationDependencies;

  public DependencyManager(Context context) throws DependencyException {
    try {
      Validate.notNull(context, "Context is null.");
      this.context = context;

      ConfigurationContainer configContainer = context.getProject().getConfigurations();

      // each configuration may be absent; missing ones are left null
      apiDependencies = configContainer.findByName(CONFIGURATION_API) != null
          ? configContainer.getByName(CONFIGURATION_API).getDependencies()
          : null;

      compileDependencies = configContainer.findByName(CONFIGURATION_COMPILE) != null
          ? configContainer.getByName(CONFIGURATION_COMPILE).getDependencies()
          : null;

      implementationDependencies = configContainer.findByName(CONFIGURATION_IMPLEMENTATION) != null
          ? configContainer.getByName(CONFIGURATION_IMPLEMENTATION).getDependencies()
          : null;

    } catch (Exception ex) {
      // Any failure here, including a null context rejected by Validate, surfaces as a
      // DependencyException.
      throw new DependencyException("An exception was thrown while initializing the DependencyManager.", ex);
    }
  };

  /**
   * Adds a dependency resolver that will resolve dependencies while Gradle analyses the dependency
   * tree.
   *
   * @param resolver Dependency resolver.
   */
  public synchronized void addDependencyResolver(final DependencyResolver resolver) {
    // Rejecting null here keeps the callbacks' forEach loop from failing on a null element.
    if (resolver == null) {
      throw new IllegalArgumentException("Dependency resolver is null.");
    }

    resolvers.add(resolver);
  }

  @Override
  public void beforeResolve(ResolvableDependencies resolvableDependencies) {
    try {
      Project project = context.getProject();
      // For each resolver, the sets are visited in the fixed order api, compile, implementation.
      // For example, two resolvers with only implementation present make two onPreResolve calls.
      resolvers.forEach(dependencyResolver -> {
        if (apiDependencies != null) {
          dependencyResolver.onPreResolve(project, apiDependencies);
        }

        if (compileDependencies != null) {
          dependencyResolver.onPreResolve(project, compileDependencies);
        }

        if (implementationDependencies != null) {
          dependencyResolver.onPreResolve(project, implementationDependencies);
        }
      });
    }
    catch (Exception ex) {
      // The exception is rethrown after it is reported, so the build still fails.
      Sentry.newInstance(context).sendException(ex);
      throw ex;
    }
  }

  @Override
  public void afterResolve(ResolvableDependencies resolvableDependencies) {
    try {
      Project project = context.getProject();
      resolvers.forEach(dependencyResolver -> {
        if (apiDependencies != null) {
          dependencyResolver.onPostResolve(project, apiDependencies);
        }

        if (compileDependencies != null) {
          dependencyResolver.onPostResolve(project, compileDependencies);
        }

        if (implementationDependencies != null) {
          dependencyResolver.onPostResolve(project, implementationDependencies);
        }
      });

      project.getGradle().removeListener(this);
    }
    catch (Exception ex) {
      Sentry.newInstance(context).sendException(ex);
      throw ex;
    }
  }

}
