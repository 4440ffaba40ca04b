/*
 * Builds the settings that steer swazzling for one Gradle project and answers per-variant, per-jar
 * and per-class questions about them. buildFrom first gathers the variants whose build type or any
 * product flavor sets a disableSwazzling property. It then takes the flag values from a
 * swazzler-config.json under src/main if one parses, else from the Gradle extension, and any
 * exception along the way yields the all-default configuration. The JSON path reads its file
 * through Gson with a nested deserializer that leaves absent keys null, and the getters turn those
 * nulls back into defaults. Skip-list regexes are compiled on the first query of each kind and
 * reused afterwards.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.api.ReadOnlyBaseConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.GroovyHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.gradle.api.Project;

/**
 * Instances come only from buildFrom or ofDefault; the flag and list fields are final, while the
 * two pattern lists are filled in lazily by the shouldSkip methods.
 */
public class SwazzlerConfiguration {

    /**
     * Name of the project property holding the Android extension, read in getDisabledVariants only
     * when the application plugin is applied.
     */
    private static final String PROPERTY_KEY_ANDROID = "android";

    /**
     * Every flag defaults to false; the getters also return these whenever a field holds null, as
     * happens for keys missing from the JSON file.
     */
    private static final Boolean DEFAULT_FORCE_INCREMENTAL_OVERWRITE = false;
    private static final Boolean DEFAULT_FORCE_OKHTTP_INJECTION = false;
    private static final Boolean DEFAULT_FORCE_VOLLEY_INJECTION = false;
    private static final Boolean DEFAULT_DISABLE_DEPENDENCY_INJECTION = false;
    private static final Boolean DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER = false;
    /**
     * Empty by default: with no skip regexes nothing is skipped, and ofDefault reports no variant
     * as disabled.
     */
    private static final List<String> DEFAULT_JAR_SKIP_LIST = new ArrayList<>();
    private static final List<String> DEFAULT_CLASS_SKIP_LIST = new ArrayList<>();
    private static final Set<String> DEFAULT_DISABLED_SWAZZLING_VARIANTS = new HashSet<>();

    /**
     * Looked up on each build type and product flavor; a true value there disables swazzling for
     * every variant built from that build type or flavor.
     */
    private static final String PROPERTY_KEY_DISABLE_SWAZZLING = "disableSwazzling";

    private static final Logger logger = Logger.newLogger(SwazzlerConfiguration.class);

    /**
     * Boxed so a value absent from the JSON file can stay null.
     */
    private final Boolean forceIncrementalOverwrite;
    private final Boolean forceOkHttpWrapperInjection;
    private final Boolean forceVolleyWrapperInjection;
    private final Boolean disabledDependencyInjection;
    private final Boolean disabledRNBundleRetriever;
    /**
     * Raw regex strings from the extension or the defaults, compiled only on the first shouldSkip
     * call of the matching kind.
     */
    private final List<String> jarSkipList;
    private final List<String> classSkipList;
    /**
     * Holds lowercase variant names, which is why isSwazzlingDisabledForVariant lowercases its
     * argument as well.
     */
    private final Set<String> disabledSwazzlingVariants;
    /**
     * Null until first queried; the compiled list is then cached and serves every later query.
     */
    private List<Pattern> jarSkipPatterns;
    private List<Pattern> classSkipPatterns;

    private SwazzlerConfiguration(Boolean forceIncrementalOverwrite,
                                  Boolean forceOkHttpWrapperInjection,
                                  Boolean forceVolleyWrapperInjection,
                                  Boolean disabledDependencyInjection,
                                  Boolean disabledRNBundleRetriever,
                                  List<String> jarSkipList,
                                  List<String> classSkipList,
                                  Set<String> disabledSwazzlingVariants) {
        this.forceIncrementalOverwrite = forceIncrementalOverwrite;
        this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
        this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
        this.disabledDependencyInjection = disabledDependencyInjection;
        this.disabledRNBundleRetriever = disabledRNBundleRetriever;
        this.jarSkipList = jarSkipList;
        this.classSkipList = classSkipList;
        this.disabledSwazzlingVariants = disabledSwazzlingVariants;

        // Logs every field through reflection, including the two pattern lists, which are still
        // null at this point.
        logger.info("SwazzlerConfiguration values: " + ToStringBuilder.reflectionToString(this));
    }

    /**
     * The disabled variants are read from the Android extension before either source of flags is
     * tried and are used with both; the JSON file, when it parses, takes precedence over the
     * extension.
     */
    public static SwazzlerConfiguration buildFrom(Project project, SwazzlerExtension swazzlerExtension) {
        try {
            Set<String> disabledVariants = getDisabledVariants(project);
            // Null when no file exists or it fails to parse, in which case the extension values
            // below are used.
            SwazzleJsonConfiguration jsonConfig = SwazzleJsonConfiguration.getConfiguration(project);
            if (jsonConfig != null) {
                logger.info("Swazzler configuration using swazzler-config.json is deprecated.\nVisit embrace.io for more information.");
                // The JSON file has no skip-list keys, so this path ignores any jarSkipList or
                // classSkipList set in the extension and skips no jar or class.
                return new SwazzlerConfiguration(
                        jsonConfig.forceIncrementalOverwrite,
                        jsonConfig.forceOkHttpWrapperInjection,
                        jsonConfig.forceVolleyWrapperInjection,
                        jsonConfig.disableDependencyInjection,
                        jsonConfig.disableRNBundleRetriever,
                        DEFAULT_JAR_SKIP_LIST,
                        DEFAULT_CLASS_SKIP_LIST,
                        disabledVariants);
            } else {
                // getOrElse supplies the default when an extension property has no value, e.g. an
                // unset forceOkHttpWrapperInjection becomes false.
                return new SwazzlerConfiguration(
                        swazzlerExtension.getForceIncrementalOverwrite().getOrElse(DEFAULT_FORCE_INCREMENTAL_OVERWRITE),
                        swazzlerExtension.getForceOkHttpWrapperInjection().getOrElse(DEFAULT_FORCE_OKHTTP_INJECTION),
                        swazzlerExtension.getForceVolleyWrapperInjection().getOrElse(DEFAULT_FORCE_VOLLEY_INJECTION),
                        swazzlerExtension.getDisableDependencyInjection().getOrElse(DEFAULT_DISABLE_DEPENDENCY_INJECTION),
                        swazzlerExtension.getDisableRNBundleRetriever().getOrElse(DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER),
                        swazzlerExtension.getJarSkipList().getOrElse(DEFAULT_JAR_SKIP_LIST),
                        swazzlerExtension.getClassSkipList().getOrElse(DEFAULT_CLASS_SKIP_LIST),
                        disabledVariants
                );
            }
        } catch (Exception e) {
            // Any failure, such as the android property not casting to AppExtension, discards all
            // settings; ofDefault also drops the disabled variants, so
            // isSwazzlingDisabledForVariant then answers false for every variant.
            logger.info("There was an error loading the Swazzler configuration.\nFalling back to default logic.");
            return ofDefault();
        }
    }

    /**
     * All flags false, empty skip lists and no disabled variants; also the fallback when buildFrom
     * fails.
     */
    public static SwazzlerConfiguration ofDefault() {
        return new SwazzlerConfiguration(
                DEFAULT_FORCE_INCREMENTAL_OVERWRITE,
                DEFAULT_FORCE_OKHTTP_INJECTION,
                DEFAULT_FORCE_VOLLEY_INJECTION,
                DEFAULT_DISABLE_DEPENDENCY_INJECTION,
                DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER,
                DEFAULT_JAR_SKIP_LIST,
                DEFAULT_CLASS_SKIP_LIST,
                DEFAULT_DISABLED_SWAZZLING_VARIANTS
        );
    }

    /**
     * True when the build type or any one of the product flavors sets the property, e.g. a flavor
     * free with disableSwazzling true disables both freeDebug and freeRelease.
     */
    private static Boolean shouldDisableSwazzlingForVariant(ApplicationVariant variant) {
        return (isSwazzlingDisabledFor((ReadOnlyBaseConfig) variant.getBuildType())) || (variant.getProductFlavors().stream().anyMatch(productFlavor -> isSwazzlingDisabledFor((ReadOnlyBaseConfig) productFlavor)));
    }

    /**
     * A config without the property counts as not disabled, and any exception while reading it is
     * logged and also counts as false, so one unreadable value does not stop the scan of other
     * variants.
     */
    private static boolean isSwazzlingDisabledFor(ReadOnlyBaseConfig config) {
        try {
            if (!config.hasProperty(PROPERTY_KEY_DISABLE_SWAZZLING)) {
                return false;
            }

            return GroovyHelper.getProperty(
                    config,
                    PROPERTY_KEY_DISABLE_SWAZZLING,
                    Boolean.class);

        } catch (Exception exception) {
            logger.info(String.format("Failed loading value for %s for %s", PROPERTY_KEY_DISABLE_SWAZZLING, config.getName()), exception);
            return false;
        }
    }

    /**
     * Stays empty unless the Android application plugin is applied. Names are stored lowercase,
     * e.g. freeDebug becomes freedebug.
     */
    private static Set<String> getDisabledVariants(Project project) {
        Set<String> disabledVariants = new HashSet<>();

        if (!project.getPlugins().withType(AppPlugin.class).isEmpty()) {
            final AppExtension appExtension = (AppExtension) project.getProperties().get(PROPERTY_KEY_ANDROID);
            appExtension.getApplicationVariants().forEach(variant -> {
                if (shouldDisableSwazzlingForVariant(variant)) {
                    disabledVariants.add(variant.getName().toLowerCase());
                    logger.info(String.format("{%s} variant has swazzler disabled", variant.getName()));
                }
            });
        }

        return disabledVariants;
    }

    /**
     * Case-insensitive because the argument is lowered to match the stored names: FreeDebug and
     * freedebug both hit freedebug.
     */
    public boolean isSwazzlingDisabledForVariant(final String variant) {
        return disabledSwazzlingVariants.contains(variant.toLowerCase());
    }

    /**
     * Each getter returns the stored flag, or its default when the field is null.
     */
    public boolean isForceIncrementalOverwrite() {
        return (this.forceIncrementalOverwrite != null) ? this.forceIncrementalOverwrite : DEFAULT_FORCE_INCREMENTAL_OVERWRITE;
    }
    public boolean isForceOkHttpWrapperInjection() {
        return (this.forceOkHttpWrapperInjection != null) ? this.forceOkHttpWrapperInjection : DEFAULT_FORCE_OKHTTP_INJECTION;
    }

    public boolean isForceVolleyWrapperInjection() {
        return (this.forceVolleyWrapperInjection != null) ? this.forceVolleyWrapperInjection : DEFAULT_FORCE_VOLLEY_INJECTION;
    }
    public boolean isDependencyInjectionDisabled() {
        return (this.disabledDependencyInjection != null) ? this.disabledDependencyInjection : DEFAULT_DISABLE_DEPENDENCY_INJECTION;
    }

    /**
     * Unlike the other getters this returns a boxed Boolean, though the null check means the
     * result itself is never null.
     */
    public Boolean isRNBundleRetrieverDisabled() {
        return (this.disabledRNBundleRetriever != null) ? this.disabledRNBundleRetriever : DEFAULT_DISABLE_RN_BUNDLE_RETRIEVER;
    }

    /**
     * Patterns are tested with find, so a regex matches anywhere in the name unless anchored:
     * okhttp matches okhttp-3.12.0.jar. The first match wins and is logged; an empty list means
     * nothing is skipped.
     */
    public boolean shouldSkipSwazzlingJar(String jarFileName) {
        if (jarSkipPatterns == null) {
            jarSkipPatterns = buildPatternListOfRegex(jarSkipList, "jar");
        }

        for (Pattern jarSkipPattern : jarSkipPatterns) {
            if (jarSkipPattern.matcher(jarFileName).find()) {
                logger.info(String.format("Skipping swazzling for {jar=%s} since it matched {regex=%s}", jarFileName, jarSkipPattern.pattern()));
                return true;
            }
        }

        return false;
    }

    /**
     * Same rules as for jars applied to class names, e.g. a regex Test$ matches any class name
     * ending in Test.
     */
    public boolean shouldSkipSwazzlingClass(String className) {
        if (classSkipPatterns == null) {
            classSkipPatterns = buildPatternListOfRegex(classSkipList, "class");
        }

        for (Pattern classSkipPattern : classSkipPatterns) {
            if (classSkipPattern.matcher(className).find()) {
                logger.info(String.format("Skipping swazzling for {class=%s} since it matched {regex=%s}", className, classSkipPattern.pattern()));
                return true;
            }
        }

        return false;
    }

    /**
     * Compiles each regex in list order and logs it. A malformed regex makes Pattern.compile throw
     * PatternSyntaxException on the first query, before the caller assigns the field, so a later
     * call tries the compile again.
     */
    private List<Pattern> buildPatternListOfRegex(List<String> regexList, String type) {
        List<Pattern> result = new ArrayList<>();
        for (String regex : regexList) {
            logger.info(String.format("Found %s {%s} regex to skip swazzling ", type, regex));
            result.add(Pattern.compile(regex));
        }
        return result;
    }

    /**
     * Source of the five flags only; it carries no skip lists and no per-variant settings.
     */
    @Deprecated
    private static class SwazzleJsonConfiguration {

        /**
         * Looked for only directly in src/main under the project directory.
         */
        private static final String SWAZZLER_CONFIG_FILE_NAME = "swazzler-config.json";
        private static final Logger logger = Logger.newLogger(SwazzleJsonConfiguration.class);

        /**
         * Each stays null when its key is absent from the file.
         */
        private final Boolean forceIncrementalOverwrite;
        private final Boolean forceOkHttpWrapperInjection;
        private final Boolean forceVolleyWrapperInjection;
        private final Boolean disableDependencyInjection;
        private final Boolean disableRNBundleRetriever;

        private SwazzleJsonConfiguration(Boolean forceIncrementalOverwrite,
                                         Boolean forceOkHttpWrapperInjection,
                                         Boolean forceVolleyWrapperInjection,
                                         Boolean disableDependencyInjection,
                                         Boolean disableRNBundleRetriever) {
            this.forceIncrementalOverwrite = forceIncrementalOverwrite;
            this.forceOkHttpWrapperInjection = forceOkHttpWrapperInjection;
            this.forceVolleyWrapperInjection = forceVolleyWrapperInjection;
            this.disableDependencyInjection = disableDependencyInjection;
            this.disableRNBundleRetriever = disableRNBundleRetriever;
        }

        /**
         * Returns null both when no file is found and when reading or parsing fails, so the two
         * cases look alike to buildFrom apart from the logged error. The registered deserializer
         * reads the keys by their snake_case names and checks them one by one.
         */
        public static SwazzleJsonConfiguration getConfiguration(Project project) {
            // A null project throws NullPointerException here, outside the try, and buildFrom's
            // catch turns that into the default configuration.
            Validate.notNull(project, "Project is null.");

            File configFile = getConfigFile(project);

            if (null != configFile) {
                // try-with-resources closes the reader, and through it the file, on both success
                // and failure.
                try (JsonReader reader = new JsonReader(new FileReader(configFile));) {
                    final SwazzleJsonConfiguration swazzleConfiguration = new GsonBuilder()
                            .registerTypeAdapter(SwazzleJsonConfiguration.class, new SwazzleJsonConfigurationDeserializer())
                            .create()
                            .fromJson(reader, SwazzleJsonConfiguration.class);

                    logger.info(String.format("Custom Swazzle configuration found at {%s}.", configFile.getPath()));

                    return swazzleConfiguration;
                } catch (IOException | RuntimeException e) {
                    // The SwazzlerException thrown by the deserializer is unchecked, since
                    // deserialize declares only JsonParseException, so it is caught and logged
                    // here too.
                    logger.error(String.format("Failed to build swazzle configuration from file {%s}.", configFile.getPath()), e);
                    return null;
                }
            }

            return null;
        }

        /**
         * Requires src/main itself to exist before checking for the file, e.g. a project in app is
         * searched only at app/src/main/swazzler-config.json.
         */
        private static File getConfigFile(Project project) {
            final String defaultProjectDirPath = String.format("%s/src/main", project.getProjectDir().getPath());

            if ((new File(defaultProjectDirPath)).exists()) {
                final File file = new File(String.format("%s/%s", defaultProjectDirPath, SWAZZLER_CONFIG_FILE_NAME));
                if (file.exists()) {
                    return file;
                }
            }

            return null;
        }

        /**
         * Maps the snake_case keys onto the five flags; each key is optional.
         */
        public static class SwazzleJsonConfigurationDeserializer implements JsonDeserializer<SwazzleJsonConfiguration> {

            private static final String FORCE_INCREMENTAL_OVERWRITE_KEY = "force_incremental_overwrite";
            private static final String FORCE_OKHTTP_WRAPPER_INJECTION = "force_okhttp_wrapper_injection";
            private static final String FORCE_VOLLEY_WRAPPER_INJECTION = "force_volley_wrapper_injection";
            private static final String DISABLE_DEPENDENCY_INJECTION = "disable_dependency_injection";
            private static final String DISABLE_RN_BUNDLE_RETRIEVER = "disable_rn_bundle_retriever";

            @Override
            public SwazzleJsonConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // A top-level value that is not an object throws IllegalStateException here, which
                // getConfiguration logs before it falls back to the Gradle extension.
                JsonObject jsonObject = json.getAsJsonObject();

                // Null marks a missing key, letting the getters of the outer class apply their
                // defaults.
                Boolean forceIncrementalOverwrite = null;
                Boolean forceOkHttpWrapperInjection = null;
                Boolean forceVolleyWrapperInjection = null;
                Boolean disableDependencyInjection = null;
                Boolean disableRNBundleRetriever = null;

                // A present key whose value Gson cannot read as a boolean, such as an object, an
                // array or JSON null, is rethrown as SwazzlerException naming that key, and
                // parsing stops at the first bad key.
                try {
                    if (jsonObject.has(FORCE_INCREMENTAL_OVERWRITE_KEY))
                        forceIncrementalOverwrite = jsonObject.get(FORCE_INCREMENTAL_OVERWRITE_KEY).getAsBoolean();
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            FORCE_INCREMENTAL_OVERWRITE_KEY, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(FORCE_OKHTTP_WRAPPER_INJECTION))
                        forceOkHttpWrapperInjection = jsonObject.get(FORCE_OKHTTP_WRAPPER_INJECTION).getAsBoolean();
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            FORCE_OKHTTP_WRAPPER_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(FORCE_VOLLEY_WRAPPER_INJECTION))
                        forceVolleyWrapperInjection = jsonObject.get(FORCE_VOLLEY_WRAPPER_INJECTION).getAsBoolean();
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            FORCE_VOLLEY_WRAPPER_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(DISABLE_DEPENDENCY_INJECTION))
                        disableDependencyInjection = jsonObject.get(DISABLE_DEPENDENCY_INJECTION).getAsBoolean();
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            DISABLE_DEPENDENCY_INJECTION, e.getLocalizedMessage()));
                }

                try {
                    if (jsonObject.has(DISABLE_RN_BUNDLE_RETRIEVER))
                        disableRNBundleRetriever = jsonObject.get(DISABLE_RN_BUNDLE_RETRIEVER).getAsBoolean();
                } catch (Exception e) {
                    throw new SwazzlerException(String.format("An error occurred when reading %s: %s",
                            DISABLE_RN_BUNDLE_RETRIEVER, e.getLocalizedMessage()));
                }

                // Any other keys in the file are ignored, since only these five are looked up.
                return new SwazzleJsonConfiguration(forceIncrementalOverwrite,
                        forceOkHttpWrapperInjection,
                        forceVolleyWrapperInjection,
                        disableDependencyInjection,
                        disableRNBundleRetriever
                );
            }
        }
    }

}
