/*
 * Adds the Embrace core SDK, together with its sources and javadoc artifacts, to the first
 * dependency set it is handed before resolution. It applies no condition on the project's existing
 * dependencies. Because the manager visits api, compile and implementation in that order, the
 * artifacts land in api when that configuration exists, otherwise in compile, and otherwise in
 * implementation.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.gradle.api.Project;
import org.gradle.api.artifacts.DependencySet;

public class EmbraceSdkDependencyResolver extends DependencyResolver {
  private static final Logger logger = Logger.newLogger(EmbraceSdkDependencyResolver.class);

  final String embraceSdkNotation;
  final String sources;
  final String javadoc;

  public EmbraceSdkDependencyResolver(Context context) throws DependencyException {
    super(context);

    ConfigStore configStore = context.getConfigStore();

    try {
      // Builds group:artifact:version from config, giving a notation shaped like "g:a:1.2" and,
      // below, "g:a:1.2:sources" and "g:a:1.2:javadoc".
      embraceSdkNotation = String.format("%s:%s:%s",
          configStore.get("embrace", "libraries", "core", "group"),
          configStore.get("embrace", "libraries", "core", "artifact"),
          configStore.get("embrace", "version"));

      // The sources and javadoc are given as Gradle classifiers of the same version.
      sources = embraceSdkNotation + ":sources";
      javadoc = embraceSdkNotation + ":javadoc";
    } catch (ConfigStoreException ex) {
      // A config key that cannot be read makes construction fail with a DependencyException, so no
      // resolver is created without a notation.
      throw new DependencyException("Failed to initialize Embrace SDK Dependency Resolver.", ex);
    }

  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencies) {
    // The flag is set on the first call, so later sets and later resolutions leave the
    // dependencies unchanged.
    if (!didImportDependency) {
      logger.info("Importing dependency: " + embraceSdkNotation);
      dependencies.add(project.getDependencies().create(embraceSdkNotation));
      dependencies.add(project.getDependencies().create(sources));
      dependencies.add(project.getDependencies().create(javadoc));
      didImportDependency = true;
      logger.info("Successfully imported dependency: " + embraceSdkNotation);
    }
  }

}
