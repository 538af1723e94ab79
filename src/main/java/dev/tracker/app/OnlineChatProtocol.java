package dev.tracker.app;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.regex.Pattern;

/** Field formats of the online chat's messages. */
final class OnlineChatProtocol {
    private static final Pattern INSTALLATION =
            Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private OnlineChatProtocol() {
    }

    static boolean installation(String id) {
        return INSTALLATION.matcher(id).matches();
    }

    /** Epoch ms of an ISO 8601 time with offset, or fallback when empty or unparsable. */
    static long time(String iso8601, long fallback) {
        try {
            return OffsetDateTime.parse(iso8601).toInstant().toEpochMilli();
        } catch (DateTimeParseException unparsable) {
            return fallback;
        }
    }
}
