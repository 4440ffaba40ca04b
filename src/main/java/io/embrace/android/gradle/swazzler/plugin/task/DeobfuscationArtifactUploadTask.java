/*
 * Uploads a variant's mapping.txt to the store's proguard endpoint as a multipart form. onInit
 * fixes the upload URL from the store base URL. onRun calls the parent's onRun first, which is
 * where the appId, apiToken and buildId used in the form are expected to come from. It then looks
 * for the mapping file in two possible output locations, uploads at most one, and fails the task
 * only when neither location exists. An upload that the server rejects is only logged as a
 * warning.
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
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class DeobfuscationArtifactUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleUploadTask<Variant, AndroidExtension> {
    public static final String NAME = "deobfuscationArtifactUploadTask";
    private static final String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private static final Logger logger = Logger.newLogger(DeobfuscationArtifactUploadTask.class);

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws ConfigStoreException {
        // Must run before onRun, since uploadMappingFile posts to this URL.
        urlSymbolUpload = getStoreBaseUrl(context) + "/v2/store/proguard";
    }

    @Override
    public void onRun() {
        super.onRun();

        try {
            logger.info(String.format("Starting Deobfuscation artifact upload task {app-id=%s, build-id=%s}.",
                    appId, buildId));

            File mappingFilePre36 = FileUtils.getFileAtPath(getDeobfuscationFilesPathPre36());
            File mappingFilePost36 = FileUtils.getFileAtPath(getDeobfuscationFilesPathPost36());

            // When both files exist, the one with the later modification time is uploaded. On a
            // tie the Pre36 file wins.
            if ((mappingFilePost36 != null) && (mappingFilePre36 != null)) {
                // The paths can be identical. For example, with no flavor and variant release,
                // both resolve to <buildDir>/outputs/mapping/release/mapping.txt, so the "multiple
                // artifacts" message appears only for truly separate files.
                if (!mappingFilePre36.getPath().equalsIgnoreCase(mappingFilePost36.getPath())) {
                    logger.info(String.format("Found multiple mapping artifacts for variant %s", variant.getName()));
                }

                if (mappingFilePost36.lastModified() > mappingFilePre36.lastModified()) {
                    uploadMappingFile(mappingFilePost36);
                } else {
                    uploadMappingFile(mappingFilePre36);
                }
            } else if (mappingFilePost36 != null) {
                uploadMappingFile(mappingFilePost36);
            } else if (mappingFilePre36 != null) {
                uploadMappingFile(mappingFilePre36);
            } else {
                throw new FileNotFoundException(
                        String.format("Could not find deobfuscation symbol mapping artifact for variant %s.", variant.getName()));
            }
        } catch (Exception e) {
            // This covers a missing file and any I/O error while building or sending the upload,
            // all surfaced as a TaskException.
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    private void uploadMappingFile(File file) throws IOException {
        logger.info(String.format("Uploading deobfuscation symbol mapping file {%s}", file.getAbsolutePath()));

        // The file part is always named mapping.txt, whatever its path on disk. It is sent as
        // plain text along with the app ID, token and build ID fields.
        final MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(KEY_MAPPING_FILE, FILE_NAME_MAPPING_TXT,
                        RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
                .build();

        executeUpload(urlSymbolUpload,
                requestBody,
                new UploadResponse() {
                    @Override
                    public void onResponse(ResponseBody responseBody) {
                        logger.info(
                                String.format("Deobfuscation symbols mapping file was successfully " +
                                                "uploaded {variant=%s build_id=%s}",
                                        variant.getName(),
                                        buildId));
                    }

                    @Override
                    public void onError(String errorMessage, int code) {
                        logger.warn(
                                String.format("Failed to upload deobfuscation symbols " +
                                                "mapping file {variant=%s build_id=%s}. status=%d error=%s",
                                        variant.getName(),
                                        buildId,
                                        code,
                                        errorMessage));
                    }
                });
    }

    private String getDeobfuscationFilesPathPre36() {
        // Folder is flavor/buildType, or just buildType when there is no flavor. For example,
        // flavor free and build type release give
        // <buildDir>/outputs/mapping/free/release/mapping.txt.
        String mappingFileFolder = (StringUtils.isBlank(variant.getFlavorName())) ?
                variant.getBuildType().getName() :
                String.format("%s/%s", variant.getFlavorName(), variant.getBuildType().getName());

        return String.format("%s/outputs/mapping/%s/%s", getProject().getBuildDir(),
                mappingFileFolder,
                FILE_NAME_MAPPING_TXT);
    }

    private String getDeobfuscationFilesPathPost36() {
        // Folder is the full variant name. For example, freeRelease gives
        // <buildDir>/outputs/mapping/freeRelease/mapping.txt.
        return String.format("%s/outputs/mapping/%s/%s", getProject().getBuildDir(),
                variant.getName(),
                FILE_NAME_MAPPING_TXT);
    }
}
