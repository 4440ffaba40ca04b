package io.embrace.android.gradle.swazzler;

import com.android.build.gradle.api.BaseVariant;

import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.Validate;

/**
 * Build-related information of one variant: the id that ties the uploaded artifacts of a build to
 * the resources injected into it.
 */
public final class BuildInfo {

    private final BaseVariant variant;
    /**
     * Fixed at construction, so every reader of one BuildInfo sees the same id.
     */
    private final String buildId;

    /**
     * @param variant Variant being built; a new random build id is made for it.
     */
    public BuildInfo(BaseVariant variant) {
        Validate.notNull(variant, "Variant is null.");
        this.variant = variant;
        // The 36 UUID characters lose their 4 dashes, leaving 32 hex digits. Locale.US keeps the
        // upper-casing of a-f independent of the JVM's default locale.
        this.buildId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
    }

    /**
     * @return The variant being built.
     */
    public BaseVariant getVariant() {
        return variant;
    }

    /**
     * @return The build id: 32 upper-case hex digits.
     */
    public String getBuildId() {
        return buildId;
    }

    @Override
    public String toString() {
        return String.format("{variant=%s, build-id=%s}", variant.getName(), buildId);
    }
}
