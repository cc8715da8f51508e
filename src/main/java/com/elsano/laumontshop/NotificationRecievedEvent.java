package com.elsano.laumontshop;

import android.content.Intent;

// lleva los datos del mensaje push como extras del Intent
public class NotificationRecievedEvent {
    /**
     * Holds the push data fields as String extras, one per key.
     */
    private final Intent intent;

    public NotificationRecievedEvent(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
