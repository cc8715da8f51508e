/*
 * Client switch request: the marker type, the full link and its WebView.
 */
package com.elsano.laumontshop.events;

import android.webkit.WebView;

public record ClientChangeEvent(String type, String content, WebView view) {
}
