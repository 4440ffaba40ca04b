package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;

/**
 * Gradle extension {@code swazzler {}}, through which the app configures the swazzling and the
 * dependency injection.
 */
public class SwazzlerExtension {

    /**
     * Final: the Property objects never change; only their values do.
     */
    private final Property<Boolean> forceIncrementalOverwrite;
    private final Property<Boolean> forceOkHttpWrapperInjection;
    private final Property<Boolean> forceVolleyWrapperInjection;
    private final Property<Boolean> disableDependencyInjection;
    private final Property<Boolean> disableRNBundleRetriever;
    private final ListProperty<String> jarSkipList;
    private final ListProperty<String> classSkipList;

    /**
     * @param project The project that the extension belongs to.
     */
    public SwazzlerExtension(Project project) {
        final ObjectFactory objectFactory = project.getObjects();
        // The Boolean properties start with no value, and get() on an empty property throws, so
        // readers need getOrElse or a convention.
        forceIncrementalOverwrite = objectFactory.property(Boolean.class);
        forceOkHttpWrapperInjection = objectFactory.property(Boolean.class);
        forceVolleyWrapperInjection = objectFactory.property(Boolean.class);
        disableDependencyInjection = objectFactory.property(Boolean.class);
        disableRNBundleRetriever = objectFactory.property(Boolean.class);
        jarSkipList = objectFactory.listProperty(String.class);
        // Patterns are kept as given; nothing here checks their syntax.
        classSkipList = objectFactory.listProperty(String.class);
    }

    /**
     * @return Whether an incremental build copies unchanged jars over their outputs again.
     */
    public Property<Boolean> getForceIncrementalOverwrite() {
        // Returns the property, not its value, so a build script can set it with set() and it is
        // read later.
        return forceIncrementalOverwrite;
    }

    /**
     * @return Whether the OkHttp3 wrapper is injected whatever the app's dependencies.
     */
    public Property<Boolean> getForceOkHttpWrapperInjection() {
        return forceOkHttpWrapperInjection;
    }

    /**
     * @return Whether the Volley wrapper is injected whatever the app's dependencies.
     */
    public Property<Boolean> getForceVolleyWrapperInjection() {
        return forceVolleyWrapperInjection;
    }

    /**
     * @return Whether no dependency is injected.
     */
    public Property<Boolean> getDisableDependencyInjection() {
        return disableDependencyInjection;
    }

    /**
     * @return Whether the React Native bundle retriever task is left out.
     */
    public Property<Boolean> getDisableRNBundleRetriever() {
        return disableRNBundleRetriever;
    }

    /**
     * @return Patterns of the jars that are not swazzled.
     */
    public ListProperty<String> getJarSkipList() {
        return jarSkipList;
    }

    /**
     * @return Patterns of the classes that are not swazzled.
     */
    public ListProperty<String> getClassSkipList() {
        return classSkipList;
    }
}
