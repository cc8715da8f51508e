/*
 * Marker event posted on the main thread when the default network returns.
 */
package com.elsano.laumontshop;

public class InternetBackEvent {
}
