/*
 * Holds Embrace settings for each Android build variant and reads them from JSON through Gson.
 * Settings are stored in a concurrent map keyed by variant name, so a lookup finds what was stored
 * for any variant object with the same name. VariantConfiguration is a plain serializable value of
 * four fields. The nested deserializer reads four optional keys one at a time and turns a failure
 * on any key into a SwazzlerException that names that key.
 */
package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import io.embrace.android.gradle.swazzler.SwazzlerException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

public class EmbraceVariantsConfig {

    public static final Boolean NDK_ENABLED_DEFAULT = false;

    /**
     * Keyed by variant name rather than by the variant object, so a second call for the same name
     * replaces the earlier configuration.
     */
    private final ConcurrentHashMap<String, VariantConfiguration> configurations = new ConcurrentHashMap<>();

    public void setConfiguration(ApplicationVariant variant, VariantConfiguration configuration) {
        configurations.put(variant.getName(), configuration);
    }

    /**
     * Returns null when no configuration was stored under this variant's name.
     */
    public VariantConfiguration getConfigurationByVariant(ApplicationVariant variant) {
        return configurations.get(variant.getName());
    }

    public static class VariantConfiguration implements Serializable {
        private String appId;
        private String apiToken;
        private boolean ndkEnabled;
        private String sdkConfig;

        public VariantConfiguration(String appId, String apiToken, boolean ndkEnabled, String sdkConfig) {
            this.appId = appId;
            this.apiToken = apiToken;
            this.ndkEnabled = ndkEnabled;
            this.sdkConfig = sdkConfig;
        }

        public String getAppId() {
            return appId;
        }

        public String getApiToken() {
            return apiToken;
        }

        public boolean isNdkEnabled() {
            return ndkEnabled;
        }

        public String getSdkConfig() {
            return sdkConfig;
        }
    }

    public static class VariantConfigurationDeserializer implements JsonDeserializer<VariantConfiguration> {
        private static final String JSON_APP_ID_KEY = "app_id";
        private static final String JSON_API_TOKEN_KEY = "api_token";
        private static final String JSON_NDK_ENABLED_KEY = "ndk_enabled";
        private static final String JSON_SDK_CONFIG_KEY = "sdk_config";

        @Override
        public VariantConfiguration deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Gson throws here when the element is not a JSON object, before any key is read; that
            // error is not wrapped in a SwazzlerException.
            final JsonObject jsonObject = json.getAsJsonObject();

            String appId = null;
            String apiToken = null;
            // Stays false when the key is absent, so a JSON object with none of the four keys
            // yields null strings and NDK off.
            boolean ndkEnabled = NDK_ENABLED_DEFAULT;
            String sdkConfig = null;

            try {
                if(jsonObject.has(JSON_APP_ID_KEY)) {
                    // A JSON number is returned as its text, while a null, object or array value
                    // throws and is reported below as a SwazzlerException naming "app_id".
                    appId = jsonObject.get(JSON_APP_ID_KEY).getAsString();
                }
            }
            catch(Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_APP_ID_KEY, e.getLocalizedMessage()));
            }
            try {
                if(jsonObject.has(JSON_API_TOKEN_KEY)) {
                    apiToken = jsonObject.get(JSON_API_TOKEN_KEY).getAsString();
                }
            }
            catch(Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_API_TOKEN_KEY, e.getLocalizedMessage()));
            }
            try {
                if(jsonObject.has(JSON_NDK_ENABLED_KEY)) {
                    // A string value is parsed rather than rejected, so "TRUE" gives true and
                    // "yes" gives false.
                    ndkEnabled = jsonObject.get(JSON_NDK_ENABLED_KEY).getAsBoolean();
                }
            }
            catch(Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_NDK_ENABLED_KEY, e.getLocalizedMessage()));
            }
            try {
                if(jsonObject.has(JSON_SDK_CONFIG_KEY)) {
                    // The value must be a JSON object and is stored as its compact JSON text, so
                    // {"a": 1} becomes {"a":1}; a string or array value throws and is wrapped
                    // below.
                    sdkConfig = jsonObject.getAsJsonObject(JSON_SDK_CONFIG_KEY).toString();
                }
            }
            catch(Exception e) {
                throw new SwazzlerException(String.format("An error occurred when reading %s: %s", JSON_SDK_CONFIG_KEY, e.getLocalizedMessage()));
            }

            // Any key that was absent is passed on as null.
            return new VariantConfiguration(appId, apiToken, ndkEnabled, sdkConfig);
        }
    }
}
