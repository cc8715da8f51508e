/*
 * Exercises what MainActivity does for the page: downloads, file uploads, geolocation prompts,
 * barcode scans, client switches, plugin script injection, the JavaScript bridge and the back key.
 * Each test starts the activity, then drives the web view's clients or shadow directly where a
 * real page would act. It then checks the loaded URL, the evaluated script or the activity's
 * state.
 */
package com.elsano.laumontshop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;

import com.elsano.laumontshop.camera.CameraActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class PageJobsTest extends AppTestBase {
    /**
     * The chrome client MainActivity installed on its web view, read from the Robolectric shadow.
     */
    private WebChromeClient chromeClient() {
        return shadowOf(activity.mainWebView).getWebChromeClient();
    }

    @Test
    public void downloadsSaveDataUrlsAndQueueOthers() throws Exception {
        start(null);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A data URL is decoded and written straight into the public Downloads folder instead of
        // going through DownloadManager.
        shadowOf(activity.mainWebView).getDownloadListener().onDownloadStart("data:application/pdf;base64,JVBERi0xLjQ=", "UA", null, "application/pdf", 8);
        File[] saved = downloads.listFiles((dir, name) -> name.endsWith(".pdf"));
        // Exactly one .pdf file must appear, and it must hold the decoded bytes of the base64
        // payload.
        assertEquals(1, saved.length);
        assertEquals("%PDF-1.4", Files.readString(saved[0].toPath()));

        // An https URL goes to DownloadManager instead, and the cookie stored for that URL must
        // travel with the request.
        CookieManager.getInstance().setCookie("https://app.storefront.example/file.pdf", "session=abc");
        shadowOf(activity.mainWebView).getDownloadListener().onDownloadStart("https://app.storefront.example/file.pdf", "UA", "attachment; filename=file.pdf", "application/pdf", 8);
        DownloadManager downloadManager = activity.getSystemService(DownloadManager.class);
        // Header names are compared exactly: lower-case "cookie" and mixed-case "User-Agent", the
        // latter taken from onDownloadStart's user agent argument.
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        List<Pair<String, String>> headers = shadowOf(shadowOf(downloadManager).getRequest(0)).getRequestHeaders();
        assertTrue(headers.contains(new Pair<>("cookie", "session=abc")));
        assertTrue(headers.contains(new Pair<>("User-Agent", "UA")));
    }

    @Test
    public void uploadHandsPickedFileOrCameraPhotoOrNullToPage() {
        start(null);
        // Granted before any chooser opens, since the photo case below needs the camera path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri picked = Uri.parse("content://media/external/images/7");
        // A picked file comes back as the result's data URI and reaches the page as a one-element
        // array.
        assertArrayEquals(new Uri[]{picked}, upload(Activity.RESULT_OK, new Intent().setData(picked)));
        // A camera result carries an 8×8 bitmap under "data". The page must get the URI of a
        // non-empty .jpg file saved from it.
        Uri[] photo = upload(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertTrue(photo[0].getPath().endsWith(".jpg") && new File(photo[0].getPath()).length() > 0);
        // A cancel must answer null, not an empty array.
        assertNull(upload(Activity.RESULT_CANCELED, null));
    }

    private Uri[] upload(int resultCode, Intent result) {
        // The reference is seeded with an empty array, so if the callback is never called, the
        // null check above fails.
        AtomicReference<Uri[]> answer = new AtomicReference<>(new Uri[0]);
        // Returning true means the app has taken over and will call the callback itself. The null
        // argument is the FileChooserParams.
        assertTrue(chromeClient().onShowFileChooser(activity.mainWebView, answer::set, null));
        // The chooser started for a result is taken from the activity's queue, and its result is
        // fed back as if the user had answered.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, resultCode, result);
        return answer.get();
    }

    @Test
    public void geolocationPromptAsksPermissionAndAnswersPage() {
        start(null);
        AtomicReference<String> answer = new AtomicReference<>();
        chromeClient().onGeolocationPermissionsShowPrompt("https://app.storefront.example", (origin, allow, retain) -> answer.set(origin + " " + allow));
        // The prompt must first ask for location permission with request code 1001. The page is
        // answered only once the grant arrives.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://app.storefront.example true", answer.get());
    }

    @Test
    public void scanPutsDecodedCodeIntoUrl() throws Exception {
        start(null);
        // With native-scan, the decoded text replaces %code% and the marker fragment is dropped,
        // so ABC123 gives .../buscar?code=ABC123.
        scan("https://app.storefront.example/buscar?code=%code%#native-scan", "ABC123");
        assertEquals("https://app.storefront.example/buscar?code=ABC123", loadedUrl());
        // With native-scan-url, a cancelled photo yields "-1" and nothing new loads, so the
        // previous URL remains.
        scan("https://app.storefront.example/buscar?code=%code%#native-scan-url", null);
        assertEquals("https://app.storefront.example/buscar?code=ABC123", loadedUrl());
        // With native-scan-url, a decoded URL is loaded as it is, and the link's template is
        // ignored.
        scan("https://app.storefront.example/buscar?code=%code%#native-scan-url", "https://app.storefront.example/p/7");
        assertEquals("https://app.storefront.example/p/7", loadedUrl());
    }

    // the page opens a scan link; CameraActivity gets a photo of a QR code holding code (a cancelled photo when null)
    private void scan(String link, String code) throws Exception {
        // The link must be intercepted, and the activity must start CameraActivity for a result.
        assertTrue(activity.rskWebViewClient.shouldOverrideUrlLoading(activity.mainWebView, link));
        Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), scanIntent.getComponent().getClassName());
        // setup() runs onCreate, which starts the capture request read on the next line.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scanIntent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        Intent photo = null;
        if (code != null) {
            // Draws a 200×200 QR code: index i maps to column i % 200 and row i / 200, black where
            // the matrix is set and white elsewhere. For example, i = 401 is column 1, row 2.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
            int[] pixels = new int[200 * 200];
            for (int i = 0; i < pixels.length; i++)
                pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
            photo = new Intent().putExtra("data", Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888));
        }
        // A null code stands for the user cancelling the camera, with no photo.
        shadowOf(camera).receiveResult(capture, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, photo);
        // CameraActivity must finish after its one result.
        assertTrue(camera.isFinishing());
        // CameraActivity's result is handed back to MainActivity as the system would deliver it.
        shadowOf(activity).receiveResult(scanIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Test
    public void clientChangeLoadsThatClientsConfigAndPage() {
        start(null);
        String page = "https://app.storefront.example/demostore?new-client-username=elsanooutlet";
        // Without the #client-change fragment, the same URL loads normally.
        assertFalse(activity.rskWebViewClient.shouldOverrideUrlLoading(activity.mainWebView, page));
        // With the fragment, the link is intercepted, the config for the new-client-username value
        // is fetched, and the URL is loaded without the marker.
        assertTrue(activity.rskWebViewClient.shouldOverrideUrlLoading(activity.mainWebView, page + "#client-change"));
        assertEquals("elsanooutlet", activity.configFromRsk.username);
        assertEquals(page, loadedUrl());

        // For "nadie" the fetched config has no username, yet the page still loads.
        activity.rskWebViewClient.shouldOverrideUrlLoading(activity.mainWebView, "https://app.storefront.example/demostore?new-client-username=nadie#client-change");
        assertNull(activity.configFromRsk.username);
        assertEquals("https://app.storefront.example/demostore?new-client-username=nadie", loadedUrl());
    }

    @Test
    public void jsPluginRunsAfterEachPage() throws Exception {
        start(null);
        // The expected script is an injected-flag assignment followed by the plugin file the
        // server serves.
        String script = "var isRskJsPluginInjected=true;" + Files.readString(Path.of("stubs/server/plugin/laumontshop.js"));
        pageFinished();
        assertEquals(script, shadowOf(activity.mainWebView).getLastEvaluatedJavascript());
        // A different script in between proves that the second page finish evaluates the plugin
        // again.
        activity.mainWebView.evaluateJavascript("other", null);
        pageFinished();
        assertEquals(script, shadowOf(activity.mainWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void failedPluginDownloadStillOpensShop() {
        // the network fails for the plugin alone: its proxy can't be found
        ProxySelector proxies = ProxySelector.getDefault();
        // Only /plugin/ paths get an unresolvable proxy, so the config and shop requests succeed
        // while the plugin download fails.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().startsWith("/plugin/") ? new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.invalid", 8080)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The default selector is restored in finally, so a failed start cannot leave the broken
        // proxy in place for other tests.
        try {
            start(null);
        } finally {
            ProxySelector.setDefault(proxies);
        }
        // The config still asks for a plugin, yet the shop URL loads, so a plugin failure must not
        // block start-up.
        assertTrue(activity.configFromRsk.withJSPlugin);
        // customapp=1 with the device id as uuid is the plain launch URL.
        assertTrue(loadedUrl().startsWith("https://app.storefront.example/demostore?customapp=1&uuid=device-1"));
    }

    @Test
    public void jsBridgeSetsStatusBar() {
        start(null);
        // Fetched by the name the page uses to call it.
        JavaScriptInterfaceBridge bridge = (JavaScriptInterfaceBridge) shadowOf(activity.mainWebView).getJavascriptInterface("ReskytHandler");
        bridge.setStatusBarColor("#336699");
        bridge.setStatusBarGrey();
        // The bridge's view changes are expected to be posted, and idle(0) runs them before the
        // checks.
        idle(0);
        // "#336699" parses to the opaque color 0xFF336699.
        assertEquals(0xFF336699, activity.getWindow().getStatusBarColor());
        // The grey bar must turn on light status-bar icons. The mask isolates that one flag from
        // the others.
        assertEquals(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    public void backGoesBackInWebViewOrFinishes() {
        start(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, the back key moves the web view back once and the activity stays open.
        shadowOf(activity.mainWebView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(activity.mainWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Without history, the same key finishes the activity.
        shadowOf(activity.mainWebView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
