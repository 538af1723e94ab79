/*
 * Prints the launched screen's shown texts and described clickables, marking each control enabled
 * or disabled.
 */
package dev.tracker.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the Android host at the app's start: resolves the launcher activity from the manifest, launches
 * it under Robolectric and prints what its screen shows. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
        // Idles the main looper only once, so unlike a running device, work posted with a delay is
        // never run before printing.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("Screen of " + launcher.activityInfo.name + ":");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        String control = view.isClickable() || view instanceof CompoundButton
                ? "  [" + (view.isEnabled() ? "enabled" : "disabled") + " control] " : "  ";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(control + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(control + view.getContentDescription());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
