/*
 * Marker posted when the WebView starts loading a page.
 */
package com.elsano.laumontshop.events;

public class PageStartEvent {
}
