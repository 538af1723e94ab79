/*
 * Tests the path from tapping a receiver on a picker page to the result of the connection attempt.
 * The tap shows a dialog and starts a monitoring service by intent. settle runs that service by
 * hand, pumps the main looper until the dialog closes, and returns the activity the page then
 * launched, if any. The tests cover the demo receiver on both pages, a Bluetooth receiver answered
 * through ReceiverGattShadow, and a Wi-Fi address that refuses connections, followed by a Cancel.
 */
package dev.tracker.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static dev.tracker.app.ReceiverPickerActivityTest.page;
import static dev.tracker.app.ReceiverPickerActivityTest.views;
import static dev.tracker.app.ReceiverPickerActivityTest.wifiAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverLinkTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks every list row whose adapter item equals label, not only the first. The assertion
     * then requires that the click opened a dialog that is still showing.
     */
    private static void tap(ReceiverPickerActivity page, String label) {
        ListView list = views(page.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Runs the monitoring service the picker started, as Android would, until the attempt ends. */
    private Intent settle(ReceiverPickerActivity page) throws InterruptedException {
        // Consumes the recorded start-service intent, so a later call sees the next one.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("dev.tracker.app.START_MONITORING", service.getAction());
        // Robolectric records started services but never runs them, so the test builds the service
        // from that intent and delivers one start command with start id 1.
        Robolectric.buildService(MonitoringService.class, service).create().startCommand(0, 1);
        // Runs at most 500 rounds of 10 ms looper time plus 10 ms of real sleep for background
        // work, about 5 s in all, before the assertion below fails.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Gives null when the attempt launched no activity, as in the unreachable case.
        return shadowOf(page).getNextStartedActivity();
    }

    private static String closedPort() throws Exception {
        // Port 0 binds a free port, which is closed again when the try block ends, so the address
        // most likely refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    public void demoReceiverOnEitherPageOpensItsSettingsWithoutNetwork() throws Exception {
        // Points Wi-Fi at a refusing port, so the demo can only pass if it never uses the network.
        wifiAddress(closedPort());
        for (String picker : new String[] {"wifi_picker", "bluetooth_picker"}) {
            ReceiverPickerActivity page = page(picker, ACCESS_FINE_LOCATION);
            tap(page, "VZ-DEMO");
            assertEquals(DeviceSettingsActivity.class.getName(), settle(page).getComponent().getClassName());
        }
        // The stored status comes from the last attempt, which was made on the Bluetooth page.
        assertEquals("Connected to VZ-DEMO over Bluetooth", ReceiverClient.connectionStatus(app));
    }

    @Test
    @Config(shadows = ReceiverGattShadow.class)
    public void bluetoothReceiverFoundNearbyAnswersOverGatt() throws Exception {
        ReceiverGattShadow.receiver = new ReceiverStandIn("RX-0042", "V2", "M10");
        ReceiverPickerActivity page = page("bluetooth_picker", ACCESS_FINE_LOCATION);
        // Adds a scanned-looking entry, so the tap targets this address rather than the demo.
        page.addDevice("AA:BB:CC:DD:EE:42", "VZ-0042", "-60 dBm");
        tap(page, "VZ-0042");
        assertEquals(DeviceSettingsActivity.class.getName(), settle(page).getComponent().getClassName());
        assertEquals("RX-0042 · Connected to VZ-0042 over Bluetooth", page.status.getText().toString());
    }

    @Test
    public void unreachableReceiverShowsTheLinkStatusAndCancelStopsMonitoring() throws Exception {
        wifiAddress(closedPort());
        ReceiverPickerActivity page = page("wifi_picker", ACCESS_FINE_LOCATION);
        ImageButton refresh = null;
        // The last button with this description wins.
        for (ImageButton button : views(page.getWindow().getDecorView(), ImageButton.class))
            if ("Search again".contentEquals(button.getContentDescription())) refresh = button;
        refresh.performClick();
        assertNull(settle(page));
        assertEquals("Not connected", page.status.getText().toString());
        // The on-screen status must match the stored status.
        assertEquals(ReceiverClient.connectionStatus(page), page.status.getText().toString());

        // The second attempt is canceled before settle, so its service is never run here.
        refresh.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (Button button : views(dialog.getWindow().getDecorView(), Button.class))
            if (button.getText().toString().equals("Cancel")) button.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Connection canceled", page.status.getText().toString());
        assertTrue(MonitoringService.isUserStopped(page));
    }
}
