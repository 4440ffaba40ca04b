package io.embrace.android.gradle.swazzler.compile.manifest;

import wellenia.BuildConfig;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

/**
 * Class embedding all the possible build targets. This class is used in order to register class
 * or interface directives, which are then used by Swazzler in order to apply changes to the
 * usage classes. Thus, the purpose of this class is to take directive parameters that define a
 * target class being swazzled and the function that is applied to its methods and classes,
 * together with a set of SwazzleManifest instance methods and properties, and to generate an instance
 * of ClassDirective or InterfaceDirective accordingly.
 */
public final class SwazzleManifest {
    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);

    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    static final int DIRECTIVE_TYPE_UNKNOWN = 0x0;
    static final int DIRECTIVE_TYPE_CLASS = 0x1;
    static final int DIRECTIVE_TYPE_INTERFACE = 0x2;

    final String methodSuffix;
    final String version;
    final Map<String, ClassDirective> classes = new HashMap<>();
    final Map<String, InterfaceDirective> interfaces = new HashMap<>();

    public SwazzleManifest(ConfigStore configStore) throws SwazzleManifestException {
        Validate.notNull(configStore, "ConfigStore is null.");
        try {
            methodSuffix = (String) configStore.get(
                "swazzler",
                "method-suffix"
            );
            // A non-empty build constant wins over the config value, and the config is read only
            // when the constant is empty.
            version = !BuildConfig.VERSION.isEmpty()
                ? BuildConfig.VERSION
                : (String) configStore.get(
                    "embrace",
                    "version"
                );
            // Both checks run after both reads, so a suffix that is missing from the config is
            // still only reported as blank here.
            if (StringUtils.isBlank(methodSuffix)) {
                throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
            }
            if (StringUtils.isBlank(version)) {
                throw new SwazzleManifestException("Swazzle version is null or blank.");
            }
        } catch (ConfigStoreException e) {
            throw new SwazzleManifestException(
                "An exception was thrown while generating SwazzleManifest instance.", e
            );
        }
    }

    /**
     * Builds a SwazzleManifest instance, and registers every directive found under
     * the manifest directory defined by configuration.
     *
     * @param configStore Instance containing all the configuration parameters used by Swazzler.
     * @return A new SwazzleManifest instance.
     */
    public static SwazzleManifest buildManifest(ConfigStore configStore) throws SwazzleManifestException {
        long time = System.currentTimeMillis();
        SwazzleManifest swazzleManifest = new SwazzleManifest(configStore);
        try {
            String manifestFile;
            Yaml yaml = new Yaml();
            Map<String, Object> directive;
            String manifestDir = (String) configStore.get(
                "swazzler",
                "manifest-dir"
            );
            for (String file : FileUtils.getResourceFiles(manifestDir)) {
                // The resource path is made absolute by prefixing "/", so the listed names must be
                // relative to the classpath root.
                manifestFile = FileUtils.readFileFromResources("/" + file);
                // Each file must contain a single YAML mapping; a file that holds a list or a
                // scalar fails this cast.
                directive = (Map<String, Object>) yaml.load(manifestFile);
                swazzleManifest.register(directive);
            }
            logger.debug(String.format(
                "Swazzle manifest successfully built in %dms.",
                System.currentTimeMillis() - time)
            );
            return swazzleManifest;
        } catch (ConfigStoreException | IOException e) {
            throw new SwazzleManifestException("An exception was thrown while building the " +
                "SwazzleManifest instance using the values in the ConfigStore", e
            );
        }
    }

    static int getDirectiveType(Map<String, Object> directive) {
        int type = DIRECTIVE_TYPE_UNKNOWN;
        if (directive.get("class") != null) {
            type |= DIRECTIVE_TYPE_CLASS;
        }
        if (directive.get("interface") != null) {
            type |= DIRECTIVE_TYPE_INTERFACE;
        }
        // A directive that has both a "class" and an "interface" key sets two bits, and one that
        // has neither sets none; both cases fall back to unknown, so exactly one of the two keys
        // must be present. For example, class plus interface gives 0x3, with a bit count of 2,
        // which becomes unknown.
        if (Integer.bitCount(type) != 1) {
            type = DIRECTIVE_TYPE_UNKNOWN;
        }
        return type;
    }

    /**
     * Registers a new directive and adds it to the swazzle manifest.
     *
     * @param directive Map representation of all matchers and functions corresponding to the class.
     * @throws IllegalArgumentException if the directive argument is null.
     */
    public void register(Map<String, Object> directive) throws SwazzleManifestException {
        if (directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }
        ClassDirective classDirective;
        InterfaceDirective interfaceDirective;
        switch (SwazzleManifest.getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS:
                classDirective = new ClassDirective(this, directive);
                // Keyed by directive name, so a later manifest file with the same name silently
                // replaces an earlier one; the result depends on the order in which the files are
                // listed.
                classes.put(classDirective.getName(), classDirective);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                interfaceDirective = new InterfaceDirective(this, directive);
                interfaces.put(interfaceDirective.getName(), interfaceDirective);
                break;
            default:
                // The first file whose type cannot be determined aborts the whole build of the
                // manifest, and no partial manifest is returned.
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }

    /**
     * @return A map containing the classes that Swazzler will use as a target when searching for
     * swazzle targets.
     */
    public Map<String, ClassDirective> getClasses() {
        // The live map is returned, so changes made by a caller affect later swazzling.
        return classes;
    }

    /**
     * @return A map containing the interfaces that Swazzler will use as a target when searching for
     * swazzle targets.
     */
    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }

    /**
     * @return The method suffix used by SwazzleManifest.
     */
    public String getMethodSuffix() {
        return methodSuffix;
    }

    /**
     * @return The version of the Embrace Android SDK used by SwazzleManifest.
     */
    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }
}
