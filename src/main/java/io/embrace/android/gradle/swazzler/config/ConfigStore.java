package io.embrace.android.gradle.swazzler.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.Validate;

/**
 * The swazzler's configuration: nested maps merged from the loaded sources, read by path. A JVM
 * system property named by the dotted path (for example
 * {@code -Dembrace.services.symbol-store.host=http://127.0.0.1:8089}) wins over the loaded value.
 */
public final class ConfigStore {

    /**
     * Nested maps from the sources. merge stores a source's sub-maps themselves, not copies, and
     * later merges write into them.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Merges a source into the store; its values replace those already loaded under the same path.
     *
     * @param source Source to load.
     * @throws ConfigStoreException if the source is not a YAML mapping.
     */
    public void load(YamlConfigStoreSource source) throws ConfigStoreException {
        Validate.notNull(source, "Source is null.");
        // A later source wins per leaf: a: {b: 1, c: 2} then a: {b: 3} gives a: {b: 3, c: 2}.
        merge(values, source.read());
    }

    /**
     * @param path Keys from the top level down, for example {@code "embrace", "version"}.
     * @return The value at the path, or null if a key is missing.
     * @throws ConfigStoreException if the path runs through a value that is not a map.
     */
    public Object get(String... path) throws ConfigStoreException {
        Validate.notEmpty(path, "Path is empty.");
        // Checked before the maps, even where they lack the path. An override is always a String,
        // whatever type the YAML value has.
        final String override = System.getProperty(String.join(".", path));
        if (override != null) {
            return override;
        }
        Object value = values;
        for (int i = 0; i < path.length; i++) {
            // A scalar midway fails, naming the prefix: with embrace.version set to 5, the path
            // embrace.version.x reports embrace.version.
            if (!(value instanceof Map)) {
                throw new ConfigStoreException(String.format("The configuration value at %s is not a map.",
                        String.join(".", Arrays.copyOfRange(path, 0, i))));
            }
            value = ((Map<?, ?>) value).get(path[i]);
            if (value == null) {
                return null;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object current = target.get(entry.getKey());
            // Only a map over a map merges deeply. Any other pairing, including lists and a null
            // from the source, replaces the value.
            if (current instanceof Map && entry.getValue() instanceof Map) {
                merge((Map<String, Object>) current, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
