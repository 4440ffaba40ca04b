/*
 * Stand-in for the Android Gradle Plugin (AGP 3.6 to 4.x), which no registry serves at a version
 * this project needs: the action of externalNativeBuild<Variant>, which builds with the machine's
 * CMake for the machine's own architecture instead of the NDK's.
 */
package com.android.build.gradle.internal.tasks;

import com.android.build.gradle.internal.dsl.ExternalNativeBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Configures and builds the module's CMake project into
 * {@code build/intermediates/cmake/<variant name>/obj/<abi>}, as AGP 3.6 to 4.x names that folder
 * after the variant's name ({@code paidRelease}), not its folder name; with only ndk-build set, builds
 * nothing.
 */
public class ExternalNativeBuildAction implements Action<Task> {

    private final ExternalNativeBuild externalNativeBuild;
    private final String variantName;

    /**
     * @param externalNativeBuild The externalNativeBuild block of the android extension.
     * @param variantName         The variant's name, for example {@code paidRelease}.
     */
    public ExternalNativeBuildAction(ExternalNativeBuild externalNativeBuild, String variantName) {
        this.externalNativeBuild = externalNativeBuild;
        this.variantName = variantName;
    }

    /**
     * @return The Android ABI of this machine's architecture, for example {@code x86_64}.
     */
    public static String hostAbi() {
        String arch = System.getProperty("os.arch");
        switch (arch) {
            case "amd64":
            case "x86_64":
                return "x86_64";
            case "aarch64":
                return "arm64-v8a";
            case "x86":
                return "x86";
            case "arm":
                return "armeabi-v7a";
            default:
                return arch;
        }
    }

    @Override
    public void execute(Task task) {
        File cmakeLists = externalNativeBuild.getCmake().getPath();
        // With only ndk-build set, this stub just warns and builds nothing, while AGP runs
        // ndk-build.
        if (cmakeLists == null) {
            task.getLogger().warn("ndk-build is not available: {} is not built.",
                    externalNativeBuild.getNdkBuild().getPath());
            return;
        }
        File buildDir = task.getProject().getBuildDir();
        File cmakeBuild = new File(buildDir, "intermediates/cxx/" + variantName);
        // AGP builds one folder for each configured ABI with the NDK's toolchain. This stub builds
        // only the host ABI.
        File libraries = new File(buildDir, "intermediates/cmake/" + variantName + "/obj/" + hostAbi());
        run(task, Arrays.asList("cmake", "-S", cmakeLists.getParentFile().getAbsolutePath(),
                "-B", cmakeBuild.getAbsolutePath(),
                "-DCMAKE_LIBRARY_OUTPUT_DIRECTORY=" + libraries.getAbsolutePath(),
                "-DCMAKE_SHARED_LINKER_FLAGS=-Wl,--build-id"));
        run(task, Arrays.asList("cmake", "--build", cmakeBuild.getAbsolutePath()));
    }

    private static void run(Task task, List<String> command) {
        task.getLogger().info("Running {}", String.join(" ", command));
        String output;
        int exitCode;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            output = readAll(process.getInputStream());
            exitCode = process.waitFor();
        } catch (IOException e) {
            throw new GradleException("Could not run " + command.get(0), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new GradleException("Interrupted while running " + command.get(0), e);
        }
        task.getLogger().info(output);
        if (exitCode != 0) {
            throw new GradleException(String.join(" ", command) + " failed with exit code " + exitCode + ":\n"
                    + output);
        }
    }

    private static String readAll(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = input.read(buffer); n != -1; n = input.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), Charset.defaultCharset()).trim();
    }
}
