/*
 * Holds the states a receiver Wi-Fi network request passes through.
 */
package dev.tracker.app;

/** A request for the receiver's Wi-Fi network. */
final class ReceiverWifiRequest {
    enum State { REQUESTING, AVAILABLE, FAILED }
}
