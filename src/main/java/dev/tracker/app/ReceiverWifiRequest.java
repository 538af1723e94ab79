package dev.tracker.app;

import android.net.ConnectivityManager;
import android.net.Network;

/** The callback of a request for the receiver's Wi-Fi network: keeps the answer and reports it. */
final class ReceiverWifiRequest extends ConnectivityManager.NetworkCallback {
    enum State { REQUESTING, AVAILABLE, FAILED }

    private final Runnable changed;
    State state = State.REQUESTING;
    Network network;

    ReceiverWifiRequest(Runnable changed) {
        this.changed = changed;
    }

    @Override
    public void onAvailable(Network available) {
        network = available;
        state = State.AVAILABLE;
        changed.run();
    }

    /** The user refused the network, or it was not found. */
    @Override
    public void onUnavailable() {
        state = State.FAILED;
        changed.run();
    }
}
