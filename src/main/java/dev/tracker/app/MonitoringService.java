package dev.tracker.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Foreground service that keeps the link to the selected receiver open. */
public final class MonitoringService extends Service {
    /** The Wi-Fi lease kept for monitoring; stopForUser closes it. */
    static ReceiverWifiConnection wifiLease;
    private static volatile boolean running, ready;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        AppLanguage.attach(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "monitoring", AppLanguage.tr(R.string.ui_receiver_monitoring), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, "monitoring").setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(AppLanguage.tr(R.string.ui_receiver_monitoring)).build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(1, notification);
        }
        running = true;
        ready = false;
        // Opening may wait for a Bluetooth connection, so it runs off the main thread.
        executor.execute(() -> {
            try {
                ReceiverClient.open(this);
                ready = running;
            } catch (IOException ignored) {
                // Not ready: the screen that started monitoring times out and says so.
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        ready = false;
        executor.shutdownNow();
        super.onDestroy();
    }

    static boolean isConnectionReady() {
        return ready;
    }

    static boolean isRunning() {
        return running;
    }

    static boolean isUserStopped(Context context) {
        return ReceiverClient.prefs(context).getBoolean("monitoring_user_stopped", false);
    }

    static void stopForUser(Context context) {
        ReceiverClient.prefs(context).edit().putBoolean("monitoring_user_stopped", true).apply();
        running = false;
        ready = false;
        context.stopService(new Intent(context, MonitoringService.class));
        if (wifiLease != null) {
            wifiLease.close();
            wifiLease = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
