package io.embrace.android.gradle.swazzler.compile.manifest;

/**
 * Thrown when the swazzle manifest or one of its directives cannot be built.
 */
public class SwazzleManifestException extends RuntimeException {

    /**
     * @param message Description of the failure.
     */
    public SwazzleManifestException(String message) {
        // Unchecked: the throws clauses that name it are documentation and force no catch.
        super(message);
    }

    /**
     * @param message Description of the failure.
     * @param cause   Cause of the failure.
     */
    public SwazzleManifestException(String message, Throwable cause) {
        super(message, cause);
    }
}
