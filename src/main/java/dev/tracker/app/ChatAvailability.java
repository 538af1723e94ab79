package dev.tracker.app;

// SKELETON: to be replaced.
final class ChatAvailability {
    static volatile ChatAvailability current = new ChatAvailability();
    String authorDevice(String receiver, String sender, long elapsedNow) { throw new UnsupportedOperationException("skeleton"); }
}
