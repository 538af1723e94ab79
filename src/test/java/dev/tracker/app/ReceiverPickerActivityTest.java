/*
 * Holds the view-tree search, page-opening, Wi-Fi address and visible-text helpers that
 * ReceiverLinkTest also uses. Its test checks that each transport radio button on the chooser
 * opens its discovery page, and that the page lists the demo receiver first.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReceiverPickerActivityTest {
    /**
     * Searches depth-first in pre-order and includes root itself, so index 0 is the first match in
     * layout order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** A discovery page (picker extra) opened with these permissions granted. */
    static ReceiverPickerActivity page(String picker, String... granted) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so its create step already sees
        // them.
        shadowOf(app).grantPermissions(granted);
        // setup drives the activity through create, start and resume; the picker extra set to true
        // selects which page it shows.
        return Robolectric.buildActivity(ReceiverPickerActivity.class,
                new Intent(app, ReceiverPickerActivity.class).putExtra(picker, true)).setup().get();
    }

    /** Points the Wi-Fi route's address setting at address. */
    static void wifiAddress(String address) {
        // commit writes synchronously, so the address is in place before a page reads it.
        ReceiverClient.prefs(RuntimeEnvironment.getApplication()).edit()
                .putString("receiver_wifi_address", address).commit();
    }

    static String texts(View root) {
        StringBuilder all = new StringBuilder();
        for (TextView view : views(root, TextView.class))
            if (view.isShown()) all.append(view.getText()).append('\n');
        return all.toString();
    }

    @Test
    public void eachTransportOpensItsDiscoveryPageListingTheDemoReceiver() {
        // With no picker extra, the activity shows the transport chooser.
        ReceiverPickerActivity chooser = Robolectric.setupActivity(ReceiverPickerActivity.class);
        View root = chooser.getWindow().getDecorView();
        assertTrue(texts(root).contains("Sensor"));
        String[] extras = {"bluetooth_picker", "wifi_picker"};
        String[] titles = {"Bluetooth connection", "Wi-Fi connection"};
        List<RadioButton> transports = views(root, RadioButton.class);
        // The order of the radio buttons must match the order of extras and titles.
        assertEquals(2, transports.size());
        for (int i = 0; i < 2; i++) {
            transports.get(i).performClick();
            // Takes the activity started by the click, which is then built as a page in its own
            // right.
            Intent started = shadowOf(chooser).getNextStartedActivity();
            assertTrue(started.getBooleanExtra(extras[i], false));
            ActivityController<ReceiverPickerActivity> page =
                    Robolectric.buildActivity(ReceiverPickerActivity.class, started).setup();
            View pageRoot = page.get().getWindow().getDecorView();
            assertTrue(texts(pageRoot).contains(titles[i]));
            ListView list = views(pageRoot, ListView.class).get(0);
            assertEquals("VZ-DEMO", list.getAdapter().getItem(0));
        }
    }
}
