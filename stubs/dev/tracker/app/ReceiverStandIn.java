// Stands in for the receiver device: its HTTP API on 127.0.0.1 (and, through ReceiverGattShadow,
// over Bluetooth), built on the app's in-memory model of that API, taking real firmware packages.
package dev.tracker.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverStandIn extends ReceiverClient.Simulated {
    private HttpServer server;
    /** Abort requests received. */
    int aborts;

    public ReceiverStandIn(String deviceId, String hardwareModel, String gpsModel) {
        super(deviceId, hardwareModel, gpsModel);
    }

    /** A package upload: the manifest, when it is for this hardware and GPS. */
    @Override
    JSONObject upload(JSONObject start) throws JSONException {
        JSONObject manifest = start.getJSONObject("manifest");
        return hardware.equals(manifest.optString("hardware_model")) && gps.equals(manifest.optString("gps_model"))
                ? manifest : null;
    }

    @Override
    public synchronized ReceiverClient.Response send(String method, String path, JSONObject body, int timeoutMs) {
        if (path.equals("/api/firmware/abort")) aborts++;
        return super.send(method, path, body, timeoutMs);
    }

    /** Serves the API over HTTP on 127.0.0.1 at a free port, which it returns. */
    public int serveHttp() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            String text = new String(ReceiverClient.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            ReceiverClient.Response answer;
            try {
                answer = send(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        text.isEmpty() ? new JSONObject() : new JSONObject(text), 0);
            } catch (JSONException e) {
                answer = error(400, "Bad JSON");
            }
            byte[] out = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // In com.sun.net.httpserver a length of 0 selects chunked encoding, so an empty body
            // is sent chunked rather than with Content-Length 0.
            exchange.sendResponseHeaders(answer.status, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        if (server != null) server.stop(0);
    }
}
