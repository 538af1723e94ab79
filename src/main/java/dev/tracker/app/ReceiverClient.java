package dev.tracker.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the selected receiver: the in-app demo receiver, HTTP over Wi-Fi or a GATT link over
 * Bluetooth. The link is shared by all instances; the monitoring service opens it.
 */
final class ReceiverClient {
    static final UUID SERVICE = UUID.fromString("6e400001-7a3c-4b8e-9f1d-2c5a8b0e4d10");
    static final UUID REQUEST = UUID.fromString("6e400002-7a3c-4b8e-9f1d-2c5a8b0e4d10");
    static final UUID RESPONSE = UUID.fromString("6e400003-7a3c-4b8e-9f1d-2c5a8b0e4d10");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Held for a whole request, so only one request is on the link at a time. */
    private static final Object LOCK = new Object();
    private static volatile Link link;
    private static boolean stopped;
    /** Bumped by stop(), so a link that finishes opening after a stop is closed, not kept. */
    private static int epoch;
    private final Context context;

    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean successful() {
            return status / 100 == 2;
        }

        JSONObject json() throws JSONException {
            return new JSONObject(body);
        }
    }

    interface Link {
        Response send(String method, String path, JSONObject body, int timeoutMs) throws IOException;

        default void close() {
        }
    }

    ReceiverClient(Context context) {
        this.context = context.getApplicationContext();
    }

    static void select(Context context, boolean ble, String address, String name) {
        prefs(context).edit().putBoolean("receiver_ble", ble).putString("receiver_address", address)
                .putString("receiver_name", name).apply();
    }

    static String selectedAddress(Context context) {
        return prefs(context).getString("receiver_address", "");
    }

    static boolean usesBle(Context context) {
        return prefs(context).getBoolean("receiver_ble", false);
    }

    Response getConfig() throws IOException {
        return request("GET", "/api/config", new JSONObject(), 5_000);
    }

    Response request(String method, String path, JSONObject body, int timeoutMs) throws IOException {
        synchronized (LOCK) {
            Link open = open(context);
            try {
                return open.send(method, path, body, timeoutMs);
            } catch (IOException e) {
                // A failed link is dropped; the next request opens a new one.
                synchronized (ReceiverClient.class) {
                    if (link == open) link = null;
                }
                open.close();
                throw e;
            }
        }
    }

    static String errorMessage(Response response) {
        try {
            return response.json().getString("error");
        } catch (JSONException e) {
            return "Receiver error " + response.status;
        }
    }

    /** The open link; when there is none, one is opened for the selected route. */
    static Link open(Context context) throws IOException {
        synchronized (LOCK) {
            Link open = link;
            if (open != null) return open;
            int opening;
            synchronized (ReceiverClient.class) {
                if (stopped) throw new IOException("Receiver link stopped");
                opening = epoch;
            }
            SharedPreferences p = prefs(context);
            String address = selectedAddress(context);
            if (address.equals("DEMO") || p.getString("receiver_name", "").equals("VZ-DEMO")) {
                open = new Simulated("VZ-DEMO", "V2", "M10");
            } else if (usesBle(context)) {
                open = new Gatt(context, address);
            } else {
                open = new Http("http://" + p.getString("receiver_wifi_address", "192.168.4.1"));
            }
            synchronized (ReceiverClient.class) {
                if (opening == epoch) return link = open;
            }
            open.close();
            throw new IOException("Receiver link stopped");
        }
    }

    static void stop() {
        Link open;
        synchronized (ReceiverClient.class) {
            stopped = true;
            epoch++;
            open = link;
            link = null;
        }
        if (open != null) open.close();
    }

    static synchronized void resume() {
        stopped = false;
    }

    void setBulkTransfer(boolean bulk) {
        Link open = link;
        if (open instanceof Gatt) {
            ((Gatt) open).gatt.requestConnectionPriority(bulk ? BluetoothGatt.CONNECTION_PRIORITY_HIGH
                    : BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
    }

    static boolean isConnected(Context context) {
        return prefs(context).contains("receiver_ble") && MonitoringService.isConnectionReady() && link != null;
    }

    static String connectionStatus(Context context) {
        SharedPreferences p = prefs(context);
        String name = p.getString("receiver_name", "");
        if (name.isEmpty()) name = AppLanguage.tr(R.string.ui_receiver);
        // A link that failed after monitoring opened it counts as not connected.
        if (!p.contains("receiver_ble") || !MonitoringService.isRunning()
                || MonitoringService.isConnectionReady() && link == null) {
            return AppLanguage.tr(R.string.ui_not_connected);
        }
        if (!MonitoringService.isConnectionReady()) return AppLanguage.tr(R.string.ui_connecting_to) + name + "…";
        return AppLanguage.tr(R.string.ui_connected_to) + name
                + AppLanguage.tr(usesBle(context) ? R.string.ui_over_bluetooth : R.string.ui_over_wi_fi);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) all.write(buffer, 0, n);
        return all.toByteArray();
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("iryum", Context.MODE_PRIVATE);
    }

    /** Wi-Fi: one HTTP request with a JSON body per call. */
    private static final class Http implements Link {
        private final String base;

        Http(String base) {
            this.base = base;
        }

        @Override
        public Response send(String method, String path, JSONObject body, int timeoutMs) throws IOException {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
                try {
                    c.setConnectTimeout(timeoutMs);
                    c.setReadTimeout(timeoutMs);
                    c.setRequestMethod(method);
                    if (!method.equals("GET")) {
                        c.setDoOutput(true);
                        c.setRequestProperty("Content-Type", "application/json");
                        try (OutputStream out = c.getOutputStream()) {
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int status = c.getResponseCode();
                    InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                    return new Response(status, in == null ? "{}" : new String(readAll(in), StandardCharsets.UTF_8));
                } finally {
                    c.disconnect();
                }
            } catch (IOException e) {
                throw new IOException("Receiver unreachable: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Bluetooth: a request is one JSON line written to REQUEST in pieces of MTU−3 bytes, each after
     * the previous write is confirmed; the answer line arrives in notifications on RESPONSE.
     */
    private static final class Gatt extends BluetoothGattCallback implements Link {
        private final CountDownLatch opened = new CountDownLatch(1);
        private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        private volatile boolean ready;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic request;
        private int mtu = 23, written;
        private byte[] message = new byte[0];

        Gatt(Context context, String address) throws IOException {
            try {
                gatt = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(address)
                        .connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
                if (opened.await(20, TimeUnit.SECONDS) && ready) return;
            } catch (RuntimeException | InterruptedException e) {
                close();
                throw new IOException("BLE connection failed: " + e.getMessage(), e);
            }
            close();
            throw new IOException("BLE connection to " + address + " failed");
        }

        @Override
        public Response send(String method, String path, JSONObject body, int timeoutMs) throws IOException {
            try {
                answers.clear();
                synchronized (this) {
                    message = (new JSONObject().put("method", method).put("path", path).put("body", body) + "\n")
                            .getBytes(StandardCharsets.UTF_8);
                    written = 0;
                    writeNext(gatt);
                }
                String line = answers.poll(timeoutMs, TimeUnit.MILLISECONDS);
                if (line == null) throw new IOException("BLE no answer");
                if (line.isEmpty()) throw new IOException("BLE link lost");
                JSONObject answer = new JSONObject(line);
                return new Response(answer.getInt("status"), String.valueOf(answer.opt("body")));
            } catch (JSONException | InterruptedException e) {
                throw new IOException("BLE " + e.getMessage(), e);
            }
        }

        @Override
        public void close() {
            lost();
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        private synchronized void writeNext(BluetoothGatt g) {
            if (written == message.length) return;
            int end = Math.min(message.length, written + mtu - 3);
            request.setValue(Arrays.copyOfRange(message, written, end));
            written = end;
            if (!g.writeCharacteristic(request)) lost();
        }

        private void lost() {
            ready = false;
            opened.countDown();
            answers.offer("");
        }

        // Callbacks may come before connectGatt returns, so they use the gatt they are given.
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (status == BluetoothGatt.GATT_SUCCESS && state == BluetoothProfile.STATE_CONNECTED) g.requestMtu(517);
            else lost();
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu;
            g.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            if (service == null) {
                lost();
                return;
            }
            request = service.getCharacteristic(REQUEST);
            BluetoothGattCharacteristic response = service.getCharacteristic(RESPONSE);
            g.setCharacteristicNotification(response, true);
            BluetoothGattDescriptor cccd = response.getDescriptor(CCCD);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            ready = status == BluetoothGatt.GATT_SUCCESS;
            opened.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) writeNext(g);
            else lost();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            synchronized (incoming) {
                for (byte b : c.getValue()) {
                    if (b != '\n') {
                        incoming.write(b);
                        continue;
                    }
                    answers.offer(new String(incoming.toByteArray(), StandardCharsets.UTF_8));
                    incoming.reset();
                }
            }
        }
    }

    /**
     * The receiver's API answered in memory: the demo receiver, whose simulated upload reports
     * firmware 108 once finished. The tests' receiver stand-in extends it.
     */
    static class Simulated implements Link {
        public volatile double batteryV = 8.0;
        final String deviceId, hardware, gps;
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        int code = 107;
        String version = "1.0.7";
        private String token = "";
        /** The upload under way: its size, and the code and version that finish installs. */
        private JSONObject upload;

        Simulated(String deviceId, String hardware, String gps) {
            this.deviceId = deviceId;
            this.hardware = hardware;
            this.gps = gps;
        }

        /** The upload that a start request asks for (size, code, version), or null when refused. */
        JSONObject upload(JSONObject start) throws JSONException {
            return start.optBoolean("simulated") ? new JSONObject().put("size", start.getInt("size"))
                    .put("code", 108).put("version", "1.0.8") : null;
        }

        @Override
        public synchronized Response send(String method, String path, JSONObject body, int timeoutMs) {
            try {
                switch (method + " " + path) {
                    case "GET /api/config":
                        return ok(new JSONObject().put("device_id", deviceId).put("config_revision", 1)
                                .put("firmware_code", code).put("firmware_version", version)
                                .put("ota_boot_confirmed", true).put("hardware_model", hardware)
                                .put("gps_model", gps).put("battery_v", batteryV).put("battery_cells", 2));
                    case "POST /api/firmware/start":
                        if (!deviceId.equals(body.optString("device_id")) || body.optLong("config_revision") != 1) {
                            return error(409, "Device or settings changed");
                        }
                        upload = upload(body);
                        if (upload == null || upload.optInt("size") <= 0) return error(400, "Firmware refused");
                        token = UUID.randomUUID().toString().replace("-", "");
                        image.reset();
                        return ok(new JSONObject().put("token", token).put("chunk_size", 2048));
                    case "POST /api/firmware/chunk":
                        if (!uploading(body)) return error(409, "No such upload");
                        byte[] data = Base64.decode(body.getString("data"), Base64.DEFAULT);
                        if (body.getInt("offset") != image.size() || image.size() + data.length > upload.getInt("size")) {
                            return error(409, "Wrong offset");
                        }
                        image.write(data, 0, data.length);
                        return ok(new JSONObject().put("offset", image.size()));
                    case "POST /api/firmware/finish":
                        if (!uploading(body) || image.size() != upload.getInt("size")) return error(409, "Upload incomplete");
                        code = upload.getInt("code");
                        version = upload.getString("version");
                        token = "";
                        return ok(new JSONObject());
                    case "POST /api/firmware/abort":
                        if (!uploading(body)) return error(409, "No such upload");
                        token = "";
                        return ok(new JSONObject());
                    default:
                        return error(404, "Unknown request");
                }
            } catch (JSONException | IllegalArgumentException e) {
                return error(400, "Bad request");
            }
        }

        private boolean uploading(JSONObject body) {
            return !token.isEmpty() && token.equals(body.optString("token"));
        }

        private static Response ok(JSONObject body) {
            return new Response(200, body.toString());
        }

        static Response error(int status, String message) {
            return new Response(status, "{\"error\":" + JSONObject.quote(message) + "}");
        }
    }
}
