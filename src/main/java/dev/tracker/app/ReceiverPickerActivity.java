/*
 * Shows a receiver picker. Without a picker extra, the page only offers Bluetooth or Wi-Fi, and
 * tapping either opens a new instance as a discovery page for that transport. On the discovery
 * page, a BLE scan or a Wi-Fi scan fills one list through addDevice or showWifiResults, and
 * stopScan tears down either kind of scan. Tapping a row calls beginConnection, which selects the
 * route, starts monitoring and shows a dialog. It then waits for the monitoring service or a Wi-Fi
 * lease before verifyConnection checks the receiver config on a single background thread. The
 * attempt counter ties these steps together: cancelAttempt or a newer attempt bumps it, and every
 * pending step holding an older id stops itself.
 */
package dev.tracker.app;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Lets the user pick a receiver and connect to it over Bluetooth or Wi-Fi. */
public final class ReceiverPickerActivity extends LocalizedActivity {
  /**
   * Request codes that let onRequestPermissionsResult and onActivityResult tell which prompt or
   * settings screen returned. WIFI is used by both the location settings and the Wi-Fi panel.
   */
  private static final int PERMISSIONS = 9301;
  private static final int ENABLE = 9302;
  private static final int WIFI = 9303;
  private static final int WIFI_PERMISSIONS = 9304;
  /**
   * Static, so one scan throttle is shared by every instance of this page.
   */
  private static final WifiDiscoveryPolicy WIFI_DISCOVERY =
      new WifiDiscoveryPolicy();
  /**
   * True when the page was opened with the bluetooth_picker or wifi_picker extra.
   */
  private boolean discoveryPage;
  /**
   * Parallel lists indexed by row position. addresses holds the BLE address (or the SSID on
   * Wi-Fi), names holds the name used when connecting, and labels is the adapter's backing list.
   * Every update changes all three together so the indexes stay aligned.
   */
  private final List<String> addresses = new ArrayList<>(), names = new ArrayList<>(), labels = new ArrayList<>();
  private ArrayAdapter<String> adapter;
  private Button action, disconnect;
  private ReceiverClient client;
  private ReceiverWifiConnection wifiLease;
  private RadioGroup transport;
  private RadioButton bluetooth, wifi;
  TextView status;
  private ProgressBar progress;
  private ImageView emptyImage;
  /**
   * Id of the current connection attempt. It is volatile because verifyConnection reads it on the
   * executor thread. Any increment makes callbacks that carry an older id return early.
   */
  private volatile int attempt;
  /**
   * busy is true while a connection attempt owns the status line. initialSearch makes only the
   * first resume of a discovery page start discovery. waitingWifi guards waitForWifiLease against
   * late observer calls.
   */
  private boolean busy, initialSearch = true, updatingMode, returningWifi, waitingWifi;
  /**
   * True between onResume and onStop. Scan callbacks, retries and the periodic refresh all check
   * it.
   */
  boolean visible;
  private AlertDialog connectionDialog;
  private String wifiTarget;
  /**
   * Main-thread handler for every delayed step; scan callbacks also post onto it.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so verifyConnection's blocking config request runs off the UI thread and
   * never overlaps another check.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * The live BLE callback, or null when no BLE scan runs. BleScanCallback compares itself with
   * this field to drop stale results.
   */
  ScanCallback scan;
  private BluetoothLeScanner scanner;
  BroadcastReceiver wifiScanReceiver;
  private final Runnable retryWifi = this::retryWifiScan;
  /**
   * Posted by beginConnection with a 30 s (BLE) or 60 s (Wi-Fi) delay, and removed when
   * verifyConnection finishes. The timeout text is set after cancelAttempt so it replaces the
   * canceled message.
   */
  private final Runnable deadline = () -> { cancelAttempt(); status.setText(AppLanguage.tr(R.string.ui_device_didnt_respond_try_connecting_again)); };
  private String observedConnection = "";
  /**
   * Runs once a second while the page is visible. It refreshes the cancel button and restarts
   * search if Bluetooth was switched off during a BLE scan; search then finds the adapter off and
   * offers to turn it on, so the restart does not repeat.
   */
  private final Runnable connectionUi = new Runnable() {
    @Override
    public void run() {
      // Returning without reposting ends the loop; onResume starts it again.
      if (!visible || isDestroyed()) {
        return;
      }
      refreshDisconnect();
      String currentConnection = ReceiverClient.connectionStatus(ReceiverPickerActivity.this);
      if (scan != null) {
        BluetoothManager manager =
            (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        try {
          if (manager == null
              || manager.getAdapter() == null
              || !manager.getAdapter().isEnabled()) {
            stopScan();
            search();
          }
        } catch (SecurityException ignored) {
          // Without permission the adapter cannot be queried, so the scan is only stopped.
          stopScan();
        }
      }
      // While an attempt is busy the last idle status is kept; setBusy(false) refreshes it.
      if (!busy) {
        observedConnection = currentConnection;
      }
      handler.postDelayed(this, 1_000);
    }
  };
  /**
   * Ends a search, either after the 15 s BLE timeout or when a Wi-Fi scan has delivered its
   * results. The summary is skipped while a connection attempt owns the status line.
   */
  final Runnable stopSearch = () -> {
    stopScan();
    if (!busy) {
      status.setText(AppLanguage.tr(addresses.isEmpty() ? R.string.ui_no_devices_found
          : R.string.ui_search_complete));
    }
  };
  @Override protected void onCreate(Bundle b) {
    // Builds the layout in code. The discovery page's title comes from whichever picker extra is
    // set.
    super.onCreate(b); UiKit.configureSystemBars(this); client = new ReceiverClient(this); discoveryPage = getIntent().getBooleanExtra("bluetooth_picker", false)
        || getIntent().getBooleanExtra("wifi_picker", false); LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
    LinearLayout bar = UiKit.topBar(this, !discoveryPage ? AppLanguage.tr(R.string.ui_sensor) :
        AppLanguage.tr(getIntent().getBooleanExtra("bluetooth_picker", false) ? R.string.ui_bluetooth_connection :
        R.string.ui_wi_fi_connection), v -> { cancelAttempt(); finish(); });
    ImageButton refresh = UiKit.iconButton(
        this, R.drawable.ic_refresh_24, UiKit.INK, UiKit.RIPPLE, false);
    refresh.setContentDescription(AppLanguage.tr(R.string.ui_search_again));
    if (Build.VERSION.SDK_INT >= 26) {
      refresh.setTooltipText(AppLanguage.tr(R.string.ui_search_again));
    }
    // Ignored during an attempt. On Wi-Fi this checks the current network instead of starting a
    // new scan.
    refresh.setOnClickListener(v -> { if (!busy) { if (bluetooth.isChecked()) search(); else connectWifi(); } });
    bar.addView(refresh); root.addView(bar);
    LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(20), dp(12), dp(20), dp(16));
    root.addView(content, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    emptyImage = new ImageView(this); emptyImage.setImageResource(R.drawable.device_v2);
    emptyImage.setAlpha(.45f); emptyImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    emptyImage.setContentDescription(AppLanguage.tr(R.string.ui_no_sensor_connected));
    LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160));
    imageLp.bottomMargin = dp(32); content.addView(emptyImage, imageLp);
    transport = new RadioGroup(this); transport.setOrientation(LinearLayout.VERTICAL);
    bluetooth = new RadioButton(this); bluetooth.setId(View.generateViewId()); bluetooth.setText(AppLanguage.tr(R.string.ui_connect_via_bluetooth)); bluetooth.setMinHeight(dp(52));
    wifi = new RadioButton(this); wifi.setId(View.generateViewId()); wifi.setText(AppLanguage.tr(R.string.ui_connect_via_wi_fi)); wifi.setMinHeight(dp(52)); bluetooth.setButtonDrawable(null); wifi.setButtonDrawable(null);
    styleTransport(bluetooth, android.R.drawable.stat_sys_data_bluetooth); styleTransport(wifi, R.drawable.ic_wifi_24); transport.addView(bluetooth, new RadioGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    RadioGroup.LayoutParams wifiRadioLp = new RadioGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    wifiRadioLp.topMargin = dp(8);
    transport.addView(wifi, wifiRadioLp); content.addView(transport);
    // Inserted at index 1, between the empty image and the transport group. Status is shown only
    // on discovery pages.
    status = UiKit.text(this, "", 14, UiKit.INK, false); status.setVisibility(discoveryPage ? View.VISIBLE : View.GONE); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); status.setPadding(0, dp(12), 0, dp(16)); content.addView(status, 1);
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setVisibility(View.GONE); content.addView(progress, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
    ListView list = new ListView(this); list.setDividerHeight(1);
    adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels); list.setAdapter(adapter);
    // On BLE the tapped address and name are connected. On Wi-Fi the tapped SSID becomes the
    // target, while the stored address from ReceiverClient is reused.
    list.setOnItemClickListener((p, v, at, id) -> {
      if (busy) return;
      if (bluetooth.isChecked()) connectBle(addresses.get(at), names.get(at));
      else {
        wifiTarget = names.get(at);
        beginConnection(false, ReceiverClient.selectedAddress(this), wifiTarget);
      }
    }); content.addView(list, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    action = new Button(this); action.setAllCaps(false); action.setMinHeight(dp(48)); content.addView(action);
    disconnect = new Button(this);
    disconnect.setAllCaps(false);
    disconnect.setText(AppLanguage.tr(R.string.ui_disconnect_receiver));
    disconnect.setMinHeight(dp(48));
    // Cancel abandons any attempt and closes the page. The transport radios each open a new
    // discovery page rather than switching this one.
    disconnect.setOnClickListener(v -> { cancelAttempt(); finish(); }); content.addView(disconnect); setContentView(root); bluetooth.setOnClickListener(v -> startActivity(
        new Intent(this, ReceiverPickerActivity.class)
            .putExtra("bluetooth_picker", true)));
    wifi.setOnClickListener(v -> startActivity(
        new Intent(this, ReceiverPickerActivity.class)
            .putExtra("wifi_picker", true)));
    // On a discovery page the radio group is hidden and only its checked state picks the
    // transport; a tinted icon is placed above everything else.
    action.setVisibility(View.GONE); if (discoveryPage) {
      transport.setVisibility(View.GONE); emptyImage.setVisibility(View.GONE);
      boolean bleMode = getIntent().getBooleanExtra("bluetooth_picker", false);
      (bleMode ? bluetooth : wifi).setChecked(true); int icon =
          bleMode ? android.R.drawable.stat_sys_data_bluetooth
              : R.drawable.ic_wifi_24;
      ImageView hero = new ImageView(this);
      hero.setImageResource(icon);
      hero.setColorFilter(UiKit.ACCENT); hero.setPadding(dp(18), dp(18), dp(18), dp(18));
      content.addView(hero, 0, new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, dp(80)));
    }
    styleCommand(action, true); styleCommand(disconnect, false);
  }
  @Override protected void onResume() {
    // connectionUi is removed before it is posted so two copies never run. A non-discovery page
    // closes itself once a receiver is already connected.
    super.onResume(); visible = true; handler.removeCallbacks(connectionUi); handler.post(connectionUi);
    if (!discoveryPage && ReceiverClient.isConnected(this)) { finish(); return; }
    // Only the first resume starts discovery; cancelAttempt runs first so no earlier attempt or
    // scan survives.
    if (discoveryPage && initialSearch) { initialSearch = false; cancelAttempt();
      if (bluetooth.isChecked()) search(); else chooseWifi(); }
  }
  /**
   * Clearing visible before stopScan also stops the retry loop and makes late callbacks return.
   */
  @Override protected void onStop() { visible = false; handler.removeCallbacks(connectionUi); stopScan(); super.onStop(); }
  @Override protected void onDestroy() {
    // The observer is cleared before closing so the lease cannot call back into a destroyed page.
    // A lease retained for monitoring is left open after this page is gone.
    if (busy) cancelAttempt();
    stopScan();
    if (wifiLease != null) {
      wifiLease.setObserver(null);
      if (!wifiLease.retainedForMonitoring()) wifiLease.close();
    }
    handler.removeCallbacksAndMessages(null); executor.shutdownNow(); super.onDestroy();
  }
  @Override public void onBackPressed() { cancelAttempt(); super.onBackPressed(); }
  /** Invalidates outstanding callbacks and returns radios to their idle state. */
  private void cancelAttempt() {
    // The increment makes pending waitForMonitoring, waitForWifiLease and verifyConnection calls
    // discard themselves. The monitoring service and the client route are stopped as well, so
    // canceling ends the connection attempt, not just the dialog.
    attempt++; handler.removeCallbacks(deadline); stopScan();
    waitingWifi = false;
    if (connectionDialog != null) { connectionDialog.dismiss(); connectionDialog = null; }
    if (wifiLease != null && !wifiLease.retainedForMonitoring())
      wifiLease.close();
    MonitoringService.stopForUser(this);
    ReceiverClient.stop();
    setBusy(false, AppLanguage.tr(R.string.ui_connection_canceled));
    // The action button reappears only on discovery pages, as search again for the checked
    // transport.
    action.setVisibility(discoveryPage ? View.VISIBLE : View.GONE);
    action.setText(AppLanguage.tr(R.string.ui_search_again));
    action.setOnClickListener(v -> {
      if (bluetooth.isChecked()) search();
      else chooseWifi();
    });
    refreshDisconnect();
  }
  private void search() {
    // Does nothing while busy or hidden. The list is reset to the demo receiver, which stays
    // listed even when scanning cannot start.
    if (busy || !visible) return; stopScan(); emptyImage.setVisibility(View.GONE); action.setVisibility(View.VISIBLE);
    action.setText(AppLanguage.tr(R.string.ui_search_again)); action.setOnClickListener(v -> search());
    addresses.clear(); names.clear(); labels.clear(); adapter.notifyDataSetChanged();
    addDevice("DEMO", "VZ-DEMO", AppLanguage.tr(R.string.ui_demo_receiver));
    status.setText(AppLanguage.tr(R.string.ui_bluetooth_demo));
    // Permissions, the adapter and (below API 31) location come first; the scan ends after 15 s.
    String[] need = Build.VERSION.SDK_INT >= 31 ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT} : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    // If any permission is missing, the whole set is requested, and onRequestPermissionsResult
    // calls search again after a full grant.
    for (String p : need) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) { requestPermissions(need, PERMISSIONS); return; }
    BluetoothAdapter bt = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    // The action button then asks to enable Bluetooth; a RESULT_OK in onActivityResult posts
    // search again.
    if (bt == null || !bt.isEnabled()) { action.setText(AppLanguage.tr(R.string.ui_turn_on_bluetooth)); action.setOnClickListener(this::enableBluetoothRequest); return; }
    if (Build.VERSION.SDK_INT < 31 && !locationOn()) { action.setText(AppLanguage.tr(R.string.ui_turn_on_location)); action.setOnClickListener(this::openLocationSettings); return; }
    // scan is assigned while the arguments are evaluated, before startScan runs, so
    // BleScanCallback's identity check already accepts the first result.
    scanner = bt.getBluetoothLeScanner(); scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scan = new BleScanCallback(this));
    progress.setVisibility(View.VISIBLE); handler.postDelayed(stopSearch, 15_000);
  }
  private boolean locationOn() { LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // API 28 and later have a single location switch. Older versions count location as on when
    // either the gps or network provider is enabled.
    return Build.VERSION.SDK_INT >= 28 ? lm.isLocationEnabled() : lm.isProviderEnabled("gps") || lm.isProviderEnabled("network"); }
  private void enableBluetoothRequest(View ignoredView) {
    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE);
  }
  private void openLocationSettings(View ignoredView) {
    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
  }
  /**
   * Keyed by address. A new address appends a row, and a known one updates its name and label in
   * place. For example, repeated advertisements of the same address with the same name return
   * early and cause no list redraw.
   */
  final void addDevice(String address, String name, String signal) {
    int at = addresses.indexOf(address);
    if (at < 0) { addresses.add(address); names.add(name); labels.add(name); }
    else {
      if (name.equals(names.get(at)) && name.equals(labels.get(at))) return;
      names.set(at, name);
      labels.set(at, name);
    }
    adapter.notifyDataSetChanged();
  }
  final void stopScan() {
    handler.removeCallbacks(retryWifi);
    // scan is cleared before the scanner is stopped so results still queued on the handler are
    // dropped. Stop errors are ignored, since Bluetooth may already be off or the permission gone.
    handler.removeCallbacks(stopSearch); ScanCallback done = scan; scan = null;
    if (scanner != null && done != null) {
      try { scanner.stopScan(done); } catch (SecurityException | IllegalStateException ignored) {}
    }
    scanner = null;
    if (wifiScanReceiver != null) { unregisterReceiver(wifiScanReceiver); wifiScanReceiver = null; }
    // While busy, the progress bar and action button belong to the attempt and are left alone.
    if (progress != null && !busy) progress.setVisibility(View.GONE); if (disconnect != null) refreshDisconnect();
    if (action != null && !busy) action.setEnabled(true);
  }
  private void startMonitoring() {
    // A new connection explicitly re-enables background monitoring.
    getSharedPreferences("iryum", MODE_PRIVATE).edit()
        .putBoolean("monitoring_user_stopped", false)
        .putBoolean("receiver_manually_disconnected", false).commit();
    // The monitoring service is started with an explicit start action.
    ReceiverClient.resume();
    Intent intent = new Intent(this, MonitoringService.class)
        .setAction("dev.tracker.app.START_MONITORING");
    // API 26 and later use startForegroundService; older versions use startService.
    if (Build.VERSION.SDK_INT >= 26) startForegroundService(intent);
    else startService(intent);
  }
  private void connectBle(String address, String name) {
    beginConnection(true, address, name);
  }

  /**
   * Resets the Wi-Fi list to the demo receiver and scans for receiver networks once permission,
   * location and Wi-Fi allow it and the scan throttle has room; else counts down to the next scan.
   */
  private void chooseWifi() {
    stopScan();
    addresses.clear();
    names.clear();
    labels.clear();
    adapter.notifyDataSetChanged();
    emptyImage.setVisibility(View.GONE);
    action.setVisibility(View.VISIBLE);
    action.setText(AppLanguage.tr(R.string.ui_search_again));
    action.setOnClickListener(v -> chooseWifi());
    addDevice("DEMO", "VZ-DEMO", AppLanguage.tr(R.string.ui_demo_receiver));
    // now is read once so the throttle check and the recorded scan start use the same time.
    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE); long now = SystemClock.elapsedRealtime();
    // Without the permission the page still offers checking the network the phone is on.
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) { wifiAction(); requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, WIFI_PERMISSIONS); }
    else if (!locationOn()) { action.setText(AppLanguage.tr(R.string.ui_turn_on_location)); action.setOnClickListener(this::openLocationSettingsForResult); }
    else if (!wm.isWifiEnabled()) { action.setText(AppLanguage.tr(R.string.ui_turn_on_wi_fi)); action.setOnClickListener(this::onOpenWifiPanel); }
    else { registerReceiver(wifiScanReceiver = new WifiScanReceiver(this, wm), new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
      // The receiver is registered before scanning so no results broadcast is missed. If the
      // throttle still needs a wait, retryWifiScan shows cached results and counts down. Otherwise
      // the start is recorded, and the progress bar shows only if startScan accepted the request.
      if (WIFI_DISCOVERY.delay(now) > 0) retryWifiScan(); else { WIFI_DISCOVERY.started(now); status.setText(AppLanguage.tr(R.string.ui_scanning_wi_fi)); progress.setVisibility(wm.startScan() ? View.VISIBLE : View.GONE); } }
  }

  private void onOpenWifiPanel(View ignoredView) {
    openWifiPanel();
  }
  private void openLocationSettingsForResult(View ignoredView) {
    startActivityForResult(
        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), WIFI);
  }

  /**
   * Loops every second through retryWifi until the throttle delay reaches zero, then re-enters
   * chooseWifi to run the real scan. The loop stops when the page is hidden or busy, or when
   * stopScan has unregistered the receiver. If Wi-Fi went off, chooseWifi is re-entered to offer
   * turning it on.
   */
  private void retryWifiScan() {
    handler.removeCallbacks(retryWifi);
    if (!visible || busy || wifiScanReceiver == null) return;
    long wait = WIFI_DISCOVERY.delay(SystemClock.elapsedRealtime());
    if (wait == 0) { chooseWifi(); return; }
    WifiManager wm = (WifiManager)
        getApplicationContext().getSystemService(WIFI_SERVICE);
    if (wm == null || !wm.isWifiEnabled()) { stopScan(); chooseWifi(); return; }
    showWifiResults(wm);
    progress.setVisibility(View.GONE);
    // The wait is rounded up to whole seconds: 1 500 ms shows 2 s, and 1 000 ms shows 1 s.
    status.setText(AppLanguage.tr(R.string.ui_waiting_to_scan_wi_fi_android_allows_up_to) +
        AppLanguage.tr(R.string.ui_this_limit_is_set_by_the_phone_not_the) + ((wait + 999) / 1_000) +
        AppLanguage.tr(R.string.ui_s_2));
    // Disabled during the countdown; stopScan enables it again when not busy.
    action.setEnabled(false);
    handler.postDelayed(retryWifi, 1_000);
  }

  /** Lists fresh receiver SSIDs without spending another system scan. */
  final void showWifiResults(WifiManager wm) {
    try {
      LinkedHashSet<String> seen = new LinkedHashSet<>(); seen.add("VZ-DEMO");
      // getSSID returns a known name wrapped in quotes, so the quotes are stripped before
      // matching.
      String current = wm.getConnectionInfo().getSSID().replace("\"", "");
      // Only 1 to 16 uppercase letters, digits, '_' or '-' count as receiver SSIDs. The demo receiver
      // and then the current network go first, and the set drops duplicates but keeps insertion order.
      if (current.matches("[A-Z0-9_-]{1,16}")) seen.add(current);
      // ScanResult.timestamp is in microseconds since boot; dividing by 1 000 gives milliseconds
      // to compare with elapsedRealtime in isFresh.
      for (ScanResult r : wm.getScanResults())
        if (r.SSID.matches("[A-Z0-9_-]{1,16}")
            && WifiDiscoveryPolicy.isFresh(SystemClock.elapsedRealtime(),
                r.timestamp / 1_000))
          seen.add(r.SSID);
      List<String> ssids = new ArrayList<>(seen);
      // An unchanged list returns early, so repeated broadcasts do not redraw the list.
      if (ssids.equals(names)) return;
      // On Wi-Fi the SSID serves as address, name and label.
      addresses.clear(); addresses.addAll(ssids);
      names.clear(); names.addAll(ssids);
      labels.clear(); labels.addAll(ssids);
      adapter.notifyDataSetChanged();
    } catch (SecurityException ignored) { status.setText(AppLanguage.tr(R.string.ui_wi_fi_scan_permission_missing)); }
  }

  /**
   * Offers checking the network the phone is already on, using the stored receiver address.
   */
  private void wifiAction() {
    action.setVisibility(View.VISIBLE);
    action.setText(AppLanguage.tr(R.string.ui_select_wi_fi_network));
    action.setOnClickListener(v -> connectWifi());
  }
  private void openWifiPanel() {
    // The Wi-Fi panel is used on API 29 and later, and full Wi-Fi settings before that. The WIFI
    // code makes onActivityResult rescan on return.
    returningWifi = true; status.setText(AppLanguage.tr(R.string.ui_select_the_sensor_network));
    startActivityForResult(new Intent(Build.VERSION.SDK_INT >= 29 ? Settings.Panel.ACTION_WIFI
        : Settings.ACTION_WIFI_SETTINGS), WIFI);
  }
  private void connectWifi() {
    if (busy) return;
    // An empty name means no lease is requested; the attempt waits for monitoring directly.
    beginConnection(false, ReceiverClient.selectedAddress(this), "");
  }
  private void beginConnection(boolean device, String selectedAddress, String selectedName) {
    // Discovery, any pending deadline and the previous client route are cleared before the new
    // route is stored and monitoring starts.
    stopScan(); handler.removeCallbacks(deadline); ReceiverClient.stop();
    ReceiverClient.select(this, device, selectedAddress, selectedName);
    startMonitoring();
    // Every later step carries this id, so any later increment of attempt makes them drop out.
    int id = ++attempt;
    String title = device ? AppLanguage.tr(R.string.ui_connecting_to)
            + selectedName + "…"
        : AppLanguage.tr(R.string.ui_checking_sensor_over_wi_fi);
    setBusy(true, title);
    LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(dp(24), dp(16), dp(24), dp(8)); box.addView(new ProgressBar(this));
    box.addView(UiKit.text(this, AppLanguage.tr(R.string.ui_connecting_to_sensor), 14, UiKit.INK, false));
    Button cancel = new Button(this); cancel.setText(AppLanguage.tr(R.string.ui_cancel)); UiKit.actionStyle(cancel, false);
    LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cancelLp.topMargin = dp(16);
    box.addView(cancel, cancelLp); cancel.setOnClickListener(v -> cancelAttempt());
    connectionDialog = new AlertDialog.Builder(this).setTitle(
        selectedName.isEmpty() ? AppLanguage.tr(R.string.ui_connection_2) : selectedName).setView(box).create();
    // Dismissing the dialog with back goes through cancelAttempt, like the Cancel button; touches
    // outside do not dismiss it.
    connectionDialog.setCanceledOnTouchOutside(false); connectionDialog.setOnCancelListener(d -> cancelAttempt());
    connectionDialog.show(); handler.postDelayed(deadline, device ? 30_000 : 60_000);
    // A network picked from the list (the demo receiver aside) is leased first; waitForWifiLease goes on to verifyConnection.
    if (device || selectedName.isEmpty() || selectedName.equals("VZ-DEMO") || Build.VERSION.SDK_INT < 29) waitForMonitoring(id);
    else { waitingWifi = true; wifiLease = new ReceiverWifiConnection(this, selectedName); wifiLease.setObserver(() -> waitForWifiLease(id)); }
  }
  private void waitForMonitoring(int id) {
    // Polls every 100 ms until the monitoring service is ready. A newer attempt or a destroyed
    // page stops the polling, and the deadline cancels the attempt if readiness never comes.
    if (id != attempt || isDestroyed()) return;
    if (!MonitoringService.isConnectionReady()) {
      handler.postDelayed(() -> waitForMonitoring(id), 100); return;
    }

    executor.execute(() -> verifyConnection(id));
  }
  private void waitForWifiLease(int id) {
    // Clearing waitingWifi before verifying keeps a repeated observer call from starting a second
    // check. Retaining the lease keeps cancelAttempt and onDestroy from closing it.
    if (!waitingWifi || id != attempt) return;
    if (wifiLease.available()) {
      waitingWifi = false;
      wifiLease.retainForMonitoring(this);
      executor.execute(() -> verifyConnection(id));
    }
    else if (wifiLease.state() == ReceiverWifiRequest.State.FAILED) {
      cancelAttempt();
      status.setText(AppLanguage.tr(
          R.string.ui_network_connection_canceled_or_network_unavailable));
    }
  }

  private void verifyConnection(int id) {
    // Runs on the executor. The config is fetched and passed through FirmwareInstaller.checked;
    // success reports the device_id with the connection status, and any exception becomes a
    // message from friendlyError.
    if(id != attempt) return;

    String result;
    boolean ok;

    try {
      result = FirmwareInstaller.checked(client.getConfig()).optString("device_id") + " · "
          + ReceiverClient.connectionStatus(this);
      ok = true;
    } catch (Exception e) {
      result = friendlyError(e);
      ok = false;
    }

    // Copied into effectively final locals for the UI lambda.
    String msg = result;
    boolean success = ok;

    runOnUiThread(() -> {
      // attempt is checked again on the UI thread because a cancel may have happened while the
      // request ran.
      if (isDestroyed() || id != attempt) return;
      handler.removeCallbacks(deadline);
      if (connectionDialog != null) {
        connectionDialog.dismiss();
        connectionDialog = null;
      }

      setBusy(false, msg);
      if (success) {
        // On success, device settings opens with the activities above it cleared, and this page
        // closes.
        startActivity(new Intent(this, DeviceSettingsActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        return;
      }

      // The check failed: stop monitoring and drop the selected route.
      MonitoringService.stopForUser(this);
      ReceiverClient.stop();
      action.setVisibility(View.VISIBLE);
      action.setText(AppLanguage.tr(R.string.ui_search_again));
      action.setOnClickListener(v -> {
        if (bluetooth.isChecked()) search();
        else chooseWifi();
      });
    });
  }
  private void setBusy(boolean value, String message) {
    // The action button is disabled only while busy; both transport radios are re-enabled in
    // either state.
    busy = value; status.setText(message); progress.setVisibility(value ? View.VISIBLE : View.GONE);
    if(!value) observedConnection = ReceiverClient.connectionStatus(this);
    action.setEnabled(!value); bluetooth.setEnabled(true); wifi.setEnabled(true); refreshDisconnect();
  }
  private String friendlyError(Exception e) {
    // Null messages and those starting with BLE or Receiver are replaced by the client's
    // connection status; other messages are shown as they are.
    String message = e.getMessage(); if (message == null || message.startsWith("BLE") || message.startsWith("Receiver ")) return ReceiverClient.connectionStatus(this); return message;
  }
  private void refreshDisconnect() {
    // The button always reads Cancel and is shown only on discovery pages.
    disconnect.setText(AppLanguage.tr(R.string.ui_cancel)); disconnect.setEnabled(true); disconnect.setVisibility(discoveryPage ? View.VISIBLE : View.GONE);
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Any denial leaves a hint in the status line. A full grant reruns chooseWifi, while an empty
    // result array does nothing.
    if (code == WIFI_PERMISSIONS) {
      for (int result : results)
        if (result != PackageManager.PERMISSION_GRANTED) {
          status.setText(AppLanguage.tr(R.string.ui_allow_device_discovery_in_app_settings)); return;
        }
      if (results.length > 0) chooseWifi();
      return;
    }
    // A BLE denial points the action button to this app's settings. A full grant resumes search
    // only while Bluetooth is checked.
    if (code != PERMISSIONS) return; for (int result : results) {
      if (result != PackageManager.PERMISSION_GRANTED) {
        status.setText(AppLanguage.tr(R.string.ui_bluetooth_scanning_denied_change_the_permission_in_app_settings)); action.setText(AppLanguage.tr(R.string.ui_app_permissions));
        action.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())))); return; }
    } if (results.length > 0 && bluetooth.isChecked()) search();
  }
  @Override protected void onActivityResult(int request, int result, Intent data) {
    // Returning from location settings or the Wi-Fi panel, which both use WIFI, always rescans. A
    // Bluetooth enable request resumes search only on RESULT_OK.
    super.onActivityResult(request, result, data); if (request == WIFI) { returningWifi = false; chooseWifi(); }
    if (request == ENABLE && result == RESULT_OK && bluetooth.isChecked()) handler.post(this::search);
  }
  private int dp(int v) { return UiKit.dp(this, v); }
  private void styleCommand(Button b, boolean primary) {
    UiKit.actionStyle(b, primary);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(12);
    b.setLayoutParams(lp);
  }
  /**
   * The icon is mutated before tinting so other users of the same drawable keep their colour.
   */
  private void styleTransport(RadioButton rb, int icon) { UiKit.actionStyle(rb, true); Drawable d = getDrawable(icon).mutate(); d.setTint(Color.WHITE); d.setBounds(0, 0, dp(24), dp(24)); rb.setCompoundDrawables(d, null, null, null); rb.setCompoundDrawablePadding(dp(12)); }
}
