/*
 * Listens for finished Wi-Fi scans after chooseWifi registers it. Each one refreshes the
 * activity's receiver list from the manager and then ends the search the same way the BLE timeout
 * does.
 */
package dev.tracker.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/** Wi-Fi callback. */
class WifiScanReceiver extends BroadcastReceiver {
  final ReceiverPickerActivity activity;
  final WifiManager manager;

  WifiScanReceiver(ReceiverPickerActivity activity, WifiManager manager) {
    this.activity = activity;
    this.manager = manager;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Ignores the broadcast if stopScan has already replaced this receiver, if the page is hidden,
    // or if the scan's results were not updated.
    if (activity.wifiScanReceiver != this || !activity.visible ||
        !intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) return;
    activity.showWifiResults(manager);
    activity.stopSearch.run();
  }
}
