package dev.tracker.app;

import java.io.File;
import org.json.JSONObject;

// SKELETON: to be replaced.
final class FirmwarePackage {
    JSONObject envelope;
    File image;
    int size, code;
    String hardware, gps, version;
    boolean compatible(JSONObject config) { throw new UnsupportedOperationException("skeleton"); }
    void verifyImage() throws Exception { throw new UnsupportedOperationException("skeleton"); }
}
