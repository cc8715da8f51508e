/*
 * Forwards status bar changes from page script to MainActivity. WebView runs @JavascriptInterface
 * methods on a background thread, so any view change has to be moved to the main thread on the
 * activity side.
 */
package com.elsano.laumontshop;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

// expuesto a la página como ReskytHandler
public class JavaScriptInterfaceBridge {
    private final MainActivity activity;

    public JavaScriptInterfaceBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        activity.setStatusBarColor(color);
    }

    @JavascriptInterface
    public void setStatusBarGrey() {
        activity.setStatusBarGrey();
    }
}
