/*
 * Relays BLE scan events to ReceiverPickerActivity through its main-thread handler. Each result
 * adds or updates a row in the device list. A scan failure stops the scan and shows the error
 * code.
 */
package dev.tracker.app;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/** BLE callback. */
class BleScanCallback extends ScanCallback {
  final ReceiverPickerActivity activity;

  BleScanCallback(ReceiverPickerActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onScanResult(int callbackType, ScanResult result) {
    activity.handler.post(() -> {
      // Results are dropped once stopScan has cleared or replaced the activity's scan field, or
      // once the page is hidden.
      if (activity.scan != this || !activity.visible) return;
      String name = result.getScanRecord() == null
          ? null
          : result.getScanRecord().getDeviceName();
      activity.addDevice(result.getDevice().getAddress(),
          name == null ? AppLanguage.tr(R.string.ui_receiver) : name,
          result.getRssi() + " dBm");
    });
  }

  @Override
  public void onScanFailed(int code) {
    activity.handler.post(() -> {
      if (activity.scan != this) return;
      activity.stopScan();
      activity.status.setText(AppLanguage.tr(R.string.ui_bluetooth_scan_unavailable_2) +
          code + AppLanguage.tr(R.string.ui_try_scanning_again));
    });
  }
}
