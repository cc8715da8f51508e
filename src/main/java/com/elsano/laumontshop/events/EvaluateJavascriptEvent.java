/*
 * Carries script text for a subscriber to run in the page, posted after each finished load.
 */
package com.elsano.laumontshop.events;

public class EvaluateJavascriptEvent {
    private final String jsToEvaluate;

    public EvaluateJavascriptEvent(String jsToEvaluate) {
        this.jsToEvaluate = jsToEvaluate;
    }

    public String getJsToEvaluate() {
        return jsToEvaluate;
    }
}
