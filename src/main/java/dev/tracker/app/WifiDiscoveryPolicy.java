package dev.tracker.app;

// SKELETON: to be replaced.
final class WifiDiscoveryPolicy {
    long delay(long elapsedNow) { throw new UnsupportedOperationException("skeleton"); }
    static boolean isFresh(long elapsedNow, long resultElapsedMs) { throw new UnsupportedOperationException("skeleton"); }
}
