/*
 * Finds the native shared libraries of one variant and uploads each one to the store's NDK
 * endpoint as a multipart form. The ndkType, set through setNdkType before the task runs, chooses
 * where to look. UNITY scans the exported Unity symbols folder in the root project. NATIVE scans
 * both the CMake and the ndkBuild object folders in the build folder. UNDEFINED scans nothing.
 * onInit sets the upload URL and makes the task depend on the variant's configuration task. onRun
 * then collects the libraries of every ABI subfolder and hands them one at a time to
 * uploadLibrary. uploadLibrary reads each library's build id and posts it with the ABI folder name
 * as its arch.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fornwall.jelf.ElfFile;
import net.miletia.jelf.ElfUtil;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.gradle.api.Project;

/**
 * Uploads the app's native libraries, each with its GNU build id, so that native crashes can be
 * symbolicated.
 */
public class NdkUploadTask<Variant extends ApplicationVariant, AndroidExtension extends AppExtension>
        extends GradleUploadTask<Variant, AndroidExtension> {

    public static final String NAME = "ndkUploadTask";

    /**
     * The symbols folder of an exported Unity project, in the root project.
     */
    private static final String UNITY_SYMBOLS_DIR = "unityLibrary/symbols";
    /**
     * The %s is filled with the variant's name, and the path is resolved under the project's build
     * folder.
     */
    private static final String CMAKE_OBJ_DIR = "intermediates/cmake/%s/obj";
    private static final String NDK_BUILD_OBJ_DIR = "intermediates/ndkBuild/%s/obj/local";
    private static final String SHARED_LIBRARY_EXTENSION = ".so";
    /**
     * ELF section holding the GNU build id; its descriptor is sent as the symbol-id field.
     */
    private static final String SECTION_BUILD_ID = ".note.gnu.build-id";
    private static final String KEY_ARCH = "arch";
    private static final String KEY_SYMBOL_ID = "symbol-id";

    private static final Logger logger = Logger.newLogger(NdkUploadTask.class);

    /**
     * Where the native libraries come from.
     */
    public enum NdkType {
        UNDEFINED,
        UNITY,
        NATIVE
    }

    /**
     * Stays UNDEFINED unless setNdkType is called, in which case getAbiDirectories returns no
     * folders and onRun throws.
     */
    private NdkType ndkType = NdkType.UNDEFINED;

    /**
     * @param project Any project of the build.
     * @return True where the root project holds the symbols folder of an exported Unity project.
     */
    public static boolean isUnitySymbolsFilePresent(Project project) {
        // Uses isDirectory, so a plain file at that path gives false.
        return new File(project.getRootProject().getProjectDir(), UNITY_SYMBOLS_DIR).isDirectory();
    }

    /**
     * @param ndkType Where the native libraries come from.
     */
    public void setNdkType(NdkType ndkType) {
        this.ndkType = ndkType;
    }

    /**
     * The upload needs the variant's configuration.
     */
    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) throws ConfigStoreException {
        // getStoreBaseUrl may throw ConfigStoreException, which createTaskForVariant wraps in a
        // TaskException.
        urlSymbolUpload = getStoreBaseUrl(context) + "/v2/store/ndk";
        // Builds the name the same way createTaskForVariant does: for variant release, the
        // dependency is BuildSwazzlerConfigurationTask.NAME followed by Release.
        dependsOn(BuildSwazzlerConfigurationTask.NAME + StringUtils.capitalize(variant.getName()));
    }

    /**
     * Uploads every shared library of every ABI folder.
     *
     * @throws TaskException when there is no library at all, or one cannot be read.
     */
    @Override
    public void onRun() {
        super.onRun();

        final List<File> libraries = new ArrayList<>();
        for (File abiDir : getAbiDirectories()) {
            // listFiles gives null for a missing or unreadable folder, and that folder is skipped.
            final File[] abiLibraries = abiDir.listFiles((dir, name) -> name.endsWith(SHARED_LIBRARY_EXTENSION));
            if (abiLibraries != null) {
                // Sorting fixes the upload order inside an ABI folder; the ABI folders themselves
                // are already sorted.
                Arrays.sort(abiLibraries);
                libraries.addAll(Arrays.asList(abiLibraries));
            }
        }
        // Reached when every folder is missing or holds no .so file, and also when ndkType is
        // UNDEFINED.
        if (libraries.isEmpty()) {
            throw new TaskException(String.format("Could not find native libraries for variant %s.", variant.getName()));
        }

        logger.info(String.format("Starting NDK symbols upload task {app-id=%s, build-id=%s, type=%s}.",
                appId, buildId, ndkType));
        // The first failing library stops the loop, and libraries uploaded before it stay
        // uploaded.
        for (File library : libraries) {
            try {
                uploadLibrary(library);
            } catch (IOException e) {
                throw new TaskException("Failed uploading native library " + library, e);
            }
        }
    }

    private List<File> getAbiDirectories() {
        final List<File> parents = new ArrayList<>();
        if (ndkType == NdkType.UNITY) {
            parents.add(new File(getProject().getRootProject().getProjectDir(), UNITY_SYMBOLS_DIR));
        } else if (ndkType == NdkType.NATIVE) {
            // The Android Gradle Plugin names these folders after the variant's name, freeRelease.
            parents.add(new File(getProject().getBuildDir(), String.format(CMAKE_OBJ_DIR, variant.getName())));
            // Both build systems' folders are added; one that does not exist makes listFiles
            // return null below and adds nothing.
            parents.add(new File(getProject().getBuildDir(), String.format(NDK_BUILD_OBJ_DIR, variant.getName())));
        }
        final List<File> abiDirs = new ArrayList<>();
        for (File parent : parents) {
            // Only subfolders are kept, and each one's name later becomes the arch of its
            // libraries.
            final File[] children = parent.listFiles(File::isDirectory);
            if (children != null) {
                Arrays.sort(children);
                abiDirs.addAll(Arrays.asList(children));
            }
        }
        return abiDirs;
    }

    private void uploadLibrary(File library) throws IOException {
        // For example, obj/arm64-v8a/libfoo.so gives the arch arm64-v8a.
        final String arch = library.getParentFile().getName();
        // A library that cannot be read raises an IOException, which onRun wraps in a
        // TaskException.
        final String symbolId = ElfUtil.getElfNoteSectionDescriptor(
                ElfFile.from(library).firstSectionByName(SECTION_BUILD_ID));
        logger.info(String.format("Uploading native library {%s, arch=%s, symbol-id=%s}",
                library.getAbsolutePath(), arch, symbolId));

        final MultipartBody.Builder requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(KEY_ARCH, arch);
        // The symbol-id part is left out when no id is found, while app id, token, build id and
        // arch are always sent.
        if (symbolId != null) {
            requestBody.addFormDataPart(KEY_SYMBOL_ID, symbolId);
        }
        // The library's bytes go under KEY_MAPPING_FILE, with the library's own file name as the
        // part's file name.
        requestBody.addFormDataPart(KEY_MAPPING_FILE, library.getName(),
                RequestBody.create(HttpConstants.MEDIA_TYPE_OCTET_STREAM, library));

        executeUpload(urlSymbolUpload,
                requestBody.build(),
                new UploadResponse() {
                    @Override
                    public void onResponse(ResponseBody responseBody) {
                        logger.info(String.format("Native library %s was successfully uploaded {variant=%s arch=%s " +
                                "build_id=%s}", library.getName(), variant.getName(), arch, buildId));
                    }

                    @Override
                    public void onError(String errorMessage, int code) {
                        // An error response is only logged, so the loop in onRun goes on to the
                        // next library.
                        logger.warn(String.format("Failed to upload native library %s {variant=%s arch=%s " +
                                        "build_id=%s}. status=%d error=%s",
                                library.getName(), variant.getName(), arch, buildId, code, errorMessage));
                    }
                });
    }
}
