package io.embrace.android.gradle.swazzler.util;

import org.apache.commons.lang3.Validate;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * Helpers for Groovy objects of the build scripts.
 */
public final class GroovyHelper {

    private GroovyHelper() {
    }

    /**
     * Reads a Groovy property of an object, such as one set with {@code ext.name = value}.
     *
     * @param object Object that has the property.
     * @param name   Name of the property.
     * @param type   Type that the value is cast to.
     * @return The property's value.
     * @throws ClassCastException if the value is not of the given type.
     */
    public static <T> T getProperty(Object object, String name, Class<T> type) {
        Validate.notNull(object, "Object is null.");
        // The property is resolved the Groovy way, so both ext properties and bean getters are
        // found. A null value is returned as null.
        return type.cast(InvokerHelper.getProperty(object, name));
    }
}
