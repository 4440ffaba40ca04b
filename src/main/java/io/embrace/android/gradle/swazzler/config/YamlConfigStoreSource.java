package io.embrace.android.gradle.swazzler.config;

import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A configuration source written in YAML, whose top level is a mapping.
 */
public final class YamlConfigStoreSource {

    private final String yamlText;

    /**
     * @param yamlText The YAML text of the source.
     */
    public YamlConfigStoreSource(String yamlText) {
        Validate.notNull(yamlText, "YAML text is null.");
        this.yamlText = yamlText;
    }

    /**
     * @return The mapping that the YAML text holds.
     * @throws ConfigStoreException if the text is not a YAML mapping.
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> read() throws ConfigStoreException {
        final Object content;
        try {
            // Malformed text makes SnakeYAML throw YAMLException, which is wrapped here with its
            // cause.
            content = new Yaml().load(yamlText);
        } catch (YAMLException e) {
            throw new ConfigStoreException("The configuration source is not valid YAML.", e);
        }
        // A document that is a scalar or a list loads fine but is refused here.
        if (!(content instanceof Map)) {
            throw new ConfigStoreException("The configuration source is not a YAML mapping.");
        }
        // Keys are not checked: a YAML key such as 1 stays an Integer despite the cast.
        return (Map<String, Object>) content;
    }
}
