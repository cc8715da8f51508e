/*
 * Relays the WebView's page lifecycle to EventBus. A PageStartEvent goes out when loading starts.
 * When a page finishes, an EvaluateJavascriptEvent carrying the plugin script (if one is set) is
 * posted, followed by a PageLoadFinishEvent. PluginsLoader decides which navigations are app
 * commands. changeContent swaps the script and username before loading a URL, and onDestroy drops
 * all four references.
 */
package com.elsano.laumontshop;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elsano.laumontshop.events.EvaluateJavascriptEvent;
import com.elsano.laumontshop.events.PageLoadFinishEvent;
import com.elsano.laumontshop.events.PageStartEvent;
import com.elsano.laumontshop.plugins.PluginsLoader;

import org.greenrobot.eventbus.EventBus;

public class ReskytWebViewClient extends WebViewClient {
    private String jsPlugin;
    private MainActivity activity;
    private String username;
    private PluginsLoader pluginsLoader;

    public ReskytWebViewClient(String jsPlugin, MainActivity activity, String username, PluginsLoader pluginsLoader) {
        this.jsPlugin = jsPlugin;
        this.activity = activity;
        this.username = username;
        this.pluginsLoader = pluginsLoader;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        EventBus.getDefault().post(new PageStartEvent());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A null script means no plugin. The script is posted again after every finished page,
        // because each page load starts a fresh JavaScript context.
        if (jsPlugin != null)
            EventBus.getDefault().post(new EvaluateJavascriptEvent(jsPlugin));
        EventBus.getDefault().post(new PageLoadFinishEvent());
    }

    // las urls marcadas (#native-scan, #client-change) las atiende el PluginsLoader y no se cargan
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // With no loader, e.g. after onDestroy, every URL loads normally.
        return pluginsLoader != null && pluginsLoader.handleUrl(view, url);
    }

    public void changeContent(String jsPlugin, String username, WebView view, String url) {
        this.jsPlugin = jsPlugin;
        this.username = username;
        // The fields are set before the load, so the next onPageFinished posts the new script.
        view.loadUrl(url);
    }

    /**
     * Clearing the fields lets the activity and the loader be collected even if the WebView keeps
     * this client.
     */
    public void onDestroy() {
        jsPlugin = null;
        activity = null;
        username = null;
        pluginsLoader = null;
    }
}
