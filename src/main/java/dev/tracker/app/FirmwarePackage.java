package dev.tracker.app;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * A firmware package: a zip holding {@code manifest.json} ({@code version, code, hardware_model,
 * gps_model, size, sha256} in hex) and one other entry, whatever its name, which is the
 * image. The manifest is sent to the receiver as the envelope.
 */
final class FirmwarePackage {
    final JSONObject envelope;
    final File image;
    final int size, code;
    final String hardware, gps, version;

    /** Reads the package zip, unpacking the image into {@code dir}. */
    FirmwarePackage(File zip, File dir) throws Exception {
        image = new File(dir, "firmware.bin");
        String manifest = "";
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("manifest.json")) {
                    manifest = new String(ReceiverClient.readAll(in), StandardCharsets.UTF_8);
                } else Files.write(image.toPath(), ReceiverClient.readAll(in));
            }
        }
        envelope = new JSONObject(manifest);
        size = envelope.getInt("size");
        code = envelope.getInt("code");
        hardware = envelope.getString("hardware_model");
        gps = envelope.getString("gps_model");
        version = envelope.getString("version");
    }

    boolean compatible(JSONObject config) {
        return hardware.equals(config.optString("hardware_model")) && gps.equals(config.optString("gps_model"));
    }

    void verifyImage() throws Exception {
        String hex = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(image.toPath()))));
        if (image.length() != size || !hex.equalsIgnoreCase(envelope.getString("sha256"))) {
            throw new IllegalStateException(AppLanguage.tr(R.string.ui_firmware_image_does_not_match_its_package));
        }
    }
}
