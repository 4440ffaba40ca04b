package io.embrace.android.gradle.swazzler;

import org.gradle.api.logging.Logging;

/**
 * The plugin's logger, backed by Gradle's logging, so that {@code --info} and {@code --debug} show
 * the plugin's lines like any other.
 */
public final class Logger {

    /**
     * Gradle prints a line only if the build's log level allows it: info needs --info, and debug
     * needs --debug.
     */
    private final org.gradle.api.logging.Logger logger;

    /**
     * Private; instances come only from newLogger.
     */
    private Logger(Class<?> clazz) {
        logger = Logging.getLogger(clazz);
    }

    /**
     * @param clazz Class whose name the log lines carry.
     * @return A new logger for the class.
     */
    public static Logger newLogger(Class<?> clazz) {
        // Each call builds a new wrapper, so hold it in a static field rather than calling this
        // for every line.
        return new Logger(clazz);
    }

    /**
     * Logs a message at debug level.
     *
     * @param message Message to log.
     */
    public void debug(String message) {
        logger.debug(message);
    }

    /**
     * Logs a message and a throwable at debug level.
     *
     * @param message   Message to log.
     * @param throwable Throwable to log.
     */
    public void debug(String message, Throwable throwable) {
        logger.debug(message, throwable);
    }

    /**
     * Logs a message at info level.
     *
     * @param message Message to log.
     */
    public void info(String message) {
        logger.info(message);
    }

    /**
     * Logs a message and a throwable at info level.
     *
     * @param message   Message to log.
     * @param throwable Throwable to log.
     */
    public void info(String message, Throwable throwable) {
        logger.info(message, throwable);
    }

    /**
     * Logs a message at warn level.
     *
     * @param message Message to log.
     */
    public void warn(String message) {
        // Shown at Gradle's default log level; --quiet hides warnings.
        logger.warn(message);
    }

    /**
     * Logs a message and a throwable at warn level.
     *
     * @param message   Message to log.
     * @param throwable Throwable to log.
     */
    public void warn(String message, Throwable throwable) {
        logger.warn(message, throwable);
    }

    /**
     * Logs a message at error level.
     *
     * @param message Message to log.
     */
    public void error(String message) {
        // Shown at every log level, --quiet included.
        logger.error(message);
    }

    /**
     * Logs a message and a throwable at error level.
     *
     * @param message   Message to log.
     * @param throwable Throwable to log.
     */
    public void error(String message, Throwable throwable) {
        logger.error(message, throwable);
    }
}
