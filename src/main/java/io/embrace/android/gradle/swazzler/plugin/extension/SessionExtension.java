package io.embrace.android.gradle.swazzler.plugin.extension;

import org.gradle.api.Project;

/**
 * Deprecated {@code embrace { session {} }} block: the session settings.
 */
public class SessionExtension {

    /**
     * Boxed: null means unset, which differs from 0 seconds.
     */
    private Integer maxSessionSeconds;

    /**
     * @param project The project that the extension belongs to.
     */
    public SessionExtension(Project project) {
    }

    /**
     * @return The longest a session lasts, in seconds, or null.
     */
    public Integer getMaxSessionSeconds() {
        return maxSessionSeconds;
    }

    /**
     * @param maxSessionSeconds The longest a session lasts, in seconds.
     */
    public void setMaxSessionSeconds(Integer maxSessionSeconds) {
        this.maxSessionSeconds = maxSessionSeconds;
    }
}
