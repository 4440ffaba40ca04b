/*
 * Uploads a React Native app's JavaScript bundle and its source map for one application variant,
 * tagged with the app id, API token and build id, to the store's source map endpoint. The onInit
 * method sets the upload URL and makes the task run after the variant's configuration task and
 * React Native's bundle copy task. Then onRun finds both files under the project's build directory
 * and sends them in one multipart request. It skips the upload when either file is absent.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

/**
 * Uploads the JavaScript bundle of a React Native app and its source map, as React Native's Gradle
 * script wrote them for the variant, so that JavaScript crashes can be symbolicated.
 */
public class EmbraceRNSourcemapGeneratorTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleUploadTask<Variant, AndroidExtension> {

    public static final String NAME = "embraceRNSourcemapGeneratorFor";

    /**
     * Both paths take the build directory first and the variant's directory name second; for
     * example, build directory /p/app/build and directory name release give
     * /p/app/build/generated/assets/react/release/index.android.bundle.
     */
    private static final String BUNDLE_PATH = "%s/generated/assets/react/%s/index.android.bundle";
    private static final String SOURCEMAP_PATH = "%s/generated/sourcemaps/react/%s/index.android.bundle.map";
    /**
     * Filled with the capitalized variant name, so variant release gives copyReleaseBundledJs.
     */
    private static final String COPY_BUNDLE_TASK = "copy%sBundledJs";
    private static final String KEY_BUNDLE = "bundle";
    private static final String KEY_SOURCEMAP = "sourcemap";

    private static final Logger logger = Logger.newLogger(EmbraceRNSourcemapGeneratorTask.class);

    /**
     * The upload needs the variant's configuration, and the files that {@code copy<V>BundledJs} was
     * created after.
     */
    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws ConfigStoreException {
        // Reading the base URL can throw ConfigStoreException, which onInit passes on to its
        // caller.
        urlSymbolUpload = getStoreBaseUrl(context) + "/v2/store/sourcemap";
        final String variantName = StringUtils.capitalize(variant.getName());
        // Both task names end in the same capitalized variant name, such as Release, so the
        // dependencies match this task's variant.
        dependsOn(BuildSwazzlerConfigurationTask.NAME + variantName, String.format(COPY_BUNDLE_TASK, variantName));
    }

    /**
     * Uploads the bundle and its source map in one request; where either is missing (a debug variant
     * bundles nothing), uploads nothing.
     */
    @Override
    public void onRun() {
        // Called before the request is built from the inherited appId, apiToken and buildId
        // fields.
        super.onRun();

        final File bundle = FileUtils.getFileAtPath(
                String.format(BUNDLE_PATH, getProject().getBuildDir(), variant.getDirName()));
        final File sourcemap = FileUtils.getFileAtPath(
                String.format(SOURCEMAP_PATH, getProject().getBuildDir(), variant.getDirName()));
        // A null from either lookup counts as a missing file; returning here ends the task without
        // failing the build.
        if (bundle == null || sourcemap == null) {
            logger.info(String.format("React Native bundle or source map not found for variant %s. Skipping upload.",
                    variant.getName()));
            return;
        }

        logger.info(String.format("Uploading React Native bundle {%s} and source map {%s}",
                bundle.getAbsolutePath(), sourcemap.getAbsolutePath()));
        // Both files go as text/plain parts under the keys bundle and sourcemap, each with its own
        // file name.
        final MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(KEY_BUNDLE, bundle.getName(), RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, bundle))
                .addFormDataPart(KEY_SOURCEMAP, sourcemap.getName(),
                        RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, sourcemap))
                .build();
        try {
            executeUpload(urlSymbolUpload,
                    requestBody,
                    new UploadResponse() {
                        @Override
                        public void onResponse(ResponseBody responseBody) {
                            logger.info(String.format("React Native bundle and source map were successfully " +
                                    "uploaded {variant=%s build_id=%s}", variant.getName(), buildId));
                        }

                        @Override
                        public void onError(String errorMessage, int code) {
                            // A refused upload is only logged as a warning and does not fail the
                            // build.
                            logger.warn(String.format("Failed to upload React Native bundle and source map " +
                                            "{variant=%s build_id=%s}. status=%d error=%s",
                                    variant.getName(), buildId, code, errorMessage));
                        }
                    });
        } catch (IOException e) {
            // Only an IOException from the upload stops the task, wrapped with the cause kept.
            throw new TaskException("Failed uploading React Native bundle and source map.", e);
        }
    }
}
