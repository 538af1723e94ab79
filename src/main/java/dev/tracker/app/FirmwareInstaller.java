/*
 * Uploads a firmware image to the receiver and waits until the device reports running it. install
 * first checks that the device id and config revision still match what the caller saw, that the
 * firmware fits, and that the battery is charged. It then streams the verified image in confirmed
 * chunks, sends finish, and polls the config until the new version boots. installDemo walks the
 * same start, chunk, finish and verify sequence with a simulated zero-filled upload. Both send a
 * best-effort abort with the session token when they exit before handing the upload over. Progress
 * is reported through the callback as 0 to 100.
 */
package dev.tracker.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONObject;

final class FirmwareInstaller {
    /**
     * Receives a percent from 0 to 100 and a localized status line.
     */
    interface Progress {
        void update(int percent, String status);
    }

    static void install(
            Context context,
            ReceiverClient client,
            JSONObject expected,
            FirmwarePackage firmware,
            Progress progress
    ) throws Exception {
        // Stays empty until start returns a token, so the finally block aborts only an upload that
        // was actually opened.
        String token = "";
        boolean finishing = false;
        try {
            checkRunning(context);
            client.setBulkTransfer(true);
            JSONObject start = checked(client.getConfig());
            if (!expected.optString("device_id").equals(start.optString("device_id"))
                    || expected.optLong("config_revision") != start.optLong("config_revision")) {
                throw new IllegalStateException(AppLanguage.tr(R.string.ui_device_or_settings_changed_reopen_settings));
            }
            if (!firmware.compatible(start)) {
                throw new IllegalStateException(AppLanguage.tr(R.string.ui_firmware_incompatible_with_this_device));
            }
            double battery = start.optDouble("battery_v", Double.NaN);
            // Requires a two-cell pack reading between 7.4 and 8.5 V. A missing reading is NaN and
            // fails the isFinite check.
            if (!Double.isFinite(battery) || start.optInt("battery_cells") != 2
                    || battery < 7.4 || battery > 8.5) {
                throw new IllegalStateException(AppLanguage.tr(R.string.ui_update_requires_a_charged_pack_7_4_8_5));
            }
            firmware.verifyImage();
            JSONObject open = checked(client.request("POST", "/api/firmware/start",
                    new JSONObject()
                            .put("device_id", start.getString("device_id"))
                            .put("config_revision", start.getLong("config_revision"))
                            .put("manifest", firmware.envelope),
                    15_000));
            token = open.getString("token");
            int chunkBytes = open.optInt("chunk_size");
            // The token must be 32 hex characters and the receiver must announce 2048-byte chunks.
            if (!token.matches("[a-fA-F0-9]{32}") || chunkBytes != 2048) {
                throw new IllegalStateException(AppLanguage.tr(R.string.ui_unsupported_upload_protocol));
            }
            try (FileInputStream input = new FileInputStream(firmware.image)) {
                // Over Bluetooth the buffer is 1024 bytes, half the announced chunk size. Over
                // other links it is the full 2048.
                byte[] buffer = new byte[chunkBytes(ReceiverClient.usesBle(context))];
                int offset = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    checkRunning(context);
                    JSONObject result = checked(client.request("POST", "/api/firmware/chunk",
                            new JSONObject()
                                    .put("token", token)
                                    .put("offset", offset)
                                    .put("data", Base64.encodeToString(buffer, 0, count, Base64.NO_WRAP)),
                            5_000));
                    offset += count;
                    // The receiver must echo the new end offset. A skipped or repeated chunk makes
                    // the offsets disagree and stops the upload.
                    if (result.optInt("offset", -1) != offset) {
                        throw new IllegalStateException(AppLanguage.tr(R.string.ui_device_didnt_confirm_write));
                    }
                    // The write phase fills 0 to 90 percent of the bar, and the text shows the raw
                    // percentage. With size 100,000 and offset 50,000, the bar reads 45 and the
                    // text reads 50%.
                    progress.update(offset * 90 / firmware.size,
                            AppLanguage.tr(R.string.ui_writing_firmware) + (offset * 100 / firmware.size) + "%");
                }
            }
            checkRunning(context);
            // Once finish has been sent, a later failure no longer aborts the upload.
            finishing = true;
            try {
                checked(client.request("POST", "/api/firmware/finish",
                        new JSONObject().put("token", token), 15_000));
            } catch (IOException ignored) {
                // The receiver restarts and may drop the link before replying.
            }
            progress.update(95, ReceiverClient.usesBle(context)
                    ? AppLanguage.tr(R.string.ui_restarting_and_verifying_over_bluetooth)
                    : AppLanguage.tr(R.string.ui_restarting_and_verifying_if_wi_fi_changed_select_the) + start.getString("device_id"));
            // Polls every 2 s for up to 120 s. Failed reads while the receiver restarts only cause
            // another round.
            long deadline = SystemClock.elapsedRealtime() + 120_000L;
            JSONObject verified;
            while (true) {
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new IllegalStateException(AppLanguage.tr(R.string.ui_new_version_not_verified_connect_and_check_the_version));
                }
                checkRunning(context);
                Thread.sleep(2_000L);
                verified = null;
                try {
                    verified = checked(client.getConfig());
                } catch (Exception ignored) {
                    // The receiver may still be restarting.
                }
                if (verified == null) continue;
                if (!start.getString("device_id").equals(verified.optString("device_id"))) {
                    throw new IllegalStateException(AppLanguage.tr(R.string.ui_a_different_device_is_connected_update_not_verified));
                }
                // The upload counts as done only when the firmware code, boot confirmation,
                // hardware model and GPS model all match the package.
                if (verified.optInt("firmware_code") == firmware.code
                        && verified.optBoolean("ota_boot_confirmed")
                        && firmware.hardware.equals(verified.optString("hardware_model"))
                        && firmware.gps.equals(verified.optString("gps_model"))) break;
            }
            progress.update(100, AppLanguage.tr(R.string.ui_installed_firmware) + firmware.version);
        } finally {
            if (!token.isEmpty() && !finishing) {
                // Thread.interrupted clears the interrupt flag so the abort request can run. The
                // flag is restored afterwards so callers still see the interruption.
                boolean interrupted = Thread.interrupted();
                try {
                    client.request("POST", "/api/firmware/abort",
                            new JSONObject().put("token", token), 1_500);
                } catch (Exception ignored) {
                    // Best effort; a failed abort is ignored.
                } finally {
                    if (interrupted) Thread.currentThread().interrupt();
                }
            }
            // Bulk transfer is switched off on every exit path, success or failure.
            client.setBulkTransfer(false);
        }
    }

    /**
     * Turns an unsuccessful response into an IllegalStateException carrying the receiver's error
     * message. Otherwise it returns the parsed JSON body.
     */
    static JSONObject checked(ReceiverClient.Response response) throws Exception {
        if (!response.successful()) {
            throw new IllegalStateException(ReceiverClient.errorMessage(response));
        }
        return response.json();
    }

    /**
     * Sends start with simulated set and a size of 32,768 bytes, then uploads a zero-filled
     * buffer. Unlike install, it does not switch bulk transfer or poll a restart, and it checks
     * the config once after finish.
     */
    static void installDemo(
            Context context,
            ReceiverClient client,
            JSONObject expected,
            Progress progress
    ) throws Exception {
        int bytes = 32_768;
        String token = "";
        boolean complete = false;
        try {
            checkRunning(context);
            JSONObject start = checked(client.getConfig());
            if (!expected.optString("device_id").equals(start.optString("device_id"))
                    || expected.optLong("config_revision") != start.optLong("config_revision")) {
                throw new IllegalStateException(AppLanguage.tr(R.string.ui_device_or_settings_changed));
            }
            token = checked(client.request("POST", "/api/firmware/start",
                    new JSONObject()
                            .put("device_id", start.getString("device_id"))
                            .put("config_revision", start.getLong("config_revision"))
                            .put("simulated", true)
                            .put("size", bytes),
                    5_000)).getString("token");
            int chunkBytes = chunkBytes(ReceiverClient.usesBle(context));
            byte[] buffer = new byte[chunkBytes];
            // 32,768 bytes make 16 chunks of 2048, or 32 chunks of 1024 over Bluetooth. After the
            // first 2048-byte chunk the bar reads 2048 * 90 / 32768 = 5.
            for (int offset = 0; offset < bytes; offset += chunkBytes) {
                checkRunning(context);
                JSONObject result = checked(client.request("POST", "/api/firmware/chunk",
                        new JSONObject()
                                .put("token", token)
                                .put("offset", offset)
                                .put("data", Base64.encodeToString(buffer, Base64.NO_WRAP)),
                        5_000));
                if (result.optInt("offset") != offset + chunkBytes) {
                    throw new IllegalStateException(AppLanguage.tr(R.string.ui_write_not_confirmed));
                }
                progress.update((offset + chunkBytes) * 90 / bytes, AppLanguage.tr(R.string.ui_simulating_firmware_write));
                Thread.sleep(100L);
            }
            checked(client.request("POST", "/api/firmware/finish",
                    new JSONObject().put("token", token), 5_000));
            JSONObject finish = checked(client.getConfig());
            // The demo expects firmware code 108 and a confirmed boot on the same device.
            if (finish.optInt("firmware_code") != 108
                    || !finish.optBoolean("ota_boot_confirmed")
                    || !start.getString("device_id").equals(finish.optString("device_id"))) {
                throw new IllegalStateException(AppLanguage.tr(R.string.ui_new_version_not_verified));
            }
            complete = true;
            progress.update(100, AppLanguage.tr(R.string.ui_demo_complete));
        } finally {
            // An abort is sent unless the whole demo succeeded, including when finish or the final
            // check failed.
            if (!token.isEmpty() && !complete) {
                try {
                    client.request("POST", "/api/firmware/abort",
                            new JSONObject().put("token", token), 1_500);
                } catch (Exception ignored) {
                    // Best effort; a failed abort is ignored.
                }
            }
        }
    }

    /**
     * Checked before each request, so a user stop or thread interrupt takes effect between chunks
     * and poll rounds. The exception is an IOException subtype carrying a localized message.
     */
    static void checkRunning(Context context) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || MonitoringService.isUserStopped(context)) {
            throw new InterruptedIOException(AppLanguage.tr(R.string.ui_update_stopped));
        }
    }

    /**
     * Bluetooth uploads use 1024-byte chunks and other links use 2048.
     */
    static int chunkBytes(boolean bluetooth) {
        return bluetooth ? 1024 : 2048;
    }
}
