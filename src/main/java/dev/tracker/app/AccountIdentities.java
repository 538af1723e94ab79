package dev.tracker.app;

// SKELETON: to be replaced.
final class AccountIdentities {
    boolean owns(String address) { throw new UnsupportedOperationException("skeleton"); }
}
