package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

import org.apache.commons.lang3.Validate;

/**
 * Helpers for the app's variants.
 */
public final class VariantUtils {

    private VariantUtils() {
    }

    /**
     * @param embraceExtension The app's {@code embrace {}} extension.
     * @param variant          Variant being built.
     * @return The {@code embrace { appId }} value, or null where unset.
     */
    public static String getAppIdForVariant(EmbraceExtension embraceExtension, ApplicationVariant variant) {
        Validate.notNull(embraceExtension, "Embrace extension is null.");
        return embraceExtension.getAppId().getOrNull();
    }
}
