package dev.tracker.app;

// SKELETON: to be replaced.
final class FieldRouteNavigator {
    static boolean valid(double lat, double lon) { throw new UnsupportedOperationException("skeleton"); }
}
