package io.embrace.android.gradle.swazzler.plugin.extension;

/**
 * Thrown when a Gradle extension of the plugin cannot be created.
 */
public class ExtensionException extends Exception {

    /**
     * @param message Description of the failure.
     * @param cause   Cause of the failure.
     */
    public ExtensionException(String message, Throwable cause) {
        // Checked, so creating an extension must handle or declare the failure, with its cause
        // kept.
        super(message, cause);
    }
}
