package dev.tracker.app;

// SKELETON: to be replaced.
final class OnlineChatProtocol {
    static boolean installation(String id) { throw new UnsupportedOperationException("skeleton"); }
    static long time(String iso8601, long fallback) { throw new UnsupportedOperationException("skeleton"); }
}
