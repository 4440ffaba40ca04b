/*
 * Stand-in for the Android Gradle Plugin's builder model: only the members that the swazzler plugin
 * calls.
 */
package com.android.builder.model;

/**
 * A product flavor as a variant sees it.
 */
public interface ProductFlavor {

    /**
     * @return The flavor's name.
     */
    String getName();

    /**
     * @return The flavor dimension that the flavor belongs to.
     */
    String getDimension();
}
