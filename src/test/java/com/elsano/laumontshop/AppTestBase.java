/*
 * Shared Robolectric setup for the app's tests. Each test begins with an empty push token and a
 * fixed Android id, then drives MainActivity through its full start-up lifecycle and advances the
 * paused main looper so that posted work runs. Helpers read the web view's last loaded URL, report
 * a page finish through the activity's web view client, and poll the server log for set-vars
 * requests.
 */
package com.elsano.laumontshop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

// Starts MainActivity as the launcher does, against the stub API server (stubs/with-server.sh).
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setDevice() {
        // TOKEN is static and outlives each test, so it is reset to keep one test's token from
        // leaking into the next.
        Constants.TOKEN = "";
        setAndroidId("device-1");
    }

    @After
    public void unregister() {
        // The default EventBus outlives each activity. Unregistering stops an old activity from
        // receiving later tests' events.
        if (activity != null)
            EventBus.getDefault().unregister(activity);
    }

    static void setAndroidId(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Runs main-looper tasks due within 100 ms, so work queued during start-up happens before
        // any assertion.
        idle(100);
        return activity;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String loadedUrl() {
        // Loads are posted to the view, so ready tasks are drained before the URL is read.
        idle(0);
        return shadowOf(activity.mainWebView).getLastLoadedUrl();
    }

    void pageFinished() {
        activity.rskWebViewClient.onPageFinished(activity.mainWebView, loadedUrl());
    }

    // waits for the stub server to print a set-vars call holding the given text
    static boolean serverGotSetVars(String text) throws IOException, InterruptedException {
        // Fifty tries 100 ms apart give up after about five seconds. APIService sends from its own
        // thread, so the log line appears some time after the call.
        for (int i = 0; i < 50; i++) {
            if (Files.readAllLines(Path.of("target/stub/server.log")).stream().anyMatch(l -> l.startsWith("setvars ") && l.contains(text)))
                return true;
            Thread.sleep(100);
        }
        return false;
    }
}
