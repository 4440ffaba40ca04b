package io.embrace.android.gradle.swazzler.plugin.transform;

/**
 * Thrown when the Swazzle transform cannot process an input.
 */
public class SwazzleTransformException extends RuntimeException {

    /**
     * @param message Description of the failure.
     * @param cause   Cause of the failure.
     */
    public SwazzleTransformException(String message, Throwable cause) {
        // Unchecked, so Transform.transform can throw it without declaring it. The cause is kept.
        super(message, cause);
    }
}
