package dev.tracker.app;

// SKELETON: to be replaced.
final class ReceiverWifiRequest {
    enum State { REQUESTING, AVAILABLE, FAILED }
}
