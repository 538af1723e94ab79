package dev.tracker.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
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
        ByteArrayOutputStream manifest = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("manifest.json")) copy(in, manifest);
                else try (OutputStream out = new FileOutputStream(image)) { copy(in, out); }
            }
        }
        envelope = new JSONObject(manifest.toString("UTF-8"));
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
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(image)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) sha.update(buffer, 0, count);
        }
        String hex = String.format("%064x", new BigInteger(1, sha.digest()));
        if (image.length() != size || !hex.equalsIgnoreCase(envelope.getString("sha256"))) {
            throw new IllegalStateException(AppLanguage.tr(R.string.ui_firmware_image_does_not_match_its_package));
        }
    }

    static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
    }
}
