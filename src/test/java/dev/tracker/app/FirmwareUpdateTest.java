/*
 * Runs the firmware update from DeviceSettingsActivity end to end: the demo receiver, a package
 * uploaded to a local ReceiverStandIn, refused packages, and a user stop in mid-upload. Each test
 * selects a route, starts MonitoringService and waits for the update button to enable. It then
 * steps the main looper one task at a time, recording the progress and screen text after each
 * step.
 */
package dev.tracker.app;

import static dev.tracker.app.ReceiverPickerActivityTest.texts;
import static dev.tracker.app.ReceiverPickerActivityTest.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReceiverStandIn receiver;

    @After
    public void closeReceiver() {
        // Closes the server after every test, including failing ones.
        if (receiver != null) receiver.close();
    }

    @Test
    public void demoReceiverRunsTheSimulatedUpdateFromTheSettingsScreen() throws Exception {
        DeviceSettingsActivity screen = open(false, "DEMO", "VZ-DEMO");
        // The demo receiver reports firmware 1.0.7, code 107, and a 8.0 V battery.
        assertTrue(texts(screen.getWindow().getDecorView()).contains("VZ-DEMO\nFirmware 1.0.7 (107)\nBattery 8.0 V"));
        String last = last(run(screen, null, false));
        assertTrue(last, last.startsWith("100 ") && last.contains("Demo complete"));
        // After the simulated update the demo configuration reports code 108.
        assertEquals(108, FirmwareInstaller.checked(new ReceiverClient(app).getConfig()).getInt("firmware_code"));
    }

    @Test
    public void pickedPackageIsUploadedOverWifiAndVerified() throws Exception {
        DeviceSettingsActivity screen = openStandIn();
        byte[] image = bytes(8192);
        // Hashing the image itself makes the manifest checksum match.
        List<String> seen = run(screen, pack(image, "RX-2", image), false);
        // The bar shows 45 while the text reads "Writing firmware 50%", so the bar's scale is not
        // the write's own percentage.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("45 ") && s.contains("Writing firmware 50%")));
        assertTrue(last(seen), last(seen).startsWith("100 ") && last(seen).contains("Installed firmware 1.0.9"));
        // The server received every image byte and took code 109 from the manifest.
        assertArrayEquals(image, receiver.image.toByteArray());
        assertEquals(109, receiver.code);
    }

    @Test
    public void unsafeOrDamagedPackagesOpenNoUploadAndAUserStopAbortsIt() throws Exception {
        DeviceSettingsActivity screen = openStandIn();
        byte[] image = bytes(8192);
        // 7.2 V is refused as too low, while the 8.0 V restored below passes.
        receiver.batteryV = 7.2;
        assertTrue(last(run(screen, pack(image, "RX-2", image), false)).contains("Update requires a charged pack"));
        receiver.batteryV = 8.0;
        // RX-9 does not match the server's hardware model RX-2.
        assertTrue(last(run(screen, pack(image, "RX-9", image), false)).contains("Firmware incompatible"));
        // The manifest hashes a single zero byte, so its checksum differs from the image's.
        assertTrue(last(run(screen, pack(image, "RX-2", new byte[1]), false)).contains("does not match its package"));
        // No refused package reached the upload: nothing was aborted and no image bytes arrived.
        assertEquals(0, receiver.aborts);
        assertEquals(0, receiver.image.toByteArray().length);

        // 1 MiB keeps the upload running long enough for a stop once progress is above 0.
        byte[] large = bytes(1 << 20);
        assertTrue(last(run(screen, pack(large, "RX-2", large), true)).contains("Update stopped."));
        assertEquals(1, receiver.aborts);
    }

    /** Selects the route, starts monitoring and opens the settings screen once it shows the configuration. */
    private DeviceSettingsActivity open(boolean ble, String address, String name) throws Exception {
        // The client is stopped before the route changes and resumed after it.
        ReceiverClient.stop();
        ReceiverClient.select(app, ble, address, name);
        ReceiverClient.resume();
        Intent start = new Intent(app, MonitoringService.class).setAction("dev.tracker.app.START_MONITORING");
        Robolectric.buildService(MonitoringService.class, start).create().startCommand(0, 1);
        while (!MonitoringService.isConnectionReady()) Thread.sleep(2);
        DeviceSettingsActivity screen = Robolectric.buildActivity(DeviceSettingsActivity.class).setup().get();
        Button update = views(screen.getWindow().getDecorView(), Button.class).get(0);
        // Up to 5,000 rounds, about 10 s of sleeping, for the update button to enable once the
        // configuration is shown.
        for (int i = 0; i < 5_000 && !update.isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        return screen;
    }

    private DeviceSettingsActivity openStandIn() throws Exception {
        receiver = new ReceiverStandIn("VZ-TEST", "RX-2", "GPS-1");
        String address = "127.0.0.1:" + receiver.serveHttp();
        ReceiverPickerActivityTest.wifiAddress(address);
        return open(false, address, "VZ-TEST");
    }

    /**
     * Taps update (picking zip, when given), then runs the main looper task by task until the button
     * is enabled again, returning "percent screen-text" after each task.
     */
    private List<String> run(DeviceSettingsActivity screen, File zip, boolean stop) throws Exception {
        View root = screen.getWindow().getDecorView();
        Button update = views(root, Button.class).get(0);
        ProgressBar bar = views(root, ProgressBar.class).get(0);
        List<String> seen = new ArrayList<>();
        update.performClick();
        if (zip != null) {
            ShadowActivity shadow = shadowOf(screen);
            // The package is picked through ACTION_OPEN_DOCUMENT, and the result hands back a file
            // Uri.
            Intent pick = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        }
        // Real-time cap of 30 s on the whole update.
        long end = System.currentTimeMillis() + 30_000;
        while (!update.isEnabled()) {
            assertTrue(System.currentTimeMillis() < end);
            // An idle looper with the button still disabled means work is pending elsewhere, so
            // the loop sleeps and checks again.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(2);
                continue;
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
            seen.add(bar.getProgress() + " " + texts(root));
            // Stops exactly once, after progress first exceeds 0; isUserStopped prevents repeated
            // stops.
            if (stop && bar.getProgress() > 0 && !MonitoringService.isUserStopped(app)) MonitoringService.stopForUser(app);
        }
        return seen;
    }

    private static String last(List<String> seen) {
        return seen.get(seen.size() - 1);
    }

    private static byte[] bytes(int size) {
        byte[] image = new byte[size];
        // Seeding with the size makes each image size give the same bytes on every run.
        new Random(size).nextBytes(image);
        return image;
    }

    /** A package for code 109, version 1.0.9 whose manifest gives the SHA-256 of hashed. */
    private File pack(byte[] image, String hardware, byte[] hashed) throws Exception {
        JSONObject manifest = new JSONObject().put("version", "1.0.9").put("code", 109)
                .put("hardware_model", hardware).put("gps_model", "GPS-1").put("size", image.length)
                .put("sha256", String.format("%064x",
                        new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(hashed))));
        File zip = File.createTempFile("firmware", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds two entries, manifest.json and then image.
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("image"));
            out.write(image);
        }
        return zip;
    }
}
