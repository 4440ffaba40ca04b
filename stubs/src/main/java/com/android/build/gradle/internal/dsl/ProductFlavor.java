/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: a product flavor of the android DSL, with only its name and dimension.
 */
package com.android.build.gradle.internal.dsl;

import org.gradle.api.Named;

/**
 * A product flavor of the {@code android.productFlavors} container. Gradle decorates it, so it is
 * ExtensionAware and takes {@code ext} properties.
 */
public class ProductFlavor implements Named {

    private final String name;
    /**
     * Only the dimension is kept, so other flavor DSL, such as applicationId, fails here.
     */
    private String dimension;

    /**
     * @param name The name of the flavor.
     */
    public ProductFlavor(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return The flavor dimension that the flavor belongs to, or null if not set.
     */
    public String getDimension() {
        return dimension;
    }

    /**
     * @param dimension The flavor dimension that the flavor belongs to.
     */
    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    /**
     * DSL form of {@link #setDimension(String)}: {@code dimension 'tier'}.
     *
     * @param dimension The flavor dimension that the flavor belongs to.
     */
    public void dimension(String dimension) {
        setDimension(dimension);
    }
}
