/*
 * Stand-in for the Embrace Android SDK, which cannot be had here: only the hooks that the
 * swazzler's default directives name. Installed as io.embrace:embrace-sdk by the Maven build.
 */
package io.embrace.android.sdk.hooks;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Hooks of web view clients.
 */
public final class WebViewHooks {

    /**
     * Each recorded call: the client, the web view, the URL and the favicon.
     */
    public static final List<Object[]> CALLS = new ArrayList<>();

    private WebViewHooks() {
    }

    /**
     * Called at the start of a swazzled {@code WebViewClient.onPageStarted}.
     *
     * @param client  The client.
     * @param view    The web view.
     * @param url     The URL of the page.
     * @param favicon The page's favicon.
     */
    public static void onPageStarted(WebViewClient client, WebView view, String url, Bitmap favicon) {
        CALLS.add(new Object[]{client, view, url, favicon});
    }
}
