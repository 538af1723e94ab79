/*
 * Checks how ChatMessageWaypoints picks a position to attach to a chat message. The sources are a
 * tracker row of the active session, a tracker bound to the sender in a fresh ChatAvailability
 * snapshot, the phone's own row or last known location, and the newest online location message. It
 * also checks receipt keys and installation bindings. Each test starts from a fresh database with
 * one active session s1 and one inactive session s0.
 */
package dev.tracker.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageWaypointsTest {
    /**
     * A fixed epoch-millisecond clock passed to the code under test, so freshness limits are
     * measured from it and not from the wall clock.
     */
    private static final long NOW = 1_700_000_000_000L;
    /**
     * Installation ids in UUID form; the bindings check shows that a value not in this form is
     * dropped.
     */
    private static final String U1 = "0f8fad5b-d9cb-469f-a165-70867728950e",
            U2 = "7c9e6679-7425-40de-944b-e07fc1f90ae7", U3 = "16fd2706-8baf-433b-82eb-8c7fada847da";
    private final Context context = RuntimeEnvironment.getApplication();
    private TrackerDatabase database;
    private SQLiteDatabase db;
    /**
     * Incremented before each insert, so every chat message row is newer than the one before it.
     */
    private long created;

    @Before
    public void open() {
        database = new TrackerDatabase(context);
        db = database.getWritableDatabase();
        // s1 is active and started ten minutes before NOW; s0 is inactive and started earlier.
        row("tracking_sessions", "id", "s1", "active", 1, "started_at_ms", NOW - 600_000);
        row("tracking_sessions", "id", "s0", "active", 0, "started_at_ms", NOW - 900_000);
    }

    private void row(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Every value is stored as its string form; SQLite's column affinity turns numeric text in
        // integer and real columns back into numbers.
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        db.insertOrThrow(table, null, values);
    }

    /** A device at (lat, 10) whose position was updated at updated and that was last seen at seen. */
    private void device(String id, String type, String session, int fresh, long updated, long seen, double lat) {
        // Every row uses boot id b1 and longitude 10, so expected results read {lat, 10}.
        row("devices", "device_id", id, "device_type", type, "current_session_id", session, "boot_id", "b1",
                "has_position", 1, "last_lat", lat, "last_lon", 10.0, "position_fresh", fresh,
                "position_updated_ms", updated, "last_seen_ms", seen);
    }

    private static JSONObject binding(String installation, String id) throws Exception {
        // One entry of the device list given to ChatAvailability and to bindings, pairing an
        // installation with a device id.
        return new JSONObject().put("installation_id", installation).put("device_id", id)
                .put("app_transport_version", 1).put("phone_connected", true);
    }

    @Test
    public void deviceGivesOnlyFreshPositionsOfTheActiveSession() {
        device("t1", "tracker", "s1", 1, NOW - 1_000, NOW - 1_000, 1);
        // Updated 121 s before NOW, one second past a two-minute limit. It is refused even though
        // it was last seen recently.
        device("stale", "tracker", "s1", 1, NOW - 121_000, NOW - 1_000, 2);
        device("old-session", "tracker", "s0", 1, NOW - 1_000, NOW - 1_000, 3);
        device("unfresh", "tracker", "s1", 0, NOW - 1_000, NOW - 1_000, 4);
        device("phone", "phone", "s1", 0, NOW - 500_000, NOW - 1_000, 5);
        // Results are {lat, lon}, and delta 0 demands exact values.
        assertArrayEquals(new double[]{1, 10}, ChatMessageWaypoints.device(db, "s1", "t1", "b1", NOW), 0);
        // A null boot id skips the boot check, while b2 differs from the stored b1 and is refused.
        assertArrayEquals(new double[]{1, 10}, ChatMessageWaypoints.device(db, "s1", "t1", null, NOW), 0);
        assertNull(ChatMessageWaypoints.device(db, "s1", "t1", "b2", NOW));
        for (String id : new String[]{"stale", "old-session", "unfresh"})
            assertNull(id, ChatMessageWaypoints.device(db, "s1", id, null, NOW));
        // The phone is read on last_seen_ms, whatever its position flags, but only as a phone.
        assertArrayEquals(new double[]{5, 10}, ChatMessageWaypoints.device(db, "s1", "phone", "x", NOW), 0);
        db.delete("devices", "device_id=?", new String[]{"phone"});
        // Re-inserted as a tracker with values that pass for t1, yet the lookup gives null.
        device("phone", "tracker", "s1", 1, NOW - 1_000, NOW - 1_000, 5);
        assertNull(ChatMessageWaypoints.device(db, "s1", "phone", null, NOW));
    }

    @Test
    public void verifiedRadioGivesTheTrackerBoundToTheSenderInAFreshSnapshot() throws Exception {
        device("r1", "receiver", "s1", 1, NOW - 1_000, NOW - 1_000, 1);
        device("t1", "tracker", "s1", 1, NOW - 1_000, NOW - 1_000, 2);
        device("phone", "phone", "s1", 1, NOW - 1_000, NOW - 1_000, 3);
        JSONArray devices = new JSONArray().put(binding(U1, "t1")).put(binding(U2, "phone"))
                .put(binding(U3, "r1"));
        // The snapshot names r2 while the stored receiver is r1, and no position comes back.
        ChatAvailability.current = new ChatAvailability("r2", devices, SystemClock.elapsedRealtime());
        assertNull(ChatMessageWaypoints.verifiedRadio(database, U1, NOW));
        ChatAvailability.current = new ChatAvailability("r1", devices, SystemClock.elapsedRealtime());
        // U1 is bound to t1, whose latitude 2 is returned.
        assertArrayEquals(new double[]{2, 10}, ChatMessageWaypoints.verifiedRadio(database, U1, NOW), 0);
        // An unknown installation, one bound to the phone and one bound to the receiver all give
        // null.
        for (String sender : new String[]{"1b4e28ba-2fa1-11d2-883f-0016d3cca427", U2, U3})
            assertNull(sender, ChatMessageWaypoints.verifiedRadio(database, sender, NOW));
        // The snapshot's time came from SystemClock.elapsedRealtime, so moving the shadow clock
        // past MAX_AGE_MS makes it too old.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ChatAvailability.MAX_AGE_MS + 1));
        assertNull(ChatMessageWaypoints.verifiedRadio(database, U1, NOW));
    }

    @Test
    public void ownPrefersThePhoneRowThenTheNewestRecentLastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no phone row and no last known location there is nothing to give.
        assertNull(ChatMessageWaypoints.own(context, database, NOW));
        // A GPS fix 121 s old is refused.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(NOW - 121_000, 1));
        assertNull(ChatMessageWaypoints.own(context, database, NOW));
        // A passive fix 1 s old is accepted. Its longitude 20 from location() tells it apart from
        // database rows at 10.
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location(NOW - 1_000, 2));
        assertArrayEquals(new double[]{2, 20}, ChatMessageWaypoints.own(context, database, NOW), 0);
        // Once a fresh phone row exists, it is chosen over the last known location.
        device("phone", "phone", "s1", 1, NOW - 1_000, NOW - 1_000, 3);
        assertArrayEquals(new double[]{3, 10}, ChatMessageWaypoints.own(context, database, NOW), 0);
    }

    private static Location location(long time, double lat) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLatitude(lat);
        location.setLongitude(20);
        return location;
    }

    private double[] online(JSONObject message, String type) throws Exception {
        // Rows accumulate across calls. A null after earlier accepted rows therefore shows that a
        // refused newest message is not passed over in favour of an older one.
        row("chat_messages", "owner", "me", "conversation_id", "c", "outgoing", 0, "transport", "internet",
                "message_type", type, "created_at_ms", ++created, "payload_json", message);
        // The user's identities are me@a and me@b; message() addresses me@b, so it matches one of
        // them.
        return ChatMessageWaypoints.online(db, "me", "c", "acct", new AccountIdentities(Set.of("me@a", "me@b")),
                NOW, NOW);
    }

    private static JSONObject message(String type, Object coordinates) throws Exception {
        // GeoJSON coordinates are [lon, lat], so a Point at [10,45] comes back as {45, 10}.
        return new JSONObject().put("from", "acct").put("to", "me@b")
                .put("recordedAt", Instant.ofEpochMilli(NOW - 1_000).toString())
                .put("geo", new JSONObject().put("geometry",
                        new JSONObject().put("type", type).put("coordinates", coordinates)));
    }

    private static JSONObject live() throws Exception {
        String later = Instant.ofEpochMilli(NOW + 60_000).toString();
        // The last LineString coordinate [11,46] is the one returned, as {46, 11}.
        return message("LineString", new JSONArray("[[10,45],[11,46]]")).put("kind", "live")
                .put("active", true).put("expiresAt", later).put("idleUntil", later);
    }

    @Test
    public void onlineGivesTheNewestLiveOrPointMessageFromTheAccountToTheUser() throws Exception {
        assertArrayEquals(new double[]{45, 10}, online(message("Point", new JSONArray("[10,45]")), "location"), 0);
        assertArrayEquals(new double[]{46, 11}, online(live(), "live"), 0);
        String past = Instant.ofEpochMilli(NOW - 1).toString();
        // Refused messages, in order: revoked, stopped, expired, idle past its deadline, recorded
        // 121 s ago, and addressed to someone else.
        JSONObject[] refused = {
                message("Point", new JSONArray("[10,45]")).put("revokedAt", past),
                live().put("stoppedAt", past),
                live().put("expiresAt", past),
                live().put("idleUntil", past),
                live().put("recordedAt", Instant.ofEpochMilli(NOW - 121_000).toString()),
                live().put("to", "other@a"),
        };
        for (JSONObject message : refused) assertNull(message.toString(), online(message, "live"));
    }

    @Test
    public void receiptsKeepFieldsApartAndBindingsDropRepeats() throws Exception {
        assertEquals(ChatMessageWaypoints.receipt("s", "a", "m"), ChatMessageWaypoints.receipt("s", "a", "m"));
        // Receipt keys keep their fields apart; joining the parts with ":" alone would make these
        // two equal.
        assertNotEquals(ChatMessageWaypoints.receipt("s", "a:b", "c"), ChatMessageWaypoints.receipt("s", "a", "b:c"));
        JSONObject event = new JSONObject().put("source_id", "t1").put("source_boot_id", "b1").put("event_id", "e1")
                .put("payload", new JSONObject().put("message_id", "m1"));
        // Without installation fields, the author part is source_id:source_boot_id and the message
        // part is the payload's message_id.
        assertEquals(ChatMessageWaypoints.receipt("s", "t1:b1", "m1"), ChatMessageWaypoints.radioReceipt("s", event));
        event.getJSONObject("payload").put("source_installation_id", U1).put("client_message_id", "c1");
        // Once the payload carries source_installation_id and client_message_id, those are used
        // instead.
        assertEquals(ChatMessageWaypoints.receipt("s", U1, "c1"), ChatMessageWaypoints.radioReceipt("s", event));
        // A payload that is not an object gives no receipt.
        assertNull(ChatMessageWaypoints.radioReceipt("s", event.put("payload", "none")));
        // U2 is bound to two devices and t4 to two installations, one of them malformed. Only the
        // one-to-one pair U1–t1 survives.
        JSONArray devices = new JSONArray().put(binding(U1, "t1")).put(binding(U2, "t2")).put(binding(U2, "t3"))
                .put(binding(U3, "t4")).put(binding("not-an-installation", "t4"));
        assertEquals(Map.of(U1, "t1"), ChatMessageWaypoints.bindings(devices));
    }
}
