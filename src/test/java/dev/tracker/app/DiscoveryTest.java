/*
 * Drives ReceiverPickerActivity for Bluetooth and Wi-Fi discovery. The tests cover scan listing,
 * scan failure, the permission and Bluetooth-off flows, the Wi-Fi scan throttle countdown, and
 * leasing a picked Wi-Fi network before the settings screen opens. Time moves by idling the paused
 * main looper, and Robolectric shadows supply scan results, Bluetooth state and network callbacks.
 */
package dev.tracker.app;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static dev.tracker.app.ReceiverPickerActivityTest.texts;
import static dev.tracker.app.ReceiverPickerActivityTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private ReceiverPickerActivity page(String picker, String... granted) {
        // Each page starts with Bluetooth on and an empty Wi-Fi result list.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        return ReceiverPickerActivityTest.page(picker, granted);
    }

    private static void idle(long ms) {
        // idleFor moves the looper's clock forward and runs every task that falls due, so delayed
        // timeouts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String shown(Activity page) {
        return texts(page.getWindow().getDecorView());
    }

    private static ListView list(Activity page) {
        return views(page.getWindow().getDecorView(), ListView.class).get(0);
    }

    private static List<Object> listed(Activity page) {
        List<Object> items = new ArrayList<>();
        // Compares adapter items rather than rendered text.
        for (int i = 0; i < list(page).getCount(); i++) items.add(list(page).getAdapter().getItem(i));
        return items;
    }

    private static Button action(Activity page) {
        return views(page.getWindow().getDecorView(), Button.class).get(2); // after the two transports
    }

    /** The phone's Wi-Fi scan finds these networks and broadcasts that results are ready. */
    private void wifiScanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            // ScanResult.timestamp is in microseconds since boot, so elapsed milliseconds times
            // 1,000 makes each result exactly current.
            result.timestamp = SystemClock.elapsedRealtime() * 1_000;
            results.add(result);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        // EXTRA_RESULTS_UPDATED true marks a completed scan; idle(0) then delivers the broadcast
        // to the page.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        idle(0);
    }

    @Test
    @Config(shadows = ReceiverGattShadow.class)
    public void bluetoothScanListsAdvertisingReceiversUntilTheFixedTimeEnds() {
        ReceiverPickerActivity page = page("bluetooth_picker", BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        // The second receiver advertises no name and is listed as "Receiver"; VZ-DEMO stays first.
        ReceiverGattShadow.advertise("00:11:22:33:44:55", "VZ-1234");
        ReceiverGattShadow.advertise("00:11:22:33:44:66", null);
        idle(0);
        assertEquals(Arrays.asList("VZ-DEMO", "VZ-1234", "Receiver"), listed(page));
        // SCAN_FAILED_INTERNAL_ERROR has the value 3, which the message shows as its code.
        page.scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle(0);
        assertTrue(shown(page).contains("Bluetooth scan unavailable (code 3). Try scanning again."));
        // A new scan ends on a fixed timer: not yet complete after 14 s, complete after 15 s.
        action(page).performClick();
        idle(14_000);
        assertFalse(shown(page).contains("Search complete"));
        idle(1_000);
        assertTrue(shown(page).contains("Search complete"));
    }

    @Test
    public void deniedPermissionPointsToAppSettingsAndBluetoothOffIsTurnedOn() {
        ReceiverPickerActivity page = page("bluetooth_picker");
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        // With nothing granted, opening the page asks for both Bluetooth permissions together.
        assertEquals(Arrays.asList(BLUETOOTH_SCAN, BLUETOOTH_CONNECT), Arrays.asList(asked.requestedPermissions));
        int denied = PackageManager.PERMISSION_DENIED, granted = PackageManager.PERMISSION_GRANTED;
        // One denied permission is enough to send the user to app settings.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {granted, denied});
        assertTrue(shown(page).contains("Bluetooth scanning denied. Change the permission in app settings."));
        assertEquals("App permissions", action(page).getText().toString());

        shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        shadowOf(adapter).setEnabled(false);
        // Permissions are now granted, but the adapter is off, so the action offers to turn
        // Bluetooth on.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {granted, granted});
        assertEquals("Turn on Bluetooth", action(page).getText().toString());
        action(page).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(page).receiveResult(enable.intent, Activity.RESULT_OK, null);
        idle(0);
        // After a successful enable result the page has started a scan.
        assertNotNull(page.scan);
    }

    @Test
    public void wifiScanBroadcastListsReceiverNetworksAfterTheDemo() {
        ReceiverPickerActivity page = page("wifi_picker", ACCESS_FINE_LOCATION);
        wifiScanFinds("Home WiFi", "VZ-1234");
        // "Home WiFi" is filtered out and the demo entry comes first.
        assertEquals(Arrays.asList("VZ-DEMO", "VZ-1234"), listed(page));
        assertTrue(shown(page).contains("Search complete"));
    }

    @Test
    public void fifthWifiScanInsideTwoMinutesCountsDownInstead() {
        idle(180_000); // scans of earlier tests have left the throttle window
        ReceiverPickerActivity page = page("wifi_picker", ACCESS_FINE_LOCATION);
        // Opening the page already ran the first scan, so these clicks make scans 2 to 4.
        for (int scan = 2; scan <= 4; scan++) action(page).performClick();
        assertTrue(shown(page).contains("Scanning Wi-Fi…"));
        action(page).performClick();
        // All four starts share one looper time, so the wait is 0 + 120,000 − 0 = 120,000 ms,
        // shown as 120 s.
        assertTrue(shown(page).contains("This limit is set by the phone, not the sensor. Next scan in 120 s."));
        idle(120_000);
        // After 120 s the first start is exactly one window old and is dropped, and the page scans
        // again by itself.
        assertTrue(shown(page).contains("Scanning Wi-Fi…"));
    }

    @Test
    public void pickedWifiNetworkIsLeasedBeforeItsConfigurationOpensSettings() throws Exception {
        ReceiverStandIn receiver = new ReceiverStandIn("VZ-1234", "V2", "M10");
        // Points the app's Wi-Fi address at the ReceiverStandIn's local HTTP server.
        ReceiverPickerActivityTest.wifiAddress("127.0.0.1:" + receiver.serveHttp());
        ReceiverPickerActivity page = page("wifi_picker", ACCESS_FINE_LOCATION);
        wifiScanFinds("VZ-1234");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

        // Position 1 is VZ-1234, since the demo entry occupies position 0.
        list(page).performItemClick(null, 1, 1);
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onUnavailable();
        assertTrue(shown(page).contains("Network connection canceled or network unavailable."));
        // A refused request leaves no registered network callback behind.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());

        list(page).performItemClick(null, 1, 1);
        Network network = ShadowNetwork.newInstance(7);
        // Gives network 7 Wi-Fi capabilities with the requested SSID.
        shadowOf(connectivity).setNetworkCapabilities(network, new NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid("VZ-1234").build()).build());
        // Real sleeps alongside looper idling leave time for work that does not run on the main
        // looper. 200 rounds cap the sleeping at about 2 s.
        for (int i = 0; i < 200 && !page.isFinishing(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertEquals(DeviceSettingsActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The process is bound to network 7, so the lease was kept for monitoring when the page
        // moved on.
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        MonitoringService.stopForUser(app); // monitoring's stop gives the kept lease back
        // The stop both cleared the process binding and unregistered the callback.
        assertNull(connectivity.getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        receiver.close();
    }
}
