/*
 * Starts the activity through the base class's helpers and checks three outcomes: server config
 * reaches the username, user agent and first shop URL; the splash waits out a delay after the page
 * finishes; and a destroyed activity ignores bus events.
 */
package com.elsano.laumontshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startAppliesServerConfigAndOpensDefaultShop() {
        start(null);
        assertEquals("laumontshop", activity.configFromRsk.username);
        assertTrue(activity.mainWebView.getSettings().getUserAgentString().endsWith(" rktwebview=android-1.39.16  laumontshop-app"));
        assertFalse(Constants.TOKEN.isEmpty());
        assertEquals("https://app.storefront.example/demostore?customapp=1&uuid=device-1&token=" + Constants.TOKEN, loadedUrl());
    }

    @Test
    public void splashHidesAfterPageFinishedAndConfigDelay() {
        start(null);
        assertEquals(View.VISIBLE, activity.splashScreen.getVisibility());
        pageFinished();
        // The splash still shows 499 ms after the page finished and is gone at 500 ms, so this
        // pins the delay and when its timer starts.
        idle(499);
        assertEquals(View.VISIBLE, activity.splashScreen.getVisibility());
        idle(1);
        assertEquals(View.INVISIBLE, activity.splashScreen.getVisibility());
        assertEquals(View.VISIBLE, activity.mainWebView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void destroyedActivityGetsNoMoreEvents() {
        start(null);
        controller.destroy();
        EventBus.getDefault().post(new NoInternetEvent());
        // online stays true only if the destroyed activity no longer receives the posted
        // NoInternetEvent.
        assertTrue(activity.online);
    }
}
