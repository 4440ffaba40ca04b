package io.embrace.android.gradle.swazzler.plugin.dependency;

/**
 * Thrown when the dependency injection cannot be set up.
 */
public class DependencyException extends Exception {

  /**
   * @param message Description of the failure.
   * @param cause   Cause of the failure.
   */
  public DependencyException(String message, Throwable cause) {
    // Checked, so the caller must handle or declare a failed setup.
    super(message, cause);
  }
}
