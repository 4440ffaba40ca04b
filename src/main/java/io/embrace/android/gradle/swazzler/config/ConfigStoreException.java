package io.embrace.android.gradle.swazzler.config;

/**
 * Thrown when a configuration source cannot be loaded or a configuration path cannot be read.
 */
public class ConfigStoreException extends Exception {

    /**
     * @param message Description of the failure.
     */
    public ConfigStoreException(String message) {
        // Checked, unlike the manifest and swazzler exceptions, so callers of load and get must
        // handle or declare it.
        super(message);
    }

    /**
     * @param message Description of the failure.
     * @param cause   Cause of the failure.
     */
    public ConfigStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
