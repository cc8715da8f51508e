/*
 * Bundles onActivityResult's three arguments so they travel as one event.
 */
package com.elsano.laumontshop.events;

import android.content.Intent;

public record OnActivityResultEvent(int requestCode, int resultCode, Intent data) {
}
