package dev.tracker.app;

import android.app.Activity;
import android.os.Bundle;

/** Base of the app's screens: hands the context to AppLanguage before the screen builds its views. */
abstract class LocalizedActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        AppLanguage.attach(this);
        super.onCreate(state);
    }
}
