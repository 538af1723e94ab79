package dev.tracker.app;

import android.content.Context;

/** The app's strings, read from the application context that a screen or the service hands over. */
final class AppLanguage {
    private static Context context;

    private AppLanguage() {
    }

    static void attach(Context any) {
        context = any.getApplicationContext();
    }

    static String tr(int id) {
        return context.getString(id);
    }
}
