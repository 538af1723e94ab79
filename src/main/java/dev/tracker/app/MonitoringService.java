package dev.tracker.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be replaced.
public final class MonitoringService extends Service {
    static boolean isConnectionReady() { return false; }
    static boolean isUserStopped(Context context) { return false; }
    static void stopForUser(Context context) { }
    @Override public IBinder onBind(Intent intent) { return null; }
}
