package dev.tracker.app;

import android.content.Context;

// SKELETON: to be replaced.
final class ReceiverWifiConnection {
    ReceiverWifiRequest.State state() { throw new UnsupportedOperationException("skeleton"); }
    boolean available() { throw new UnsupportedOperationException("skeleton"); }
    void setObserver(Runnable observer) { }
    void retainForMonitoring(Context context) { throw new UnsupportedOperationException("skeleton"); }
    boolean retainedForMonitoring() { return false; }
    void close() { }
}
