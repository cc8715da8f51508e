/*
 * Scan request: the marker type and the full link that triggered it.
 */
package com.elsano.laumontshop.events;

public record CameraScanEvent(String type, String content) {
}
