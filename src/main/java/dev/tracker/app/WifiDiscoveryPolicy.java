/*
 * Keeps the elapsed-realtime start times of recent scans, oldest first, and says how long to wait
 * until another scan fits four per two minutes. Callers ask delay before scanning and report
 * started when they scan.
 */
package dev.tracker.app;

import java.util.ArrayDeque;

/**
 * Android's foreground Wi-Fi scan throttle: at most 4 scans in 2 minutes. Counts the scans the
 * page starts, so the page waits instead of asking for a scan the phone would refuse.
 */
final class WifiDiscoveryPolicy {
    private static final int SCANS = 4;
    private static final long WINDOW_MS = 120_000;
    private final ArrayDeque<Long> starts = new ArrayDeque<>();

    /** Ms until the throttle allows the next scan, 0 when it does. */
    long delay(long elapsedNow) {
        // Drops starts that have left the window, as well as any later than now.
        starts.removeIf(t -> t <= elapsedNow - WINDOW_MS || t > elapsedNow);
        // peekFirst is the oldest start when started is called in time order. With starts at 0,
        // 10, 20 and 30 s and now at 50 s, the result is 0 + 120,000 − 50,000 = 70,000 ms.
        return starts.size() < SCANS ? 0 : starts.peekFirst() + WINDOW_MS - elapsedNow;
    }

    void started(long elapsedNow) {
        starts.addLast(elapsedNow);
    }

    /** A cached result is listed while it is no older than the throttle window. */
    static boolean isFresh(long elapsedNow, long resultElapsedMs) {
        // The check is inclusive, so a result exactly 120,000 ms old still counts as fresh.
        return elapsedNow - resultElapsedMs <= WINDOW_MS;
    }
}
