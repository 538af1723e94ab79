package dev.tracker.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// SKELETON: to be replaced.
final class TrackerDatabase extends SQLiteOpenHelper {
    TrackerDatabase(Context context) { super(context, "tracker.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase db) { }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { }
    String activeSessionId() { throw new UnsupportedOperationException("skeleton"); }
    String receiverId() { throw new UnsupportedOperationException("skeleton"); }
}
