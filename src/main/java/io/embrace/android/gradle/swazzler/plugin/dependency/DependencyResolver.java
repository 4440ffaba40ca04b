package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;

import org.apache.commons.lang3.Validate;
import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

/**
 * This class is responsible for deciding which Embrace libraries will be imported into the project.
 */
public abstract class DependencyResolver {
  private static final Logger logger = Logger.newLogger(DependencyResolver.class);

  protected final Context context;
  /**
   * Set once a library has been added; subclasses check it so repeated callbacks for several
   * configurations import at most once.
   */
  protected boolean didImportDependency = false;

  DependencyResolver(Context context) throws DependencyException {
    Validate.notNull(context, "Context is null.");
    this.context = context ;
  }

  /**
   * Called before the Gradle resolves the dependencies for a given configuration.
   * @param project Reference to `Project`.
   * @param dependencies Dependency set.
   */
  public void onPreResolve(Project project, DependencySet dependencies) {}

  /**
   * Called after the Gradle resolves the dependencies for a given configuration.
   *
   * @param project Reference to `Project`.
   * @param dependencies Dependency set.
   */
  void onPostResolve(Project project, DependencySet dependencies) {}

  /**
   * Adds a dependency to the implementation scope.
   *
   * @param dependencyNotation Dependency notation.
   */
  void addDependency(String dependencyNotation) {
    logger.info("Importing dependency: " + dependencyNotation);

    // Always targets the implementation configuration, whatever set triggered the match; getByName
    // throws if the project has no such configuration.
    context.getProject().getConfigurations()
        .getByName(DependencyManager.CONFIGURATION_IMPLEMENTATION)
        .getDependencies()
        .add(context.getProject().getDependencies().create(dependencyNotation));

    // The flag is set only after the add succeeds, so a failed add leaves the resolver free to
    // retry on a later callback.
    didImportDependency = true;
    logger.info("Successfully imported dependency: " + dependencyNotation);
  }

}
