package dev.tracker.app;

import java.util.Map;

import org.json.JSONArray;

/**
 * A snapshot of the receiver's device list: which device each sender installation speaks
 * through. A snapshot older than MAX_AGE_MS answers nothing.
 */
final class ChatAvailability {
    static final long MAX_AGE_MS = 60_000L;
    static volatile ChatAvailability current = new ChatAvailability("", null, 0L);

    private final String receiver;
    private final Map<String, String> bindings;
    private final long elapsed;

    /** devices is the receiver's device list, elapsed the elapsedRealtime it was read at. */
    ChatAvailability(String receiver, JSONArray devices, long elapsed) {
        this.receiver = receiver;
        this.bindings = ChatMessageWaypoints.bindings(devices);
        this.elapsed = elapsed;
    }

    String authorDevice(String receiver, String sender, long elapsedNow) {
        return this.receiver.equals(receiver) && elapsedNow - elapsed <= MAX_AGE_MS
                ? bindings.get(sender) : null;
    }
}
