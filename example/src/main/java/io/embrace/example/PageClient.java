package io.embrace.example;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Remembers the last page that a web view started to load.
 */
public class PageClient extends WebViewClient {

    private String lastUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Overwritten on each start, so a redirect or a newer load replaces the earlier URL. The
        // value is null until the first page starts.
        lastUrl = url;
    }

    /**
     * @return The URL of the last page started, or null.
     */
    public String getLastUrl() {
        return lastUrl;
    }
}
