package io.embrace.android.gradle.swazzler.config;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class ConfigStoreTest {

    @After
    public void tearDown() {
        System.clearProperty("services.store.host");
    }

    @Test
    public void valuesAreReadByPathMergedAcrossSourcesAndOverriddenBySystemProperties() throws Exception {
        final ConfigStore store = new ConfigStore();
        store.load(new YamlConfigStoreSource("services:\n  store:\n    host: example.com\n    port: 443\n"));
        store.load(new YamlConfigStoreSource("services:\n  store:\n    host: store.example.com\n"));

        assertEquals("store.example.com", store.get("services", "store", "host"));
        assertEquals(443, store.get("services", "store", "port"));
        assertNull(store.get("services", "missing", "host"));
        try {
            store.get("services", "store", "host", "name");
            fail("A path through a value that is not a map should fail.");
        } catch (ConfigStoreException expected) {
            assertEquals("The configuration value at services.store.host is not a map.", expected.getMessage());
        }
        System.setProperty("services.store.host", "http://127.0.0.1:8089");
        assertEquals("http://127.0.0.1:8089", store.get("services", "store", "host"));
        try {
            store.load(new YamlConfigStoreSource("- a list\n"));
            fail("A source that is not a mapping should fail.");
        } catch (ConfigStoreException expected) {
            assertEquals("The configuration source is not a YAML mapping.", expected.getMessage());
        }
    }
}
