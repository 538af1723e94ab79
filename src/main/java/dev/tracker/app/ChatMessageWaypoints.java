/*
 * Derives location points to attach to chat messages, along with receipt keys that identify those
 * messages. A point comes from the active session's row for the phone or a radio device, from the
 * newest last known platform location, or from the latest incoming internet location message in a
 * conversation. Every source must pass the same freshness window and coordinate check. bindings
 * maps installation ids to radio device ids for one-to-one lookups. receipt and radioReceipt turn
 * message identity fields into stable keys with a shared prefix.
 */
package dev.tracker.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatMessageWaypoints {
    private static final String PREFIX = "chat-waypoint:";
    /**
     * Freshness window in milliseconds: a timestamp may lag the reference time by up to two
     * minutes.
     */
    private static final long AGE = 120_000L;

    private ChatMessageWaypoints() {
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("iryum", Context.MODE_PRIVATE)
                .getBoolean("chat_message_waypoints", false);
    }

    /**
     * Hashes the three fields as a JSON array into a name-based UUID, so equal inputs always give
     * the same key. The array quoting keeps ("a:b","c") distinct from ("a","b:c").
     */
    static String receipt(String scope, String source, String message) {
        return PREFIX + UUID.nameUUIDFromBytes(new JSONArray().put(scope).put(source).put(message)
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Prefers the sender installation id plus its client message id when both are usable.
     * Otherwise it keys on source id and boot id, joined by a colon, with the message id or,
     * failing that, the event id. Returns null when the event has no payload object.
     */
    static String radioReceipt(String scope, JSONObject event) {
        JSONObject payload = event.optJSONObject("payload");
        if (payload == null) return null;
        String installation = payload.optString("source_installation_id");
        String client = payload.optString("client_message_id");
        if (OnlineChatProtocol.installation(installation) && !client.isEmpty()) {
            return receipt(scope, installation, client);
        }
        String message = payload.optString("message_id");
        return receipt(scope, event.optString("source_id") + ":" + event.optString("source_boot_id"),
                message.isEmpty() ? event.optString("event_id") : message);
    }

    private static double[] point(double latitude, double longitude) {
        return FieldRouteNavigator.valid(latitude, longitude)
                ? new double[]{latitude, longitude} : null;
    }

    /**
     * Reads the device's last position in the given session, but only while that session is active
     * and the position is no older than the session start. The phone row is timed by last_seen_ms
     * and must have device type phone. Other devices are timed by position_updated_ms, must be
     * flagged fresh, and match boot_id only when a boot is given. The bind array grows to three
     * values only in that last case. The time must also pass recent.
     */
    static double[] device(
            SQLiteDatabase database,
            String session,
            String id,
            String boot,
            long now
    ) {
        boolean phone = "phone".equals(id);
        String time = phone ? "d.last_seen_ms" : "d.position_updated_ms";
        try (Cursor cursor = database.rawQuery("select d.last_lat,d.last_lon," + time
                        + " from devices d join tracking_sessions s on s.id=d.current_session_id"
                        + " where s.active=1 and s.id=? and d.device_id=?"
                        + " and d.has_position=1 and d.last_lat is not null"
                        + " and d.last_lon is not null and " + time + ">=s.started_at_ms"
                        + (phone ? " and d.device_type='phone'" : " and d.position_fresh=1"
                        + (boot == null ? "" : " and d.boot_id=?")),
                phone || boot == null ? new String[]{session, id}
                        : new String[]{session, id, boot})) {
            return cursor.moveToFirst() && recent(cursor.getLong(2), now)
                    ? point(cursor.getDouble(0), cursor.getDouble(1)) : null;
        }
    }

    /**
     * Resolves which device authored the sender's message. The phone and the receiver itself are
     * rejected, so only another radio device's position is returned, with no boot filter.
     */
    static double[] verifiedRadio(TrackerDatabase database, String sender, long now) {
        String id = ChatAvailability.current.authorDevice(
                database.receiverId(), sender, SystemClock.elapsedRealtime());
        return id == null || id.equals("phone") || id.equals(database.receiverId()) ? null
                : device(database.getReadableDatabase(), database.activeSessionId(), id, null, now);
    }

    /**
     * An installation id listed more than once is dropped, and its later entries are not re-added
     * because the set already holds it. A device id seen twice anywhere in the list, even on an
     * entry with an invalid installation, is removed as a value afterwards. Entries are kept only
     * with a non-empty device id, transport version 1 and phone_connected exactly true.
     */
    static Map<String, String> bindings(JSONArray devices) {
        Map<String, String> map = new HashMap<>();
        Set<String> installations = new HashSet<>(), deviceIds = new HashSet<>(), duplicates = new HashSet<>();
        for (int index = 0; devices != null && index < devices.length(); index++) {
            JSONObject device = devices.optJSONObject(index);
            if (device == null) continue;
            String installation = device.optString("installation_id"),
                    id = device.optString("device_id");
            if (!deviceIds.add(id)) duplicates.add(id);
            if (!OnlineChatProtocol.installation(installation)) continue;
            if (!installations.add(installation)) map.remove(installation);
            else if (!id.isEmpty() && device.optInt("app_transport_version") == 1
                    && Boolean.TRUE.equals(device.opt("phone_connected")))
                map.put(installation, id);
        }
        map.values().removeAll(duplicates);
        return map;
    }

    /**
     * The session's phone row wins. Passing "" as boot has no effect there, because the phone
     * branch never binds a boot.
     */
    static double[] own(Context context, TrackerDatabase database, long now) {
        double[] phone = device(
                database.getReadableDatabase(), database.activeSessionId(), "phone", "", now);
        if (phone != null) return phone;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Otherwise the newest last known location among the providers the app may read.
        Location newest = null;
        // getProviders(true) lists only enabled providers. The newest fix by its own timestamp
        // wins, but it is still rejected if it fails recent.
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest != null && recent(newest.getTime(), now)
                ? point(newest.getLatitude(), newest.getLongitude()) : null;
    }

    /**
     * Only the newest incoming internet location or live message in the conversation is
     * considered, so an older valid one is never used as a fallback. Its recordedAt must pass
     * recent against both now and wall.
     */
    static double[] online(
            SQLiteDatabase database,
            String owner,
            String conversation,
            String account,
            AccountIdentities identities,
            long now,
            long wall
    ) throws Exception {
        try (Cursor cursor = database.rawQuery("select payload_json from chat_messages where owner=?"
                + " and conversation_id=? and outgoing=0 and transport='internet'"
                + " and message_type in ('location','live') order by created_at_ms desc,id desc limit 1",
                new String[]{owner, conversation})) {
            if (!cursor.moveToFirst()) return null;
            JSONObject message;
            try {
                message = new JSONObject(cursor.getString(0));
            } catch (JSONException ignored) {
                return null;
            }
            // An unparsable time falls back to 0, which recent always rejects.
            long recorded = OnlineChatProtocol.time(message.optString("recordedAt"), 0L);
            if (!account.equals(message.optString("from"))
                    || !identities.owns(message.optString("to"))
                    || !recent(recorded, now) || !recent(recorded, wall)
                    || !message.isNull("revokedAt")) return null;
            boolean live = "live".equals(message.optString("kind"));
            // A live share also needs active true, no stoppedAt, and expiresAt and idleUntil both
            // later than wall. A missing time parses to 0 and fails.
            if (live && (!message.optBoolean("active") || !message.isNull("stoppedAt")
                    || OnlineChatProtocol.time(message.optString("expiresAt"), 0L) <= wall
                    || OnlineChatProtocol.time(message.optString("idleUntil"), 0L) <= wall)) return null;
            JSONObject geo = message.optJSONObject("geo");
            JSONObject geometry = geo == null ? null : geo.optJSONObject("geometry");
            JSONArray coordinates = geometry == null ? null : geometry.optJSONArray("coordinates");
            if (coordinates == null) return null;
            // For a live LineString the last vertex is taken as the current position.
            if (live && "LineString".equals(geometry.optString("type"))) {
                coordinates = coordinates.optJSONArray(coordinates.length() - 1);
            } else if (!"Point".equals(geometry.optString("type"))) return null;
            // GeoJSON stores longitude first, so the indices are swapped to build a latitude,
            // longitude pair.
            return coordinates == null || !(coordinates.opt(0) instanceof Number)
                    || !(coordinates.opt(1) instanceof Number) ? null
                    : point(coordinates.getDouble(1), coordinates.getDouble(0));
        }
    }

    /**
     * With now = 1,000,000 this accepts values from 880,000 to 1,005,000, allowing 5 s of clock
     * skew ahead. A zero or negative value is always rejected.
     */
    static boolean recent(long value, long now) {
        return value > 0 && value >= now - AGE && value <= now + 5_000L;
    }
}
