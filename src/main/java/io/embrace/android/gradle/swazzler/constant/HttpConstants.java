package io.embrace.android.gradle.swazzler.constant;

import okhttp3.MediaType;

/**
 * Constants of the HTTP requests that the plugin sends.
 */
public final class HttpConstants {

    /**
     * Media type of text files, such as mapping files.
     */
    public static final MediaType MEDIA_TYPE_TEXT_PLAIN = MediaType.parse("text/plain");

    /**
     * Media type of binary files, such as native libraries.
     */
    public static final MediaType MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * No instances; the class only holds constants.
     */
    private HttpConstants() {
    }
}
