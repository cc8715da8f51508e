/*
 * Covers MainActivity's work with the device: deep links, notification taps and push messages, the
 * push token, location reporting and the network job. Token checks read the shared
 * Constants.TOKEN, and server-side checks poll the log through serverGotSetVars.
 */
package com.elsano.laumontshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhoneJobsTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void deepLinkOpensShopWithUrlAndReferrer() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.storefront.example/p/42")));
        String shop = "https://app.storefront.example/demostore?customapp=3&url=https%3A%2F%2Fapp.storefront.example%2Fp%2F42&uuid=device-1&token=" + Constants.TOKEN;
        // With no referrer extra, dpreferrer is external_app.
        assertEquals(shop + "&dpreferrer=external_app", loadedUrl());

        Intent referred = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.storefront.example/p/42"));
        // An EXTRA_REFERRER is percent-encoded into dpreferrer instead.
        referred.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.mail"));
        activity.onNewIntent(referred);
        assertEquals(shop + "&dpreferrer=android-app%3A%2F%2Fcom.example.mail", loadedUrl());
    }

    @Test
    public void notificationTapOpensItsUrlOnlyForThisShop() {
        // A launch intent with a url extra and an empresa value matching this app opens that url
        // directly.
        start(new Intent().putExtra("url", "https://app.storefront.example/oferta").putExtra("empresa", "laumontshop"));
        assertEquals("https://app.storefront.example/oferta", loadedUrl());

        // Any other empresa value is ignored, and the default shop URL loads.
        activity.onNewIntent(new Intent().putExtra("url", "https://app.storefront.example/oferta").putExtra("empresa", "otra"));
        assertEquals("https://app.storefront.example/demostore?customapp=1&uuid=device-1&token=" + Constants.TOKEN, loadedUrl());
    }

    @Test
    public void pushTokenIsKeptUsedAndSentToServer() throws Exception {
        // A distinct id lets this test's set-vars line be told apart in the shared server log.
        setAndroidId("device-token");
        start(null);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token must be stored in Constants.TOKEN, appended to the shop URL, and sent with the
        // device id and app name.
        assertEquals(token, Constants.TOKEN);
        assertTrue(loadedUrl().endsWith("&token=" + token));
        assertTrue(serverGotSetVars("token=" + token + "&uuid=device-token&app=laumontshop"));
    }

    @Test
    public void withNotificationsOffNoTokenIsAskedAndShopOpens() {
        // With notifications off, the token stays empty and the URL ends with an empty token
        // parameter.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        start(null);
        assertEquals("", Constants.TOKEN);
        assertEquals("https://app.storefront.example/demostore?customapp=1&uuid=device-1&token=", loadedUrl());
    }

    @Test
    public void pushWhileOpenShowsDialogAndVerLoadsTarget() {
        start(null);
        // A push received while the activity is open shows a dialog built from the title and body
        // extras.
        deliverPush("https://app.storefront.example/promo");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rebajas", shadowOf(dialog).getTitle().toString());
        assertEquals("Hasta el 50%", shadowOf(dialog).getMessage().toString());
        // The positive button loads target_url with token and uuid appended, and a URL with no
        // query starts them with "?".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://app.storefront.example/promo?token=" + Constants.TOKEN + "&uuid=device-1", loadedUrl());

        // When target_url already has a query, the parameters are joined with "&", e.g.
        // promo?id=3&token=...
        deliverPush("https://app.storefront.example/promo?id=3");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://app.storefront.example/promo?id=3&token=" + Constants.TOKEN + "&uuid=device-1", loadedUrl());
    }

    private void deliverPush(String targetUrl) {
        Intent message = new Intent().putExtra("target_url", targetUrl).putExtra("title", "Rebajas").putExtra("body", "Hasta el 50%");
        // The message extras become the service's start intent, and idle(0) lets the activity's
        // queued handling run.
        Robolectric.buildService(MessagingService.class, message).create().startCommand(0, 1);
        idle(0);
    }

    @Test
    public void lastLocationIsSentWhenPermittedAndPermissionAskedOtherwise() throws Exception {
        start(null);
        // A first launch without the permission must ask for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // After the grant and a known GPS fix, a freshly started activity must send that fix, so
        // the first activity is unregistered before the restart.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(41.3851);
        location.setLongitude(2.1734);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        unregister();
        start(null);
        // The trailing "&" pins the longitude to exactly 2.1734.
        assertTrue(serverGotSetVars("latitude=41.3851&longitude=2.1734&"));
    }

    @Test
    public void networkJobShowsNoNetworkLayoutAndWebViewWhenBack() {
        start(null);
        pageFinished();
        // The job is looked for only after a finished page and 500 ms of looper time.
        idle(500);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        assertEquals(NetworkSchedulerService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
        // onStartJob is called directly with null params and registers the default-network
        // callback.
        Robolectric.setupService(NetworkSchedulerService.class).onStartJob(null);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // Every registered callback hears onLost. The activity must then show the no-network
        // layout and hide the web view.
        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(connectivity.getActiveNetwork()));
        idle(0);
        assertEquals(View.VISIBLE, activity.noNetworkLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.mainWebView.getVisibility());

        shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(connectivity.getActiveNetwork()));
        // onAvailable restores both views, and idle(10) gives the activity's posted work room to
        // run.
        idle(10);
        assertEquals(View.INVISIBLE, activity.noNetworkLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.mainWebView.getVisibility());
    }
}
