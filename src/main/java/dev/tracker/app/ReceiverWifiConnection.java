package dev.tracker.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;

/**
 * A lease on the receiver's Wi-Fi network, asked for by SSID (API 29+). Retained for monitoring,
 * it carries the app's traffic and outlives the screen until monitoring's stop closes it.
 */
final class ReceiverWifiConnection {
    private final ConnectivityManager connectivity;
    private final ReceiverWifiRequest request;
    private Runnable observer;
    private boolean retained, bound, open = true;

    /** Asks for the network; the answers arrive on the main thread. */
    ReceiverWifiConnection(Context context, String ssid) {
        // The application context keeps a retained lease from holding the screen.
        connectivity = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        request = new ReceiverWifiRequest(() -> {
            if (observer != null) observer.run();
        });
        // The receiver's access point has no internet, so that capability is not asked for.
        connectivity.requestNetwork(new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).build())
                .build(), request, new Handler(Looper.getMainLooper()));
    }

    ReceiverWifiRequest.State state() {
        return request.state;
    }

    boolean available() {
        return request.state == ReceiverWifiRequest.State.AVAILABLE;
    }

    /** Runs on each change of state; null stops the reports. */
    void setObserver(Runnable observer) {
        this.observer = observer;
    }

    /** Binds the app's traffic to the network and hands the lease to monitoring. */
    void retainForMonitoring(Context context) {
        bound = connectivity.bindProcessToNetwork(request.network);
        retained = true;
        MonitoringService.wifiLease = this;
    }

    boolean retainedForMonitoring() {
        return retained;
    }

    /** Gives the network back; a second close does nothing. */
    void close() {
        if (!open) return;
        open = false;
        connectivity.unregisterNetworkCallback(request);
        if (bound) connectivity.bindProcessToNetwork(null);
    }
}
