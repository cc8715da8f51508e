/*
 * Hosts one full-screen WebView that shows a remote storefront. The WebView is configured from a
 * JSON config and an optional JS plugin, both downloaded at startup. onCreate defers init by 100
 * ms. init blocks until the config has arrived, then sets up the WebView's downloads, file
 * chooser, geolocation prompt, cookies and JS bridge. It then either fetches the push token or
 * processes the launching intent, and so picks the first URL. EventBus subscriptions registered in
 * onStart drive splash hiding, offline and online layout swaps, camera scans, client changes and
 * JS evaluation. Shared fields carry state between these handlers and the result and permission
 * callbacks, which are paired by request codes.
 */
package com.elsano.laumontshop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.elsano.laumontshop.camera.CameraActivity;
import com.elsano.laumontshop.events.CameraScanEvent;
import com.elsano.laumontshop.events.ClientChangeEvent;
import com.elsano.laumontshop.events.EvaluateJavascriptEvent;
import com.elsano.laumontshop.events.OnActivityResultEvent;
import com.elsano.laumontshop.events.PageLoadFinishEvent;
import com.elsano.laumontshop.events.PageStartEvent;
import com.elsano.laumontshop.plugins.PluginsLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends Activity {
    /**
     * Created in init. It is used again by onDestroy and by client changes to swap the injected
     * plugin and username.
     */
    public ReskytWebViewClient rskWebViewClient;
    /**
     * Portrait lock applied at start and again whenever the network drops. applyLandscape may
     * release it later.
     */
    public final int defaultOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * Latitude and longitude stay empty strings until requestLastLocation gets a fix. Every
     * sendSetVars call sends their current values.
     */
    public String latitude ="";
    public String longitude = "";
    /**
     * Callback of the chooser that is open now. onActivityResult answers and clears it for request
     * 100. A newer chooser answers the old one with null first.
     */
    public ValueCallback<Uri[]> fileUploadCallback;
    /**
     * Holds the WebView's upload callback while the camera permission request (code 100) is
     * pending. onRequestPermissionsResult hands it to startFileChooser.
     */
    public ValueCallback<Uri[]> pendingUploadCallback;
    public LinearLayout noNetworkLayout;
    /**
     * Set false by NoInternetEvent and true by InternetBackEvent. When the splash hides, this
     * decides whether the page or the no-network layout becomes visible.
     */
    public boolean online = true;
    public ImageView splashScreen;
    public WebView mainWebView;
    /**
     * Guard so that only the first scheduled hideSplashScreen run changes views. Both the
     * page-start path and PageLoadFinishEvent can schedule one.
     */
    public boolean splashHidden = false;
    /**
     * Set on PageLoadFinishEvent. If it is still false when the network returns, the incoming
     * intent is processed again so a page gets loaded.
     */
    public boolean pageLoaded = false;
    /**
     * ANDROID_ID of the device. It is appended to storefront URLs and sent with sendSetVars.
     */
    public String uuid = "";
    /**
     * Starts as a default instance. loadRskConfiguration replaces it with the downloaded config,
     * and keeps the previous value if the download throws.
     */
    public RskConfig configFromRsk = new RskConfig();
    public ContentPlayer reskytContentPlayer;
    /**
     * Path of the cached plugin script. It stays null when the config asks for no plugin or the
     * download fails.
     */
    public String rskJsPluginFilePath = null;
    /**
     * Reset to false in init. While true, showTargetUrlDialog does nothing.
     */
    public boolean doNotPromptWebUrl;
    public String mac = "";
    /**
     * Geolocation origin and callback saved while request 1001 is pending.
     * onRequestPermissionsResult answers them.
     */
    public GeolocationPermissions.Callback geoPermissionCallback;
    public String geoPermissionOrigin;


    /**
     * Runs once, on a delayed main-thread post from onCreate. The config load comes first and
     * blocks, because the user agent, geolocation, plugin and splash choices below all read
     * configFromRsk. The ContentPlayer must exist before processIncomingIntent or the token path
     * load any URL.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void init(){
        splashScreen = findViewById(R.id.tempscreen);
        // Returns only after the download thread ends, so configFromRsk already holds the
        // downloaded values for the rest of init.
        loadRskConfiguration("laumontshop");
        createNotificationChannel();
        noNetworkLayout = findViewById(R.id.noNetworkLayout);
        uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Starts the network-watching job whose service is expected to post the connectivity
        // events handled below.
        scheduleNetworkJob();

        //WEBVIEW CONFIGURATION
        mainWebView = findViewById(R.id.webview);
        mainWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mainWebView.getSettings().setBuiltInZoomControls(false);
        mainWebView.getSettings().setGeolocationEnabled(true);
        mainWebView.getSettings().setDomStorageEnabled(true);
        // JavaScript and DOM storage are required by the web app. Local file access stays off.
        mainWebView.getSettings().setJavaScriptEnabled(true);
        mainWebView.getSettings().setAllowFileAccess(false);
        mainWebView.getSettings().setLoadWithOverviewMode(true);
        mainWebView.getSettings().setUseWideViewPort(true);
        mainWebView.getSettings().setTextZoom(100);
        // Appends a marker token to the default user agent. A custom template then gets this
        // marked string in place of %useragent%. For example, "Shop %useragent%" becomes "Shop
        // <default UA> rktwebview=android-1.39.16 ".
        mainWebView.getSettings().setUserAgentString(mainWebView.getSettings().getUserAgentString() + " rktwebview=android-1.39.16 ");
        String customUserAgent = configFromRsk.customUserAgentAndroid;
        if (customUserAgent != null){
            applyUserAgent(customUserAgent);
        }

        // Every later page load goes through this player. It needs the device id and the
        // configured WebView.
        reskytContentPlayer = new ContentPlayer(uuid, mainWebView);
        mainWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long l) {
                // A data: URL cannot be handed to DownloadManager, so its base64 payload is
                // decoded and written locally instead.
                if (url.startsWith("data:")) {
                    createAndSaveFileFromBase64Url(url);
                } else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimetype);
                    // The WebView's cookies and user agent are copied onto the request, so the
                    // download runs in the same session as the page.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Descargando");
                    // The file name is guessed from the URL, the Content-Disposition and the MIME
                    // type. It serves as both the notification title and the name in the public
                    // Downloads folder.
                    String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    request.setTitle(fileName);
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Descargando", Toast.LENGTH_LONG).show();
                }
            }
        });
        mainWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // si está habilitada, pedimos el permiso de ubicación
                if(configFromRsk.geolocationEnabled){
                    // nos aseguramos de que no vaya a mostrar dialogo
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1001);
                        geoPermissionOrigin = origin;
                        geoPermissionCallback = callback;
                    } else
                        callback.invoke(origin, false, false);
                } else
                    callback.invoke(origin, false, false);
            }
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // With camera permission, the chooser opens with a camera-capture option.
                // Otherwise the callback is parked and the permission is requested under code 100.
                // The result then opens the chooser with or without the camera, depending on the
                // grant.
                String permission = Manifest.permission.CAMERA;
                int grant = ContextCompat.checkSelfPermission(MainActivity.this, permission);
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    startFileChooser(filePathCallback, true);
                } else {
                    pendingUploadCallback = filePathCallback;
                    String[] permissions = {permission};
                    MainActivity.this.requestPermissions(permissions, 100);
                }
                // Returning true tells the WebView that the app owns the callback, which must
                // later receive a value.
                return true;
            }
        });
        // The plugin script is read from the cached file only when the config enables it.
        // Otherwise the client gets null.
        rskWebViewClient = new ReskytWebViewClient(configFromRsk.withJSPlugin ? readJsPluginScript(rskJsPluginFilePath) : null, MainActivity.this,configFromRsk.username, PluginsLoader.getInstance(this));
        mainWebView.setWebViewClient(rskWebViewClient);

        JavaScriptInterfaceBridge javaScriptInterfaceBridge = new JavaScriptInterfaceBridge(this, mainWebView);
        // Exposes the bridge to page scripts under the global name ReskytHandler.
        mainWebView.addJavascriptInterface(javaScriptInterfaceBridge, "ReskytHandler");
        PluginsLoader.getInstance(this);
        mainWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        CookieManager cookieManager = CookieManager.getInstance();
        // Enables first-party cookies and third-party cookies for this WebView. flush writes the
        // cookie store to disk.
        cookieManager.setAcceptCookie(true);
        cookieManager.acceptCookie();
        cookieManager.setAcceptThirdPartyCookies(mainWebView, true);
        cookieManager.acceptThirdPartyCookies(mainWebView);
        cookieManager.flush();

        // si el evento para ocultar splash es page-start, lanzamos el timeout para esconderlo
        if(configFromRsk != null && configFromRsk.eventNameToHideSplash.equals("page-start")) {
            hideSplashScreen(getSplashDelay());
        }

        // forzamos a que arranque en vertical
        setRequestedOrientation(defaultOrientation);

        // pedimos el token fcm. Sinó lo pide, o falla, servirá para procesar la url/scan.
        if(arePushNotificationsEnabled())
            fetchFirebaseToken();
        else {
            savePreference("token", "");
            processIncomingIntent();
        }

        // pedimos ubicación
        if(configFromRsk.geolocationEnabled && checkLocationPermission())
            requestLastLocation();

        doNotPromptWebUrl = false;

        fetchInstallReferrer();
    }

    /**
     * Falls back to 0 ms when the config or its delay is null. For example, a config delay of 1500
     * gives a 1500 ms wait after the triggering event.
     */
    public final Integer getSplashDelay(){
        int splashDelay = 0;
        if(configFromRsk != null && configFromRsk.splashHideMillisDelayAfterEvent != null)
            splashDelay = configFromRsk.splashHideMillisDelayAfterEvent;
        return splashDelay;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs every time the activity returns to the foreground, while unregister happens
        // only in onDestroy. The check prevents a second registration.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops event delivery first, then releases the plugins, persists cookies and lets the
        // WebView client clean up.
        EventBus.getDefault().unregister(this);
        PluginsLoader.getInstance(this).destroy();
        CookieManager.getInstance().flush();
        rskWebViewClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // postergamos un poco el init
        new Handler().postDelayed(() -> initAfterCreate(), 100);
    }

    private void initAfterCreate() {
        init();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            setIntent(intent);
            processIncomingIntent();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history. At the first page it closes the activity, and the key is
        // consumed either way.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens the install-referrer connection and closes it as soon as setup finishes. The response
     * code and referrer details are not read.
     */
    public final void fetchInstallReferrer() {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {

                }
            }
        );
    }

    public final void loadRskConfiguration(final String rskConfigName) {
        // The download runs on a worker thread, since Android forbids network calls on the main
        // thread. join makes the caller wait, so the new config and plugin path are set on return.
        // On IOException, both keep their previous values.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    configFromRsk = downloadConfig(rskConfigName);
                    if(configFromRsk.withJSPlugin) {
                        rskJsPluginFilePath = downloadJSPlugin(configFromRsk);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public final void applyLandscape() {
        // Releases the portrait lock to follow the user's orientation setting only when the
        // constant allows it. Otherwise the current lock stays.
        if(Constants.LANDSCAPE_ENABLED)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Subscribe
    public void onEvent(PageLoadFinishEvent event) {
        hideSplashScreen(getSplashDelay());
        pageLoaded = true;
    }

    /**
     * The Runnable runs after delayTime on the current thread's looper. The online flag is read at
     * run time, not when scheduled. Only the first run shows the page or the no-network layout and
     * releases the orientation.
     */
    public void hideSplashScreen(Integer delayTime){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!splashHidden) {
                    splashHidden = true;
                    splashScreen.setVisibility(View.INVISIBLE);
                    if (online) {
                        mainWebView.setVisibility(View.VISIBLE);
                        noNetworkLayout.setVisibility(View.INVISIBLE);
                    } else {
                        mainWebView.setVisibility(View.INVISIBLE);
                        noNetworkLayout.setVisibility(View.VISIBLE);
                    }
                    applyLandscape();
                }
            }
        }, delayTime);
    }

    /**
     * Returns true when the permission is granted. It also returns true when a rationale should be
     * shown, without requesting anything. Otherwise it requests the permission under code 1000 and
     * returns false.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Streams the plugin URL into layout-app.js in the cache directory, overwriting any earlier
     * copy, and returns that path.
     */
    public String downloadJSPlugin(RskConfig conf) throws IOException {
        URL url = new URL(conf.rskPluginJsUrl);
        URLConnection connection = url.openConnection();
        connection.connect();
        String jsTarget = this.getCacheDir().getAbsoluteFile() + "/layout-app.js";
        try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
             OutputStream output = new FileOutputStream(jsTarget)) {
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1)
                output.write(data, 0, count);
            output.flush();
        }
        return jsTarget;
    }

    @SuppressLint("SimpleDateFormat")
    public final File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getExternalCacheDir()      /* directory */
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBus.getDefault().post(new OnActivityResultEvent(requestCode, resultCode, data));
        if(requestCode == 100){
            if (fileUploadCallback == null) return;
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getExtras()!=null && data.getExtras().get("data") != null){
                    Bitmap photo = (Bitmap) data.getExtras().get("data");
                    File file = null;
                    try {
                        file = createImageFile();
                    } catch( IOException ex ) {
                        ex.printStackTrace();
                    }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        results = new Uri[]{Uri.fromFile(file)};
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else{
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The WebView's callback is answered with the URIs, or with null, and then dropped, so
            // a later chooser starts fresh.
            fileUploadCallback.onReceiveValue(results);
            fileUploadCallback = null;
        }
        if (requestCode == 1243) handleScanFromCamera(data);
    }

    /**
     * Answers any earlier unanswered callback with null, so only one stays pending. The chooser
     * wraps an any-type ACTION_GET_CONTENT. acceptTypes adds a camera capture as an extra entry.
     * Results return under code 100.
     */
    public final void startFileChooser(ValueCallback<Uri[]> filePathCallback, boolean acceptTypes) {
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(null);
        }
        fileUploadCallback = filePathCallback;
        Intent content = new Intent(Intent.ACTION_GET_CONTENT);
        content.addCategory(Intent.CATEGORY_OPENABLE);
        content.setType("*/*");
        final Intent[] intents;
        if (acceptTypes) {
            Intent photo = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intents = new Intent[]{photo};
        } else {
            intents = new Intent[]{};
        }
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, content);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        startActivityForResult(chooser, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, counts as denied. Only the
        // first permission's result is checked.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 1001:
                if (geoPermissionCallback != null)
                    geoPermissionCallback.invoke(geoPermissionOrigin, granted, false);
                break;
            case 100:
                // A denied camera permission still opens the chooser, just without the camera
                // entry.
                startFileChooser(pendingUploadCallback, granted);
                break;
            default:
                break;
        }
    }

    /**
     * Set when CameraActivity is launched and cleared when its result comes back. Meanwhile,
     * further scan events are ignored.
     */
    public boolean scanInProgress = false;
    /**
     * Reads content, origin and type from the CameraActivity result. A content of "-1" ends here.
     * For native-scan-url, the fragment is stripped and an http content replaces the URL; any
     * other content fills %code%. For example, origin "…?c=%code%#native-scan-url" with content
     * "123" gives "…?c=123". For native-scan, http and www contents are dropped. Other types keep
     * the origin unchanged.
     */
    public final void handleScanFromCamera(Intent data){
        scanInProgress = false;
        String content = data.getStringExtra("content");
        String scannedPageUrl = data.getStringExtra("origin");
        String type = data.getStringExtra("type");

        if(content.equalsIgnoreCase("-1"))
            return;

        if(type != null && type.equalsIgnoreCase("native-scan-url")) {
            scannedPageUrl = scannedPageUrl.replace("#native-scan-url", "");

            if (!content.startsWith("http"))
                scannedPageUrl = scannedPageUrl.replace("%code%", content);
            else
                scannedPageUrl = content;
        }
        else if(type != null && type.equalsIgnoreCase("native-scan")) {
            scannedPageUrl = scannedPageUrl.replace("#native-scan", "");
            if (!content.startsWith("http") && !content.startsWith("www"))
                scannedPageUrl = scannedPageUrl.replace("%code%", content);
            else
                return;
        }

        // In plugin mode the scanned URL loads as is. Otherwise it is URL-encoded into the url
        // parameter of the fixed storefront address.
        if(configFromRsk.withJSPlugin) {
            Log.i(Constants.LOG, "LoadUrlCaller4");
            reskytContentPlayer.loadUrl(scannedPageUrl);
        } else {
            try {
                scannedPageUrl = URLEncoder.encode(scannedPageUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = "https://app.storefront.example/demostore?customapp=3&url="+scannedPageUrl;
            reskytContentPlayer.loadUrl(url);
        }
    }

    @Subscribe
    public void onEvent(EvaluateJavascriptEvent event) {
        // Runs the script in the page and discards its result.
        mainWebView.evaluateJavascript(event.getJsToEvaluate(), null);
    }

    @Subscribe
    public void onEvent(NoInternetEvent event){
        splashScreen.setVisibility(View.INVISIBLE);
        mainWebView.setVisibility(View.INVISIBLE);
        noNetworkLayout.setVisibility(View.VISIBLE);
        setRequestedOrientation(defaultOrientation);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        online = false;
    }

    @Subscribe
    public void onEvent(InternetBackEvent event){
        if(splashHidden) {
            if(!online){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashScreen.setVisibility(View.INVISIBLE);
                        mainWebView.setVisibility(View.VISIBLE);
                        noNetworkLayout.setVisibility(View.INVISIBLE);
                    }
                }, 10);
            }
            else{
                splashScreen.setVisibility(View.INVISIBLE);
                mainWebView.setVisibility(View.VISIBLE);
                noNetworkLayout.setVisibility(View.INVISIBLE);
            }
            if(!pageLoaded)
                processIncomingIntent();
            online = true;
            applyLandscape();
        }
    }

    @Subscribe
    public void onEvent(NotificationRecievedEvent event){
        // Stores the notification's intent so the dialog reads its title, body and target_url
        // extras.
        setIntent(event.getIntent());
        showTargetUrlDialog();
    }

    @Subscribe
    public void onEvent(TokenEvent event) {
        processIncomingIntent();
        APIService.sendSetVars(latitude, longitude, Constants.TOKEN, uuid, "laumontshop");
    }

    @Subscribe
    public void onEvent(PageStartEvent event) {
    }

    @Subscribe
    public void onEvent(CameraScanEvent event){
        String type = event.type();
        if(type == null)
            return;
        String data = event.content();
        if(data == null)
            return;

        if(scanInProgress)
            return;

        scanInProgress = true;
        Intent myIntent = new Intent(getBaseContext(),  CameraActivity.class);
        myIntent.putExtra("content", data);
        myIntent.putExtra("type", type);
        startActivityForResult(myIntent, 1243);
    }

    @Subscribe
    public void onEvent(ClientChangeEvent event){
        String type = event.type();
        if(type == null)
            return;
        String content = event.content();
        content = content.replace("#client-change", "");
        Uri uri = Uri.parse(content);
        String newUsername = uri.getQueryParameter("new-client-username");
        loadRskConfiguration(newUsername);
        rskWebViewClient.changeContent(configFromRsk.withJSPlugin ? readJsPluginScript(rskJsPluginFilePath) : null, newUsername, event.view(), content);
    }

    /**
     * Returns an empty string for a null path, or if reading fails before the result is built.
     * Otherwise it returns the file contents prefixed by a declaration of isRskJsPluginInjected.
     * available() serves as the size of the local file.
     */
    public final String readJsPluginScript(String rskJsPluginFilePath){
        String contentPlugin = "";
        if (rskJsPluginFilePath == null)
            return contentPlugin;
        try {
            FileInputStream inputStream = new FileInputStream(rskJsPluginFilePath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write("var isRskJsPluginInjected=true;".getBytes());
            baos.write(buffer);
            contentPlugin = baos.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return contentPlugin;
    }

    /**
     * Puts the current user agent wherever %useragent% appears. A template without the placeholder
     * replaces the user agent outright.
     */
    public final void applyUserAgent(String customUserAgent){
        String original = mainWebView.getSettings().getUserAgentString();
        String result = customUserAgent.replace("%useragent%", original);
        mainWebView.getSettings().setUserAgentString(result);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The extension is the text between the first "/" and the first ";", and the payload is
     * everything after the first ",". For example, "data:application/pdf;base64,…" is saved as
     * "<millis>.pdf" in Downloads. After the media scan, the file opens in a viewer. The path is
     * returned even if writing failed.
     */
    public String createAndSaveFileFromBase64Url(String url) {
        String fileType = url.substring(url.indexOf("/") + 1, url.indexOf(";"));
        String filename = System.currentTimeMillis() + "." + fileType;
        File pdfFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(pdfFolder, filename);
        try {
            if(!pdfFolder.exists()) {
                pdfFolder.mkdirs();
            }
            if(!file.exists()) {
                file.createNewFile();
            }
            String base64EncodedString = url.substring(url.indexOf(",") + 1);
            byte[] decodedBytes = Base64.decode(base64EncodedString, Base64.DEFAULT);
            try (OutputStream os = new FileOutputStream(file)) {
                os.write(decodedBytes);
            }
            MediaScannerConnection.scanFile(this, new String[]{file.toString()}, null,
                    this::openDownloadedFile);
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + file, e);
            Toast.makeText(getApplicationContext(), "Error downloading", Toast.LENGTH_LONG).show();
        }

        return file.toString();
    }

    /**
     * Derives the MIME type from the file's extension and opens the scanned content URI with read
     * permission granted to the viewer.
     */
    private void openDownloadedFile(String filePath, Uri uri) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath));
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Posted to the main looper, so this can be called from any thread. Color.parseColor accepts
     * forms such as "#RRGGBB" and throws on an unknown colour.
     */
    public void setStatusBarColor(String color){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.getWindow().setStatusBarColor(Color.parseColor(color));
            }
        });
    }

    public void setStatusBarGrey(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Sets the light-status-bar flag, which gives dark status icons. It replaces any
                // other system UI flags set on the decor view.
                MainActivity.this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        });
    }

    /**
     * Reflects whether the user allows this app's notifications. When false, init skips fetching
     * the token.
     */
    public final boolean arePushNotificationsEnabled(){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        boolean areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        Log.i(Constants.LOG, "user has enabled push notifications = " + areNotificationsEnabled);
        return areNotificationsEnabled;
    }


    /**
     * Constants.TOKEN first takes the stored value, so URLs built before the fetch completes still
     * carry one. On failure, the stored token is cleared and the first page loads. On success,
     * clearing and then checking emptiness always ends with the new token stored, since commit is
     * synchronous. The vars are then sent and TokenEvent is posted.
     */
    public final void fetchFirebaseToken(){
        //  com.google.firebase:firebase-messaging
        Constants.TOKEN = getPreference("token", "");
        // Get new FCM registration token
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        savePreference("token", "");
                        processIncomingIntent();
                        Log.i(Constants.LOG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }
                    // Get new FCM registration token
                    String token = task.getResult();
                    //cleanToken
                    savePreference("token", "");
                    Constants.TOKEN = token;
                    APIService.sendSetVars(latitude, longitude, token, uuid, "laumontshop");
                    Log.i(Constants.LOG, "fetchFirebaseToken = " + token, task.getException());
                    if (getPreference("token", "").isEmpty())
                        savePreference("token", token);
                    EventBus.getDefault().post(new TokenEvent());
                }
            });
    }

    /**
     * Priority of the first page: a "url" extra whose "empresa" extra matches the fixed app name
     * loads directly. Otherwise a deep-link data URI is wrapped with its referrer. Otherwise the
     * default storefront opens. Any exception also falls back to the default storefront.
     */
    public final void processIncomingIntent() {
        try {
            String url = null;
            String companyName = null;
            Intent intent = getIntent();
            if (intent != null) {
                if(getIntent().getExtras() != null)
                    url = getIntent().getExtras().getString("url");
                if(getIntent() != null && getIntent().getExtras() != null)
                    companyName = getIntent().getExtras().getString("empresa");
            }
            boolean deepLinking = getIntent() != null && getIntent().getData() != null;
            if(url != null && "laumontshop".equals(companyName))
                reskytContentPlayer.loadUrl(url);
            else if (deepLinking) {
                String referrer;
                try {
                    // Missing extras or a missing referrer make this throw, which leaves the
                    // referrer null.
                    referrer = getIntent().getExtras().get("android.intent.extra.REFERRER").toString();
                } catch(Exception ex){
                    referrer = null;
                }
                openShopUrlWithReferrer(getIntent().getData().toString(), referrer);
            }
            else
                openDefaultShop();
        }
        catch (Exception e) {
            e.printStackTrace();
            openDefaultShop();
        }
    }

    public final void openShopUrlWithReferrer(String shopUrl, String referrer) throws Exception {
        shopUrl = URLEncoder.encode(shopUrl, "UTF-8");
        String dpReferrer = referrer != null && referrer.length() > 0 ? "&dpreferrer=" +  URLEncoder.encode(referrer, "UTF-8") : "&dpreferrer=external_app";
        String newUrl = "https://app.storefront.example/demostore?customapp=3&url="+shopUrl+"&uuid="+uuid+"&token="+Constants.TOKEN+dpReferrer;
        reskytContentPlayer.loadUrl(newUrl);
    }

    public final void openDefaultShop(){
        // Uses customapp=1, while the wrapped-URL paths use customapp=3.
        String newUrl = "https://app.storefront.example/demostore?customapp=1&uuid="+uuid+"&token="+Constants.TOKEN;
        reskytContentPlayer.loadUrl(newUrl);
    }

    public final void showTargetUrlDialog() {
        if(mainWebView != null && !doNotPromptWebUrl)
        runOnUiThread(new Runnable () {
            @Override
            public void run () {
                if(getIntent().hasExtra("target_url")) {
                    splashScreen.setVisibility(View.INVISIBLE);
                    String targetUrl = getIntent().getStringExtra("target_url");
                    if(targetUrl != null){
                        if(targetUrl.contains("?"))
                            targetUrl = targetUrl + "&token=" + Constants.TOKEN + "&uuid=" + uuid;
                        else
                            targetUrl = targetUrl + "?token=" + Constants.TOKEN + "&uuid=" + uuid;
                    }
                    if(!MainActivity.this.isFinishing()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(getIntent().getStringExtra("title"));
                        builder.setMessage(getIntent().getStringExtra("body"));
                        String finalTargetUrl = targetUrl;
                        builder.setPositiveButton("Ver", (dialog, id) -> {
                            reskytContentPlayer.loadUrl(finalTargetUrl);
                            dialog.dismiss();
                        }).setNegativeButton("ok", (dialog, id) -> {
                            dialog.dismiss();
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    }
                }
            }
        });
    }

    public final String getPreference(String param, String defaultValue){
        // Uses one private preferences file for all keys. commit writes synchronously, so an
        // immediate read sees the new value.
        SharedPreferences sharedPreferences = getSharedPreferences("reskyt.custom.app.laumontshop", MODE_PRIVATE);
        return sharedPreferences.getString(param, defaultValue);
    }

    public final void savePreference(String param, String value){
        SharedPreferences.Editor editor = getSharedPreferences("reskyt.custom.app.laumontshop", MODE_PRIVATE).edit();
        editor.putString(param, value);
        editor.commit();
    }

    /**
     * Fetches the config named by the encoded argument. A 200 response is parsed by Gson. Any
     * other status yields a default config.
     */
    public final RskConfig downloadConfig(String rskConfigName) throws IOException {
        URL url = new URL("https://api.storefront.example/api/config/"+Uri.encode(rskConfigName));
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            if(urlConnection.getResponseCode() == 200) {
                try (InputStreamReader reader = new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8)) {
                    Gson gson = new Gson();
                    return gson.fromJson(reader, RskConfig.class);
                }
            } else{
                urlConnection.disconnect();
                return new RskConfig();
            }
    }

    public final void scheduleNetworkJob() {
        // Job id 0 with a zero override deadline runs at once, with no network requirement.
        // Scheduling again with the same id replaces the earlier job.
        JobInfo myJob = new JobInfo.Builder(0, new ComponentName(this, NetworkSchedulerService.class))
                .setOverrideDeadline(0)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .build();
            JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(myJob);
    }

    /**
     * The last known location can be null, for example with no recent fix. In that case nothing is
     * stored or sent.
     */
    public final void requestLastLocation(){
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        if (ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(MainActivity.this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                        APIService.sendSetVars(latitude, longitude,  Constants.TOKEN, uuid, "laumontshop");
                    }
                }
            });
        }
    }

    public final void createNotificationChannel() {
        // Create channel to show notifications.
        String channelId  = getString(R.string.default_channel_id);
        String channelName = getString(R.string.default_channel_name);
        // Channels exist only from API 26 on. Creating a channel with an existing id does not
        // change that channel's importance.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
