/*
 * A scheduled job that registers a default-network callback when it starts and unregisters that
 * callback when it stops. The online flag changes only through setOnline, which drops repeated
 * reports, so subscribers get one event per transition. Every event is posted through a Handler
 * bound to the main looper.
 */
package com.elsano.laumontshop;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

// vigila la conexión y avisa a MainActivity (en el hilo principal) cuando se pierde y cuando vuelve
public class NetworkSchedulerService extends JobService {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts true, so a job started while connected posts nothing until the first loss.
     */
    private boolean online = true;

    @Override
    public boolean onStartJob(JobParameters params) {
        ConnectivityManager connectivityManager = getSystemService(ConnectivityManager.class);
        // With no active network at start, the job reports offline at once, because online began
        // true.
        if (connectivityManager.getActiveNetwork() == null)
            setOnline(false);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                setOnline(true);
            }

            @Override
            public void onLost(Network network) {
                setOnline(false);
            }
        };
        // When a default network exists, the system reports it through onAvailable right after
        // registration, and setOnline ignores that report while the flag is already true.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
        // Returning true tells the system the job keeps running after this method returns, which
        // keeps the callback registered.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        return true;
    }

    private void setOnline(boolean nowOnline) {
        // Callbacks can repeat a state, e.g. onLost twice in a row, and only the first change
        // posts an event.
        if (nowOnline == online)
            return;
        online = nowOnline;
        // Network callbacks arrive off the main thread, so the post is routed through mainHandler.
        mainHandler.post(() -> EventBus.getDefault().post(nowOnline ? new InternetBackEvent() : new NoInternetEvent()));
    }
}
