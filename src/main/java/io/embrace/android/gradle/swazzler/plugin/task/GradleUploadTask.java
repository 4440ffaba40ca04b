package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Tasks extending this class must perform upload operation.<br/>
 * It provides common logic for upload process e.g. preparation / validation of required upload parameters, handle
 * response etc.
 */
public abstract class GradleUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    /**
     * Form field names used by subclasses when building the multipart upload body.
     */
    static final String KEY_APP_ID = "app";
    static final String KEY_API_TOKEN = "token";
    static final String KEY_BUILD_ID = "id";
    static final String KEY_MAPPING_FILE = "file";

    /**
     * Every upload request carries the app id in this header, so appId must be set before
     * executeUpload runs.
     */
    static final String HEADER_APP_ID = "X-EM-AID";

    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);

    /**
     * These fields are filled only by onRun, so upload code in subclasses must run after
     * super.onRun() succeeds.
     */
    String appId;
    String apiToken;
    String buildId;
    String urlSymbolUpload;

    /**
     * Loads and validates the app id, api token and build id required for the upload.
     *
     * @throws TaskException when any of the required values is missing
     */
    @Override
    public void onRun() {
        // Get app id and api token from embraceVariants
        try {
            // Any failure while looking up the variant configuration is reported as one
            // TaskException, so the cause is kept as the chained exception.
            appId = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant).getAppId();
            apiToken = context.getEmbraceVariantsConfig().getConfigurationByVariant(variant).getApiToken();
        } catch (Exception e) {
            throw new TaskException("App id or api token is null or blank.", e);
        }

        buildId = context.getBuildInfo(variant).getBuildId();

        // Checks run in order, so only the first missing value is reported: a blank app id hides a
        // blank token.
        String errorMsg = null;
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(apiToken)) {
            errorMsg = PluginErrorMessages.getNotSetApiTokenError();
        } else if (StringUtils.isBlank(buildId)) {
            // A blank build id fails at once without the error log that a missing app id or token
            // gets.
            throw new TaskException("Build ID is null or blank.");
        }

        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    /**
     * Executes upload operation to {@code url} with given {@code requestBody}, and handles response
     *
     * @param url
     *         the url of the remote service, to which the upload will be executed
     * @param requestBody
     *         the request body which will be passed to {@code url}
     * @param callback
     *         {@linkplain UploadResponse} interface instance which provides the response
     * @throws IOException
     *         when an error occurs for http client {@linkplain okhttp3.Call#execute()} method
     * @throws TaskException
     *         when {@code appId} or API token is not matching
     */
    void executeUpload(final String url, final RequestBody requestBody, final UploadResponse callback)
            throws IOException, TaskException {

        // The app id is sent as a header, separate from the token, so the service can match the
        // two.
        final Request request = new Request.Builder()
                .url(url)
                .addHeader(HEADER_APP_ID, appId)
                .post(requestBody)
                .build();

        // The response is closed when the block exits, so callbacks must read the body before
        // returning.
        try (final Response response = context.getOkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                callback.onResponse(response.body());
            } else {
                final int statusCode = response.code();
                // A 403 fails the task, while every other non-success status only reaches
                // callback.onError and the build goes on.
                if (statusCode == 403) {
                    String authMsg = PluginErrorMessages.getInvalidApiTokenError(appId, apiToken);
                    logger.error(authMsg);
                    throw new TaskException(authMsg);
                }

                String errorMsg = String.format("Skipping upload since upload service returned status code: %d",
                        statusCode);

                // The body is appended only for 4xx and 5xx codes; for example a 500 with body
                // "bad" gives "...status code: 500 error: bad".
                if (statusCode >= 400) {
                    ResponseBody errorBody = response.body();
                    if (errorBody != null) {
                        String errStr = errorBody.string();
                        if (errStr != null) {
                            errorMsg = String.format("%s error: %s", errorMsg, errStr);
                        }
                    }
                }

                callback.onError(errorMsg, statusCode);
            }
        }
    }

    String getStoreBaseUrl(final Context context) throws ConfigStoreException {
        // Throws if the stored host is absent or not a String; the scheme check below assumes a
        // non-null value.
        String storeBaseUrl = (String) context.getConfigStore().get("embrace", "services", "symbol-store", "host");
        if (!storeBaseUrl.startsWith("http://") && !storeBaseUrl.startsWith("https://")) {
            storeBaseUrl = "https://" + storeBaseUrl;
        }

        return storeBaseUrl;
    }

    /**
     * Exactly one of the two methods is called per executeUpload, unless a 403 throws first.
     */
    interface UploadResponse {
        void onResponse(final ResponseBody responseBody) throws IOException;
        void onError(final String error, final int statusCode);
    }
}
