package io.embrace.android.gradle.swazzler.plugin;

import org.apache.commons.lang3.StringUtils;

/**
 * The messages that the plugin shows when the app's Embrace settings are missing or refused.
 */
public final class PluginErrorMessages {

    /**
     * No instances; the class only builds messages.
     */
    private PluginErrorMessages() {
    }

    /**
     * @return The message for a missing app id.
     */
    public static String getNotSetAppIdError() {
        return "The Embrace app id is not set. Set app_id in the embrace-config.json file or appId in the " +
                "embrace extension of your build.gradle.";
    }

    /**
     * @return The message for a missing API token.
     */
    public static String getNotSetApiTokenError() {
        return "The Embrace API token is not set. Set api_token in the embrace-config.json file or apiToken in the " +
                "embrace extension of your build.gradle.";
    }

    /**
     * @param appId    The app id that was sent.
     * @param apiToken The API token that was refused; only its first 8 characters are shown.
     * @return The message for an API token that the Embrace services refused.
     */
    public static String getInvalidApiTokenError(String appId, String apiToken) {
        // Keeps at most the first 8 characters and appends 24 asterisks, so the masked tail has a
        // fixed length. apiToken must not be null: StringUtils.left returns null and concat would
        // then throw.
        return String.format("The Embrace API token %s is not valid for the app id %s. Check the api_token " +
                        "and app_id in your Embrace configuration.",
                StringUtils.left(apiToken, 8).concat("************************"), appId);
    }
}
