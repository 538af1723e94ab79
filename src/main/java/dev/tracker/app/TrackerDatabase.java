/*
 * Opens a version-1 SQLite file with device, tracking-session and chat-message tables. It answers
 * two single-value lookups through one helper that returns the first column of the first row.
 */
package dev.tracker.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's local store of devices, tracking sessions and chat messages. */
final class TrackerDatabase extends SQLiteOpenHelper {
    TrackerDatabase(Context context) {
        super(context, "tracker.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Positions are stored as last_lat/last_lon alongside has_position and position_fresh
        // flags, both defaulting to 0. Times are epoch-millisecond integers.
        db.execSQL("create table devices(device_id text primary key, device_type text not null,"
                + " current_session_id text, boot_id text, has_position integer not null default 0,"
                + " last_lat real, last_lon real, position_fresh integer not null default 0,"
                + " position_updated_ms integer, last_seen_ms integer)");
        db.execSQL("create table tracking_sessions(id text primary key,"
                + " active integer not null default 0, started_at_ms integer not null)");
        db.execSQL("create table chat_messages(id integer primary key autoincrement,"
                + " owner text not null, conversation_id text not null, outgoing integer not null,"
                + " transport text not null, message_type text not null,"
                + " created_at_ms integer not null, payload_json text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The newest active session's id, or "" when none is active. */
    String activeSessionId() {
        // With several active sessions, the descending order plus the appended limit picks the
        // latest start. For example, sessions started at 100 and 200 give the one started at 200.
        String id = text("select id from tracking_sessions where active=1 order by started_at_ms desc");
        return id == null ? "" : id;
    }

    /** The receiver's own device id, or null when no receiver is stored. */
    String receiverId() {
        // The query has no order, so if several receiver rows exist the row returned is not
        // defined.
        return text("select device_id from devices where device_type=?", "receiver");
    }

    private String text(String sql, String... arguments) {
        // " limit 1" is appended to every query, so callers pass SQL without a limit of their own.
        // try-with-resources closes the cursor on every path.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql + " limit 1", arguments)) {
            // Gives null both when there is no row and when the first column holds SQL NULL.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
