/*
 * Holds the values a build script gives the Embrace Gradle extension: the app ID and API token as
 * Gradle properties, plus nested network and session blocks. The constructor builds all four
 * through the project, and turns any failure into an ExtensionException. The network and session
 * blocks can be set with a Groovy closure or a Gradle Action. Either way the block is applied to
 * the existing nested object and then a deprecation warning is logged. The getters hand out those
 * same objects, which the configuration task later reads.
 */
package io.embrace.android.gradle.swazzler.plugin.extension;

import groovy.lang.Closure;

import io.embrace.android.gradle.swazzler.Logger;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.util.ConfigureUtil;

/**
 * Gradle extension for API configuration
 */

public class EmbraceExtension {
    private static final Logger logger = Logger.newLogger(EmbraceExtension.class);

    /**
     * Created empty by the ObjectFactory. Unless the build script sets it, a later get() has no
     * value, which is why readers check isPresent() first.
     */
    private Property<String> appId;
    private Property<String> apiToken;
    private NetworkExtension network;
    private SessionExtension session;

    /**
     * Constructor
     *
     * @param project the Gradle project created at initialization
     * @throws ExtensionException if there is an error initializing the Embrace extension.
     */
    public EmbraceExtension(Project project) throws ExtensionException {
        final ObjectFactory objectFactory = project.getObjects();

        // Any failure while building the two properties or the nested extensions is wrapped, so
        // callers only have to handle ExtensionException.
        try {
            appId = objectFactory.property(String.class);
            apiToken = objectFactory.property(String.class);
            network = new NetworkExtension(project);
            session = new SessionExtension(project);
        } catch (Exception e) {
            throw new ExtensionException("An exception was thrown while initializing EmbraceExtension instance.", e);
        }
    }

    /**
     * Groovy DSL form: the closure runs against the existing network object. The warning is logged
     * only after the block has been applied, and nothing happens if network is null.
     */
    void network (Closure c) {
        if (network != null) {
            ConfigureUtil.configure(c, network);
            logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an " +
                    "embrace-config.json file to add network configurations.");
        }
    }

    /**
     * Action form of the same block, for callers that pass a typed Action instead of a closure. It
     * behaves the same way: configure first, then warn.
     */
    void network(Action<? super NetworkExtension> action) {
        if (network != null) {
            action.execute(network);
            logger.warn("Networking configuration via the Embrace extension is deprecated. Please use an " +
                    "embrace-config.json file to add network configurations.");
        }
    }

    /**
     * Groovy DSL form for session settings, with the same null guard and post-configure warning as
     * network.
     */
    void session (Closure c) {
        if (session != null) {
            ConfigureUtil.configure(c, session);
            logger.warn("Session configuration via the Embrace extension is deprecated. Please use an " +
                    "embrace-config.json file to add session configurations.");
        }
    }

    void session(Action<? super SessionExtension> action) {
        if (session != null) {
            action.execute(session);
            logger.warn("Session configuration via the Embrace extension is deprecated. Please use an " +
                    "embrace-config.json file to add session configurations.");
        }
    }

    /**
     * @return the Embrace application ID
     */
    public Property<String> getAppId() {
        return appId;
    }

    /**
     * @return the Embrace API token
     */
    public Property<String> getApiToken() {
        return apiToken;
    }

    /**
     * @return the networking extension where API URLs and capture limits are configured
     */
    public NetworkExtension getNetwork() {
        return network;
    }

    /**
     * @return the session extension where session settings are configured
     */
    public SessionExtension getSession() {
        return session;
    }
}
