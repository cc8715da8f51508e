package com.elsano.laumontshop;

import android.content.Intent;

// lleva los datos del mensaje push como extras del Intent
public class NotificationRecievedEvent {
    private final Intent i;

    public NotificationRecievedEvent(Intent i) {
        this.i = i;
    }

    public Intent getI() {
        return i;
    }
}
