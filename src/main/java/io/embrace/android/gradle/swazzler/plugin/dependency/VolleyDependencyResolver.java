/*
 * Adds the Embrace Volley library to the implementation configuration once, either when the plugin
 * configuration forces it or when a dependency set passed before resolution already declares
 * Volley. Each onPreResolve call checks only the set it receives. The inherited
 * didImportDependency flag stops further checks once the library has been added.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * This class is responsible for deciding if the Volley Embrace library should be imported into the project.
 */
public class VolleyDependencyResolver extends DependencyResolver {

  static final String VOLLEY_GROUP_ID = "com.android.volley";
  static final String VOLLEY_ARTIFACT_ID = "volley";

  private static final Logger logger = Logger.newLogger(VolleyDependencyResolver.class);

  final String embraceVolleySdkNotation;

  public VolleyDependencyResolver(Context context) throws DependencyException {
    super(context);

    ConfigStore configStore = context.getConfigStore();

    try {
      // TODO: solve version override
      embraceVolleySdkNotation = String.format("%s:%s:%s",
          configStore.get("embrace", "libraries", "volley", "group"),
          configStore.get("embrace", "libraries", "volley", "artifact"),
          configStore.get("embrace", "version")
      );
    } catch (ConfigStoreException ex) {
      throw new DependencyException("Failed to initialize Volley Dependency Resolver.", ex);
    }
  }

  /**
   * Checks if adding the Embrace Volley library is appropriate according to the currently added dependencies.
   *
   * @param dependency Dependency.
   * @return `true` if the dependency is a Volley library.
   */
  static boolean shouldAddEmbraceVolleyLibrary(final Dependency dependency) {
    // Matches on group and name only, so any Volley version counts. A null group or name is simply
    // no match, because equals is called on the constant.
    return VOLLEY_GROUP_ID.equals(dependency.getGroup())
        && VOLLEY_ARTIFACT_ID.equals(dependency.getName());
  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencies) {
    resolveDependencyAddition(dependencies);
  }

  void resolveDependencyAddition(DependencySet dependencies) {
    // The flag persists across sets and resolutions, so at most one import happens per resolver
    // instance.
    if (didImportDependency) {
      logger.debug("Already imported dependency: " + embraceVolleySdkNotation);
      return;
    }

    logger.debug("Resolving dependency addition: " + embraceVolleySdkNotation);

    boolean shouldAddDependency = false;

    // When the import is forced, the existing dependencies are not inspected at all.
    if (context.getSwazzlerConfiguration().isForceVolleyWrapperInjection()) {
      logger.debug("Forcing dependency import.");
      shouldAddDependency = true;

    } else if (dependencies.stream().anyMatch(VolleyDependencyResolver::shouldAddEmbraceVolleyLibrary)) {
      // For example, with Volley declared only in implementation, the api call finds no match and
      // returns. The later implementation call then matches and imports.
      logger.debug("Dependency match; importing dependency.");
      shouldAddDependency = true;
    }
    else {
      logger.debug("No matching reasons for dependency.");
    }

    if (shouldAddDependency) {
      // addDependency writes to the implementation configuration, which is not necessarily the set
      // passed in, and it sets the flag.
      addDependency(embraceVolleySdkNotation);
    } else {
      logger.debug("Will not import: " + embraceVolleySdkNotation);
    }
  }

}
