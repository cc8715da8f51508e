package com.elsano.laumontshop;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

// Not a test: the README's start command. Launches MainActivity under Robolectric against the stub server
// and prints what it shows. Robolectric's WebView renders nothing, so the page's end is reported to the web view
// client as the engine would.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() {
        // A fixed id keeps the printed URL's uuid the same on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c1e7b2d4e60");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds lets config download and startup work finish before anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("URL: " + shadowOf(activity.mainWebView).getLastLoadedUrl());
        System.out.println("User agent: " + activity.mainWebView.getSettings().getUserAgentString());
        System.out.println("Splash visible: " + (activity.splashScreen.getVisibility() == View.VISIBLE));
        // Reports the page end the engine would, so the plugin and splash logic run.
        activity.rskWebViewClient.onPageFinished(activity.mainWebView, shadowOf(activity.mainWebView).getLastLoadedUrl());
        // Gives posted plugin and splash work time to run before the state is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Page finished; plugin script run: " + shadowOf(activity.mainWebView).getLastEvaluatedJavascript());
        System.out.println("Splash visible: " + (activity.splashScreen.getVisibility() == View.VISIBLE));
        System.out.println("Web view visible: " + (activity.mainWebView.getVisibility() == View.VISIBLE));
        System.out.println("No-network visible: " + (activity.noNetworkLayout.getVisibility() == View.VISIBLE));
    }
}
