package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.YamlConfigStoreSource;

import java.util.Map;

import org.junit.Test;
import org.yaml.snakeyaml.Yaml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class SwazzleManifestTest {

    private static final String METHODS = "methods:\n  - name: onClick\n    signature: (Landroid/view/View;)V\n"
            + "    function: hooks.Hooks.onClick\n";

    @Test
    public void directiveNeedsANameExactlyOneTargetAndMethods() throws Exception {
        final ConfigStore configStore = new ConfigStore();
        configStore.load(new YamlConfigStoreSource("swazzler:\n  method-suffix: $s\nembrace:\n  version: 1.0.0\n"));
        final SwazzleManifest manifest = new SwazzleManifest(configStore);

        assertRefused(manifest, "name: both\nclass: a.B\ninterface: a.C\n" + METHODS, "Directive type could not be determined.");
        assertRefused(manifest, "name: neither\n" + METHODS, "Directive type could not be determined.");
        assertRefused(manifest, "class: a.B\n" + METHODS, "Directive has no name.");
        assertRefused(manifest, "name: empty\ninterface: a.C\nmethods: []\n", "Directive empty has no methods.");
        assertRefused(manifest, "name: nohook\nclass: a.B\n" + METHODS.replace("function", "other"),
                "A method of directive nohook has no function.");

        manifest.register(directive("name: listener\ninterface: a.C\n" + METHODS));
        assertEquals("a.C", manifest.getInterfaces().get("listener").getTarget());
        assertEquals("hooks.Hooks.onClick", manifest.getInterfaces().get("listener").getMethods().get(0).getFunction());
    }

    private static void assertRefused(SwazzleManifest manifest, String yaml, String message) {
        try {
            manifest.register(directive(yaml));
            fail(message);
        } catch (SwazzleManifestException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    private static Map<String, Object> directive(String yaml) {
        return new Yaml().load(yaml);
    }
}
