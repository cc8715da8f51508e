package com.elsano.laumontshop;

// configuración de la app, descargada en json de /api/config/{username}
public class RskConfig {
    public String customUserAgentAndroid;
    public boolean withJSPlugin;
    public String rskPluginJsUrl;
    public String username;
    public boolean geolocationEnabled;
    public String eventNameToHideSplash = "";
    /**
     * Boxed, so a value missing from the json stays null rather than 0.
     */
    public Integer splashHideMillisDelayAfterEvent;
}
