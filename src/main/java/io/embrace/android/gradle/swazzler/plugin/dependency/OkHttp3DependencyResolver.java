package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.artifacts.DependencySet;

/**
 * This class is responsible for deciding if the OkHttp3 Embrace library should be imported into the project.
 */
public class OkHttp3DependencyResolver extends DependencyResolver {

  static final String OKHTTP3_GROUP_ID = "com.squareup.okhttp3";
  static final String OKHTTP3_ARTIFACT_ID = "okhttp";

  static final String RETROFIT_GROUP_ID = "com.squareup.retrofit2";
  static final String RETROFIT_ARTIFACT_ID = "retrofit";

  static final String REACT_NATIVE_GROUP_ID = "com.facebook.react";
  static final String REACT_NATIVE_ARTIFACT_ID = "react-native";

  /** OkHttp3 versions prior to 3.3 are not supported. */
  static final Pattern OKHTTP3_VERSION_UNSUPPORTED = Pattern.compile("^(([0-2](\\..*)?)|(3\\.[0-2](\\..*)?))$");

  /** Retrofit versions prior to 2.1 are not supported. */
  static final Pattern RETROFIT_VERSION_UNSUPPORTED = Pattern.compile("^(([0-1](\\..*)?)|(2\\.0(\\..*)?))$");

  private static final Logger logger = Logger.newLogger(OkHttp3DependencyResolver.class);

  final String embraceOkHttp3SdkNotation;

  public OkHttp3DependencyResolver(Context context) throws DependencyException {
    super(context);

    ConfigStore configStore = context.getConfigStore();

    try {
      // TODO: solve version override
      embraceOkHttp3SdkNotation = String.format("%s:%s:%s",
          configStore.get("embrace", "libraries", "okhttp3", "group"),
          configStore.get("embrace", "libraries", "okhttp3", "artifact"),
          configStore.get("embrace", "version")
      );
    } catch (ConfigStoreException ex) {
      throw new DependencyException("Failed to initialize OkHttp3 Dependency Resolver.", ex);
    }
  }

  /**
   * Checks if adding the Embrace OkHttp3 library is appropriate according to the currently added dependencies.
   *
   * @param dependency Dependency.
   * @return `true` if the dependency is a supported OkHttp3 or Retrofit library, or React Native.
   */
  static boolean shouldAddEmbraceOkHttp3Library(final Dependency dependency) {
    // One matching dependency in the set is enough to trigger the import.
    return isSupportedOkHttp3Library(dependency)
        || isSupportedRetrofitLibrary(dependency)
        || isReactNativeProject(dependency);
  }

  /**
   * Checks if the added dependency is a supported OkHttp3 library.
   *
   * @param dependency Dependency.
   * @return `true` if the dependency is a supported OkHttp3 library.
   */
  static boolean isSupportedOkHttp3Library(final Dependency dependency) {
    String version = dependency.getVersion();

    // A blank or missing version never matches, so dynamic dependencies declared without a version
    // do not trigger the import.
    return !StringUtils.isBlank(version)
        && OKHTTP3_GROUP_ID.equals(dependency.getGroup())
        && OKHTTP3_ARTIFACT_ID.equals(dependency.getName())
        && !OKHTTP3_VERSION_UNSUPPORTED.matcher(version).matches();
  }

  /**
   * Checks if the added dependency is a supported Retrofit library.
   *
   * @param dependency Dependency.
   * @return `true` if the dependency is a supported Retrofit library.
   */
  static boolean isSupportedRetrofitLibrary(final Dependency dependency) {
    String version = dependency.getVersion();

    return !StringUtils.isBlank(version)
        && RETROFIT_GROUP_ID.equals(dependency.getGroup())
        && RETROFIT_ARTIFACT_ID.equals(dependency.getName())
        && !RETROFIT_VERSION_UNSUPPORTED.matcher(version).matches();
  }

  /**
   * Checks if the added dependency is a React Native project.
   *
   * @param dependency Dependency.
   * @return `true` if the dependency is a React Native project.
   */
  static boolean isReactNativeProject(final Dependency dependency) {
    String version = dependency.getVersion();

    // Any non-blank React Native version is accepted; only the presence of a version is checked.
    return !StringUtils.isBlank(version)
        && REACT_NATIVE_GROUP_ID.equals(dependency.getGroup())
        && REACT_NATIVE_ARTIFACT_ID.equals(dependency.getName());
  }

  @Override
  public void onPreResolve(Project project, DependencySet dependencies) {
    resolveDependencyAddition(dependencies);
  }

  void resolveDependencyAddition(DependencySet dependencies) {
    // Because of this guard, once any configuration set triggers the import, the later sets are
    // not inspected.
    if (didImportDependency) {
      logger.debug("Already imported dependency: " + embraceOkHttp3SdkNotation);
      return;
    }

    logger.debug("Resolving dependency addition: " + embraceOkHttp3SdkNotation);

    boolean shouldAddDependency = false;

    // The forced setting wins over matching, so the library is added even when no OkHttp3,
    // Retrofit or React Native dependency is declared.
    if (context.getSwazzlerConfiguration().isForceOkHttpWrapperInjection()) {
      logger.debug("Forcing dependency import.");
      shouldAddDependency = true;

    } else if (dependencies.stream().anyMatch(OkHttp3DependencyResolver::shouldAddEmbraceOkHttp3Library)) {
      logger.debug("Dependency match; importing dependency.");
      shouldAddDependency = true;
    }
    else {
      logger.debug("No matching reasons.");
    }

    if (shouldAddDependency) {
      // The library always goes to implementation, even when the match came from the api or
      // compile set.
      addDependency(embraceOkHttp3SdkNotation);
    } else {
      logger.debug("Will not import: " + embraceOkHttp3SdkNotation);
    }
  }

}
