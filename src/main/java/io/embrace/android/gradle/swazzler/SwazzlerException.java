package io.embrace.android.gradle.swazzler;

/**
 * Thrown when the swazzler cannot go on with an operation.
 */
public class SwazzlerException extends RuntimeException {

    /**
     * @param message Description of the failure.
     */
    public SwazzlerException(String message) {
        // Unchecked: the throws clauses that name it force no catch, so it propagates unless
        // handled.
        super(message);
    }

    /**
     * @param message Description of the failure.
     * @param cause   Cause of the failure.
     */
    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
