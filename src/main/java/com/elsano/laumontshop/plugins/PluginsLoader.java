package com.elsano.laumontshop.plugins;

import android.content.Context;
import android.webkit.WebView;

import com.elsano.laumontshop.events.CameraScanEvent;
import com.elsano.laumontshop.events.ClientChangeEvent;

import org.greenrobot.eventbus.EventBus;

// convierte las urls marcadas de la página en eventos para MainActivity
public class PluginsLoader {
    private static PluginsLoader instance;

    /**
     * One shared loader for the process. synchronized so two threads never create two.
     */
    public static synchronized PluginsLoader getInstance(Context context) {
        if (instance == null)
            instance = new PluginsLoader();
        return instance;
    }

    /**
     * Clears the shared instance only if it is still this one, so an old loader cannot drop a
     * newer one.
     */
    public synchronized void destroy() {
        if (instance == this)
            instance = null;
    }

    // true: la url era una orden para la app y no se carga
    public boolean handleUrl(WebView view, String url) {
        Object event;
        // "#native-scan-url" must be tested before "#native-scan", since any URL holding the first
        // also holds the second.
        if (url.contains("#native-scan-url"))
            event = new CameraScanEvent("native-scan-url", url);
        else if (url.contains("#native-scan"))
            event = new CameraScanEvent("native-scan", url);
        else if (url.contains("#client-change"))
            event = new ClientChangeEvent("client-change", url, view);
        else
            return false;
        EventBus.getDefault().post(event);
        return true;
    }
}
