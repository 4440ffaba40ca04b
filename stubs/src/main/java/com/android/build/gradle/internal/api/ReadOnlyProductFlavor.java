/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the read-only view of a product flavor that a variant gives.
 */
package com.android.build.gradle.internal.api;

import com.android.builder.model.ProductFlavor;

/**
 * A read-only view of a product flavor of the {@code android} DSL.
 */
public class ReadOnlyProductFlavor extends ReadOnlyBaseConfig implements ProductFlavor {

    private final com.android.build.gradle.internal.dsl.ProductFlavor flavor;

    /**
     * @param flavor The product flavor of the DSL.
     */
    public ReadOnlyProductFlavor(com.android.build.gradle.internal.dsl.ProductFlavor flavor) {
        super(flavor);
        this.flavor = flavor;
    }

    @Override
    public String getDimension() {
        return flavor.getDimension();
    }
}
