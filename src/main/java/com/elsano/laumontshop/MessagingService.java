/*
 * Copies each incoming push message's data map into Intent extras and posts the result as a
 * NotificationRecievedEvent on the default EventBus.
 */
package com.elsano.laumontshop;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each data key becomes an extra of the same name, e.g. target_url, title and body.
        Intent intent = new Intent();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());
        EventBus.getDefault().post(new NotificationRecievedEvent(intent));
    }
}
