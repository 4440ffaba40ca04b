package io.embrace.android.gradle.swazzler.plugin.task;

/**
 * Thrown when a task of the plugin cannot be registered or fails.
 */
public class TaskException extends RuntimeException {

    /**
     * @param message Description of the failure.
     */
    public TaskException(String message) {
        super(message);
    }

    /**
     * @param message Description of the failure.
     * @param cause   Cause of the failure.
     */
    public TaskException(String message, Throwable cause) {
        // Unchecked, so onInit wrappers and task actions can throw it without declaring it.
        super(message, cause);
    }
}
