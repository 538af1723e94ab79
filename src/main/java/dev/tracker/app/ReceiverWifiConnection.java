/*
 * Asks the platform for a Wi-Fi network matching one SSID and tracks the outcome as a REQUESTING,
 * AVAILABLE or FAILED state. Each change is reported to one optional observer on the main thread.
 * Once the network is available, the lease can bind the whole process's traffic to it and register
 * itself as MonitoringService's lease. close unregisters the callback and undoes the binding, and
 * does so at most once.
 */
package dev.tracker.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

/**
 * A lease on the receiver's Wi-Fi network, asked for by SSID (API 29+). Retained for monitoring,
 * it carries the app's traffic and outlives the screen until monitoring's stop closes it.
 */
final class ReceiverWifiConnection extends ConnectivityManager.NetworkCallback {
    private final ConnectivityManager connectivity;
    /**
     * Starts at REQUESTING and only the two callbacks move it on, so a caller reading state()
     * before any callback sees REQUESTING.
     */
    private ReceiverWifiRequest.State state = ReceiverWifiRequest.State.REQUESTING;
    /**
     * Stays null until onAvailable runs. retainForMonitoring passes it to bindProcessToNetwork, so
     * that call belongs after available() is true.
     */
    private Network network;
    private Runnable observer;
    /**
     * bound records whether binding succeeded, so close clears only a binding this lease made.
     * open turns repeated close calls into no-ops.
     */
    private boolean retained, bound, open = true;

    /**
     * The callback is registered here with a main-looper Handler, so onAvailable, onUnavailable
     * and the observer all run on the main thread.
     */
    ReceiverWifiConnection(Context context, String ssid) {
        // The application context keeps a retained lease from holding the screen.
        connectivity = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The receiver's access point has no internet, so that capability is not asked for.
        connectivity.requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).build())
                .build(), this, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onAvailable(Network available) {
        network = available;
        changed(ReceiverWifiRequest.State.AVAILABLE);
    }

    /** The user refused the network, or it was not found. */
    @Override
    public void onUnavailable() {
        changed(ReceiverWifiRequest.State.FAILED);
    }

    /**
     * Every transition goes through here, so the state is already updated when the observer runs.
     * The observer gets no argument and reads state() or available() itself.
     */
    private void changed(ReceiverWifiRequest.State now) {
        state = now;
        if (observer != null) observer.run();
    }

    ReceiverWifiRequest.State state() {
        return state;
    }

    boolean available() {
        return state == ReceiverWifiRequest.State.AVAILABLE;
    }

    void setObserver(Runnable observer) {
        this.observer = observer;
    }

    /** Binds the app's traffic to the network and hands the lease to monitoring. */
    void retainForMonitoring(Context context) {
        // bindProcessToNetwork returns false when binding fails; keeping that result stops close
        // from clearing a binding that was never made.
        bound = connectivity.bindProcessToNetwork(network);
        retained = true;
        // Publishes this lease in a static field of MonitoringService; the tests show monitoring's
        // stop unbinding the process and unregistering the callback afterwards.
        MonitoringService.wifiLease = this;
    }

    boolean retainedForMonitoring() {
        return retained;
    }

    void close() {
        // A second call returns here, so unregisterNetworkCallback runs only once even when both
        // the screen and monitoring close the lease.
        if (!open) return;
        open = false;
        connectivity.unregisterNetworkCallback(this);
        if (bound) connectivity.bindProcessToNetwork(null);
    }
}
