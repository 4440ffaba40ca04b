package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Reports the plugin's own failures and warnings to Sentry, at the DSN of the config's
 * {@code sentry.dsn}; where it is blank nothing is sent. Sending is synchronous, so that an event
 * reaches the server before a failing build stops, and a failure to send is logged, never thrown.
 */
public final class Sentry {

    /**
     * Sent synchronously, without taking over the host's uncaught exception handler, and with the
     * plugin's own stack frames marked as in-app.
     */
    private static final String DSN_OPTIONS = "async=false&uncaught.handler.enabled=false"
            + "&stacktrace.app.packages=io.embrace.android.gradle.swazzler";

    private static final Logger logger = Logger.newLogger(Sentry.class);

    /**
     * Tags kept for every later event.
     */
    private static final Map<String, String> globalTags = new ConcurrentHashMap<>();

    private final SentryClient client;

    private Sentry(SentryClient client) {
        // A null client means this instance sends nothing.
        this.client = client;
    }

    /**
     * @param context Context whose config gives the DSN.
     * @return A new instance, which sends nothing where the DSN is blank.
     */
    public static Sentry newInstance(Context context) {
        Validate.notNull(context, "Context is null.");
        SentryClient client = null;
        try {
            final String dsn = (String) context.getConfigStore().get("sentry", "dsn");
            if (StringUtils.isNotBlank(dsn)) {
                // A DSN that already has a query gets the options after "&", and any other DSN
                // gets them after "?".
                client = SentryClientFactory.sentryClient(dsn + (dsn.contains("?") ? "&" : "?") + DSN_OPTIONS);
            }
        } catch (ConfigStoreException | RuntimeException e) {
            // When the config cannot be read or the client cannot be built, the instance is left
            // disabled rather than failing the build.
            logger.warn("Failed to set up the Sentry client.", e);
        }
        return new Sentry(client);
    }

    /**
     * Adds a tag that every later event carries.
     *
     * @param key   Name of the tag.
     * @param value Value of the tag.
     */
    public static void addGlobalTag(String key, String value) {
        Validate.notNull(key, "Tag key is null.");
        // A null value is ignored, so any earlier value for the key is kept.
        if (value != null) {
            globalTags.put(key, value);
        }
    }

    /**
     * Sends an error event for a throwable.
     *
     * @param throwable The failure to report.
     */
    public void sendException(Throwable throwable) {
        Validate.notNull(throwable, "Throwable is null.");
        send(newEventBuilder()
                .withMessage(throwable.getMessage())
                .withLevel(Event.Level.ERROR)
                .withSentryInterface(new ExceptionInterface(throwable)));
    }

    /**
     * Sends an event that carries the app id, the version and the variant as tags.
     *
     * @param level       Level of the event.
     * @param message     Message of the event.
     * @param appId       App id of the build.
     * @param version     Version of the swazzler.
     * @param variantName Name of the variant being built.
     */
    public void sendEvent(Event.Level level, String message, String appId, String version, String variantName) {
        final EventBuilder eventBuilder = newEventBuilder().withMessage(message).withLevel(level);
        if (appId != null) {
            eventBuilder.withTag("app-id", appId);
        }
        if (version != null) {
            eventBuilder.withTag("version", version);
        }
        if (variantName != null) {
            eventBuilder.withTag("variant", variantName);
        }
        send(eventBuilder);
    }

    private static EventBuilder newEventBuilder() {
        final EventBuilder eventBuilder = new EventBuilder();
        // Global tags are added first, so a per-event tag with the same name set later in
        // sendEvent replaces the global one.
        globalTags.forEach(eventBuilder::withTag);
        return eventBuilder;
    }

    private void send(EventBuilder eventBuilder) {
        if (client == null) {
            return;
        }
        try {
            client.sendEvent(eventBuilder);
        } catch (RuntimeException e) {
            // A failed send is only logged, so reporting never breaks the build.
            logger.warn("Failed to send an event to Sentry.", e);
        }
    }
}
