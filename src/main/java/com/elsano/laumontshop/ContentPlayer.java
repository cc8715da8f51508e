/*
 * Loads URLs into a WebView through post, so a caller on any thread reaches the view's UI thread.
 */
package com.elsano.laumontshop;

import android.webkit.WebView;

public class ContentPlayer {
    private final WebView webView;

    public ContentPlayer(String uuid, WebView webView) {
        this.webView = webView;
    }

    public void loadUrl(String url) {
        webView.post(() -> webView.loadUrl(url));
    }
}
