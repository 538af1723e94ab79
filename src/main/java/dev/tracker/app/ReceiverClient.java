package dev.tracker.app;

import android.content.Context;
import java.io.IOException;
import org.json.JSONObject;

// SKELETON: to be replaced.
final class ReceiverClient {
    static final class Response {
        boolean successful() { throw new UnsupportedOperationException("skeleton"); }
        JSONObject json() throws Exception { throw new UnsupportedOperationException("skeleton"); }
    }
    ReceiverClient(Context context) { }
    static void select(Context context, boolean ble, String address, String name) { throw new UnsupportedOperationException("skeleton"); }
    static String selectedAddress(Context context) { throw new UnsupportedOperationException("skeleton"); }
    static boolean usesBle(Context context) { throw new UnsupportedOperationException("skeleton"); }
    Response getConfig() throws IOException { throw new UnsupportedOperationException("skeleton"); }
    Response request(String method, String path, JSONObject body, int timeoutMs) throws IOException { throw new UnsupportedOperationException("skeleton"); }
    static String errorMessage(Response response) { throw new UnsupportedOperationException("skeleton"); }
    static void stop() { }
    static void resume() { }
    void setBulkTransfer(boolean bulk) { }
    static boolean isConnected(Context context) { return false; }
    static String connectionStatus(Context context) { return ""; }
}
