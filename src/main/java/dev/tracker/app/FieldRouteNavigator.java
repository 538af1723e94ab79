package dev.tracker.app;

final class FieldRouteNavigator {
    private FieldRouteNavigator() {
    }

    /** Finite and within ±90° latitude and ±180° longitude. */
    static boolean valid(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon)
                && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
    }
}
