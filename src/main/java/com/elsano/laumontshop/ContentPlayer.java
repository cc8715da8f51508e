package com.elsano.laumontshop;

import android.webkit.WebView;

public class ContentPlayer {
    private final WebView webView;

    public ContentPlayer(String uuid, WebView webView) {
        this.webView = webView;
    }

    public void contentPlayerRun1(String url) { load(url); }

    public void contentPlayerRun2(String url) { load(url); }

    public void contentPlayerRun3(String url) { load(url); }

    public void contentPlayerRun4(String url) { load(url); }

    public void contentPlayerRun5(String url) { load(url); }

    public void contentPlayerRun6(String url) { load(url); }

    private void load(String url) {
        webView.post(() -> webView.loadUrl(url));
    }
}
