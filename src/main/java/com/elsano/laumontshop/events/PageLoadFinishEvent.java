/*
 * Marker posted after a page finishes, following any plugin script event.
 */
package com.elsano.laumontshop.events;

public class PageLoadFinishEvent {
}
