/*
 * Stand-in for the Android Gradle Plugin's read-only view of a build type or product flavor: only
 * the members that the swazzler plugin calls.
 */
package com.android.build.gradle.internal.api;

import groovy.lang.GroovyObjectSupport;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.gradle.api.Named;
import org.gradle.api.plugins.ExtensionAware;

/**
 * A read-only view of a build type or product flavor of the {@code android} DSL, whose Groovy
 * properties, extra properties included, read through to the DSL object.
 */
public class ReadOnlyBaseConfig extends GroovyObjectSupport {

    private final Named config;

    /**
     * @param config The build type or product flavor of the DSL.
     */
    public ReadOnlyBaseConfig(Named config) {
        this.config = config;
    }

    /**
     * @return The name of the build type or product flavor.
     */
    public String getName() {
        return config.getName();
    }

    /**
     * @param name The name of a property.
     * @return True if the DSL object has the property, set through {@code ext} or declared.
     */
    public boolean hasProperty(String name) {
        return ((ExtensionAware) config).getExtensions().getExtraProperties().has(name)
                || DefaultGroovyMethods.hasProperty(config, name) != null;
    }

    @Override
    public Object getProperty(String name) {
        return InvokerHelper.getProperty(config, name);
    }
}
