package dev.tracker.app;

import java.util.HashSet;
import java.util.Set;

/** The addresses the signed-in account answers to. */
final class AccountIdentities {
    private final Set<String> addresses;

    AccountIdentities(Set<String> addresses) {
        this.addresses = new HashSet<>(addresses);
    }

    boolean owns(String address) {
        return addresses.contains(address);
    }
}
