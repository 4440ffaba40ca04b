package io.embrace.android.gradle.swazzler.plugin.extension;

import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Project;

/**
 * Deprecated {@code embrace { network {} }} block: the network capture limits.
 */
public class NetworkExtension {

    /**
     * Boxed, so an unset limit stays null and differs from a limit of 0.
     */
    private Integer defaultCaptureLimit;
    private Map<String, Integer> domains = new HashMap<>();

    /**
     * @param project The project that the extension belongs to.
     */
    public NetworkExtension(Project project) {
    }

    /**
     * @return The capture limit of the domains that have none of their own, or null.
     */
    public Integer getDefaultCaptureLimit() {
        return defaultCaptureLimit;
    }

    /**
     * @param defaultCaptureLimit The capture limit of the domains that have none of their own.
     */
    public void setDefaultCaptureLimit(Integer defaultCaptureLimit) {
        this.defaultCaptureLimit = defaultCaptureLimit;
    }

    /**
     * @return Each domain with its capture limit.
     */
    public Map<String, Integer> getDomains() {
        // Hands out the map itself, so a caller's changes land in the extension.
        return domains;
    }

    /**
     * @param domains Each domain with its capture limit.
     */
    public void setDomains(Map<String, Integer> domains) {
        // Replaces the map outright; entries set before are dropped, and null is accepted.
        this.domains = domains;
    }
}
