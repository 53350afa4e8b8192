/*
 * Runs a repeating Bluetooth sweep on a main-looper handler. Each cycle opens a BLE scan for
 * SCAN_WINDOW_MS, then saves a snapshot of recent devices to the "nearby_bluetooth" preferences;
 * every third cycle also starts classic discovery, whose ACTION_FOUND broadcasts reach a
 * registered receiver. BLE results and discovery broadcasts both go through handle(), which
 * decides exemption (bonded, allowlisted address or known name) and passes a Sighting to the
 * current NearbyBluetoothPolicy, forwarding any Alert it returns. The instance entry points post
 * their work to the handler, so it runs in order with the scheduled begin, finish and
 * discovery-stop tasks. On-demand scanNow shares the same BLE callback, discovery and receiver
 * with the periodic cycle; whichever holder ends last closes them.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import eu.jaldeza.security.sensor.PermissionPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic BLE scans and classic discovery, fed to NearbyBluetoothPolicy for alerts.
 */
public final class NearbyBluetoothMonitor {
    /**
     * Keys in the "nearby_bluetooth" preferences; the public aliases further down expose the same
     * strings to other classes.
     */
    private static final String ENABLED_KEY = "enabled";
    private static final String ALLOWLIST_KEY = "allowlist";
    private static final String KNOWN_NAMES_KEY = "known_names";
    /**
     * Holds the latest status: "ok" after each snapshot, or a label such as "permission",
     * "bluetooth_off", "unavailable" or "scan_failed_" followed by the error code.
     */
    public static final String LAST_SCAN_STATE = "last_scan_state";

    /**
     * finishScan increments cycle before this test, so discovery starts when cycle % 3 == 1: after
     * the 1st, 4th, 7th window and so on.
     */
    static final int DISCOVERY_EVERY_CYCLES = 3;
    /**
     * Length of a classic discovery run before stopDiscovery cancels it; scheduleNext waits at
     * least this plus one second while discovery runs.
     */
    static final long DISCOVERY_MS = 12_000L;
    /**
     * Window handed to policy.list for each snapshot; 600_000 ms is ten minutes.
     */
    static final long LIST_WINDOW_MS = 600_000L;
    static final long SCAN_WINDOW_MS = 20_000L;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Extra gate combined by enabled() with started and the stored preference; it is re-read on
     * every check, and refreshAvailability is what acts on a change.
     */
    private final BooleanSupplier canScan;
    private final Consumer<NearbyBluetoothPolicy.Alert> alert;
    /**
     * Reacts only to the enabled key; registered by start and unregistered by stop.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener settingsChanged =
            (settings, key) -> {
                if (ENABLED_KEY.equals(key)) applyEnabledSetting();
            };
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as fields so removeCallbacks cancels exactly these pending posts and nothing else.
     */
    private final Runnable begin = this::beginScan;
    private final Runnable finish = this::finishScan;
    private final Runnable stopDiscovery = this::endDiscovery;
    /**
     * Replaced on every applyEnabledSetting, which discards whatever the previous policy had
     * learned.
     */
    private NearbyBluetoothPolicy policy = new NearbyBluetoothPolicy();
    private BluetoothLeScanner scanner;
    /**
     * Non-null while a BLE scan is open; scan callbacks compare themselves against it to ignore
     * results that arrive after closing.
     */
    private ScanCallback callback;
    private boolean started;
    /**
     * True from beginScan opening a window until finishScan, a scan failure or a disable clears
     * it.
     */
    private boolean cycleScanActive;
    /**
     * True while begin is posted; with cycleScanActive it lets refreshAvailability tell whether a
     * periodic chain is already alive.
     */
    private boolean nextScanScheduled;
    private boolean discovering;
    private boolean receiverRegistered;
    /**
     * Counts finished periodic windows since the last applyEnabledSetting.
     */
    private int cycle;

    // Demand-driven listing must not fight monitor shutdown. Keep listing until every demand ends.
    private final List<Runnable> onDemandFinishers = new ArrayList<>();

    /**
     * Turns ACTION_FOUND broadcasts into sightings. A missing RSSI extra (default Short.MIN_VALUE)
     * becomes -100 dBm; the class comes from the extra or else the device, and the type is the
     * first known of class and name. Classic results carry an empty fingerprint.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context received, Intent intent) {
            // Permission is checked again per broadcast because it can be revoked while the
            // receiver stays registered.
            if (!BluetoothDevice.ACTION_FOUND.equals(intent.getAction())
                    || !hasPermission(context)) return;
            try {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;
                short rss = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                BluetoothClass deviceClass =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                if (deviceClass == null) deviceClass = device.getBluetoothClass();
                String type = BluetoothDeviceType.firstKnown(
                        deviceClass == null ? null
                                : BluetoothDeviceType.fromClass(deviceClass.getDeviceClass()),
                        BluetoothDeviceType.fromName(name));
                handle(device, rss == Short.MIN_VALUE ? -100 : rss, name, type, "");
            } catch (SecurityException ignored) {}
        }
    };

    /**
     * Constructing does nothing on its own; scanning begins only after start().
     */
    NearbyBluetoothMonitor(
            Context context,
            BooleanSupplier canScan,
            Consumer<NearbyBluetoothPolicy.Alert> alert) {
        this.context = context;
        this.preferences = settings(context);
        this.canScan = canScan;
        this.alert = alert;
    }

    /**
     * Static helpers and running monitors share this file, so markKnown writes are visible to
     * isExempt and persistSnapshot on their next read.
     */
    public static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("nearby_bluetooth", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        // A missing key counts as enabled.
        return settings(context).getBoolean(ENABLED_KEY, true);
    }

    /**
     * Every permission PermissionPlan lists for the running SDK must be granted; an empty list
     * yields true.
     */
    public static boolean hasPermission(Context context) {
        for (String permission : PermissionPlan.bluetoothPermissions(Build.VERSION.SDK_INT)) {
            if (!granted(context, permission)) return false;
        }
        return true;
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String normalizeAddress(String address) {
        // For example " aa-bb-cc-dd-ee-ff " becomes "AA:BB:CC:DD:EE:FF"; anything
        // checkBluetoothAddress rejects becomes "".
        String value = address.trim().toUpperCase(Locale.ROOT).replace('-', ':');
        return BluetoothAdapter.checkBluetoothAddress(value) ? value : "";
    }

    public static final String ALLOWLIST = ALLOWLIST_KEY;
    public static final String KNOWN_NAMES = KNOWN_NAMES_KEY;
    public static final String LAST_SEEN_COUNT = "last_seen_count";
    public static final String LAST_SCAN_MS = "last_scan_ms";
    public static final String LAST_DEVICES = "last_devices";
    public static final String ENABLED = ENABLED_KEY;

    public static void markKnown(
            Context context, String address, String name, boolean known) {
        SharedPreferences preferences = settings(context);
        // Copies are taken because sets returned by getStringSet must not be modified in place.
        Set<String> allowlist = new HashSet<>(preferences.getStringSet(
                ALLOWLIST_KEY, Collections.emptySet()));
        Set<String> names = new HashSet<>(preferences.getStringSet(
                KNOWN_NAMES_KEY, Collections.emptySet()));
        // A null or invalid address leaves the allowlist unchanged; a non-blank name is still
        // added or removed in trimmed form.
        String normalized = normalizeAddress(address == null ? "" : address);
        if (!normalized.isEmpty()) {
            if (known) allowlist.add(normalized);
            else allowlist.remove(normalized);
        }
        if (name != null && !name.isBlank()) {
            String value = name.trim();
            if (known) names.add(value);
            else names.remove(value);
        }
        // Flips the "known" flag in the cached device list so readers see the change before the
        // next scan; unparsable JSON is written back unchanged.
        String snapshot = preferences.getString(LAST_DEVICES, "[]");
        try {
            JSONArray devices = new JSONArray(snapshot);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (device.optString("address").equals(normalized)) {
                    device.put("known", known);
                }
            }
            snapshot = devices.toString();
        } catch (Exception ignored) {}
        // All three values go in one apply so they change together.
        preferences.edit()
                .putStringSet(ALLOWLIST_KEY, allowlist)
                .putStringSet(KNOWN_NAMES_KEY, names)
                .putString(LAST_DEVICES, snapshot)
                .apply();
    }

    void start() {
        handler.post(() -> {
            // The started check makes repeated start calls harmless.
            if (started) return;
            started = true;
            preferences.registerOnSharedPreferenceChangeListener(settingsChanged);
            applyEnabledSetting();
        });
    }

    void stop() {
        handler.post(() -> {
            started = false;
            preferences.unregisterOnSharedPreferenceChangeListener(settingsChanged);
            // With started now false, applyEnabledSetting cancels the cycle and unregisters the
            // receiver unless an on-demand listing is pending.
            applyEnabledSetting();
        });
    }

    /**
     * Re-evaluates enabled(), including canScan, without resetting the policy or cycle count,
     * unlike applyEnabledSetting.
     */
    void refreshAvailability() {
        handler.post(() -> {
            if (!enabled()) {
                handler.removeCallbacks(begin);
                nextScanScheduled = false;
                handler.removeCallbacks(finish);
                cycleScanActive = false;
                // On-demand listing deliberately keeps only its own bounded scan alive.
                if (onDemandFinishers.isEmpty()) {
                    closeScan();
                    endDiscovery();
                    unregisterReceiver();
                }
            } else if (!cycleScanActive && !nextScanScheduled) {
                beginScan();
            }
        });
    }

    /** On-demand listing: open BLE listen window + discovery now. */
    void scanNow(long requestedMs, Consumer<JSONObject> done) {
        handler.post(() -> {
            if (!hasPermission(context)) {
                done.accept(null);
                return;
            }
            // A periodic BLE callback can already be open. Reuse it; otherwise open a short one.
            if (callback == null && !openLeScan()) {
                done.accept(null);
                return;
            }
            // Discovery already in progress is left running with its existing stop timer.
            if (!discovering) startDiscovery();
            long windowMs = Math.max(10_000L, Math.min(30_000L, requestedMs));
            // Each call gets its own finisher; only the one that leaves the list empty closes the
            // shared scan (unless a periodic window still uses it) and ends discovery, then every
            // finisher persists and reports a snapshot.
            Runnable finisher = new Runnable() {
                @Override public void run() {
                    onDemandFinishers.remove(this);
                    // A periodic cycle or another pending listing that is still running keeps the
                    // shared BLE callback and discovery; the last of them closes them later.
                    if (onDemandFinishers.isEmpty()) {
                        if (!cycleScanActive) closeScan();
                        endDiscovery();
                    }
                    JSONObject result = persistSnapshot();
                    // Has no effect while other finishers remain, because unregisterReceiver
                    // refuses while the list is non-empty.
                    if (!enabled()) unregisterReceiver();
                    done.accept(result);
                }
            };
            onDemandFinishers.add(finisher);
            handler.postDelayed(finisher, windowMs);
        });
    }

    /** Marks an address as known in the running policy. */
    void markKnownNow(String address) {
        // Updates only the running policy; persisting the allowlist is markKnown's job.
        handler.post(() -> policy.markKnown(address));
    }

    /**
     * Runs on start, stop and every change to the enabled key: it cancels the cycle, resets the
     * policy and counter, and restarts from scratch.
     */
    private void applyEnabledSetting() {
        handler.removeCallbacks(begin);
        nextScanScheduled = false;
        handler.removeCallbacks(finish);
        cycleScanActive = false;
        // A pending on-demand listing keeps its scan and discovery; its finisher closes them.
        if (onDemandFinishers.isEmpty()) {
            closeScan();
            endDiscovery();
        }
        policy = new NearbyBluetoothPolicy();
        cycle = 0;
        // Checks only started and the preference; beginScan then also consults canScan and returns
        // quietly if it is false.
        if (started && enabled(context)) beginScan();
        else unregisterReceiver();
    }

    private boolean enabled() {
        return started && canScan.getAsBoolean() && enabled(context);
    }

    /**
     * Pruning happens before the enabled check, so old state is trimmed even on a skipped cycle.
     * Returning while disabled ends the chain until refreshAvailability or applyEnabledSetting
     * restarts it; a missing permission or closed adapter instead retries after the normal delay.
     */
    private void beginScan() {
        nextScanScheduled = false;
        long now = System.currentTimeMillis();
        policy.prune(now);
        if (!enabled()) return;
        if (!hasPermission(context)) {
            recordState("permission");
            scheduleNext();
            return;
        }
        policy.startLearning(now);
        // An open callback from an on-demand listing is reused rather than opened twice.
        if (callback == null && !openLeScan()) {
            scheduleNext();
            return;
        }
        cycleScanActive = true;
        handler.postDelayed(finish, SCAN_WINDOW_MS);
    }

    /**
     * Sets scanner and callback and registers the discovery receiver; returns false with a
     * recorded state when the adapter is off or unavailable. Scan mode is low latency while
     * charging and balanced otherwise.
     */
    private boolean openLeScan() {
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter == null || !adapter.isEnabled()) {
                recordState("bluetooth_off");
                return false;
            }
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                recordState("bluetooth_off");
                return false;
            }
            registerReceiver();
            callback = new ScanCallback() {
                @Override public void onScanResult(int callbackType, ScanResult result) {
                    // The identity check drops late results from a callback that closeScan has
                    // already replaced or cleared.
                    if (callback == this && hasPermission(context)) handleLe(result);
                }
                @Override public void onBatchScanResults(java.util.List<ScanResult> results) {
                    if (callback == this && hasPermission(context)) {
                        for (ScanResult result : results) handleLe(result);
                    }
                }
                @Override public void onScanFailed(int errorCode) {
                    if (callback != this) return;
                    recordState("scan_failed_" + errorCode);
                    // Rescheduling only when a periodic window was active keeps a failed on-demand
                    // scan from starting the chain; the pending finisher later finds the callback
                    // already null.
                    boolean reschedule = cycleScanActive;
                    handler.removeCallbacks(finish);
                    cycleScanActive = false;
                    closeScan();
                    // A failed cycle must not orphan the whole periodic chain.
                    if (reschedule) scheduleNext();
                }
            };
            BatteryManager battery = context.getSystemService(BatteryManager.class);
            boolean charging = battery != null && battery.isCharging();
            scanner.startScan(filters(), new ScanSettings.Builder()
                    .setScanMode(charging ? ScanSettings.SCAN_MODE_LOW_LATENCY
                            : ScanSettings.SCAN_MODE_BALANCED).build(), callback);
            return true;
        } catch (SecurityException | IllegalStateException ignored) {
            recordState("unavailable");
            // Clears any scanner or callback set before the exception.
            closeScan();
            return false;
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Only the first manufacturer-data entry is used. Type candidates are tried in order:
     * appearance from the raw record, manufacturer, class, name.
     */
    private void handleLe(ScanResult scanResult) {
        try {
            BluetoothDevice device = scanResult.getDevice();
            ScanRecord record = scanResult.getScanRecord();
            String name = record == null ? null : record.getDeviceName();
            int company = -1;
            byte[] payload = null;
            SparseArray<byte[]> manufacturer = record == null
                    ? null : record.getManufacturerSpecificData();
            if (manufacturer != null && manufacturer.size() > 0) {
                company = manufacturer.keyAt(0);
                payload = manufacturer.valueAt(0);
            }
            BluetoothClass deviceClass = device.getBluetoothClass();
            String type = BluetoothDeviceType.firstKnown(
                    BluetoothDeviceType.fromAppearance(
                            BluetoothDeviceType.appearance(
                                    record == null ? null : record.getBytes())),
                    BluetoothDeviceType.fromManufacturer(company, payload), deviceClass == null
                            ? null : BluetoothDeviceType.fromClass(deviceClass.getDeviceClass()),
                    BluetoothDeviceType.fromName(name));
            // Empty when there is no name, no manufacturer data and the type is "unknown";
            // otherwise "type|company|name", so type "unknown", company -1 and name " Tag " give
            // "unknown|-1|Tag".
            String fingerprint = (name == null || name.isBlank()) && company < 0
                    && "unknown".equals(type) ? "" : type + "|"
                    + company + "|" + (name == null ? "" : name.trim());
            handle(device, scanResult.getRssi(), name, type, fingerprint);
        } catch (SecurityException ignored) {}
    }

    private void handle(
            BluetoothDevice device,
            int rssi,
            String name,
            String type,
            String fingerprint) {
        String address = device.getAddress();
        // Falls back to the device's cached name when the advertisement or broadcast had none.
        if (name == null || name.isBlank()) {
            try { name = device.getName(); } catch (SecurityException ignored) { name = null; }
        }
        if ("unknown".equals(type)) type = BluetoothDeviceType.fromName(name);
        boolean exempt = isExempt(address, name, device);
        // On-demand listings can feed sightings while monitoring is off; this flag tells the
        // policy which case it is.
        boolean monitoring = enabled();
        NearbyBluetoothPolicy.Sighting sighting =
                new NearbyBluetoothPolicy.Sighting(
                        address, name == null ? "" : name, type, rssi, fingerprint);
        NearbyBluetoothPolicy.Alert event = policy.observe(
                sighting, System.currentTimeMillis(), exempt, monitoring);
        if (event != null) alert.accept(event);
    }

    /**
     * A bonded device, an allowlisted address or a known trimmed name each exempts. The address is
     * compared exactly as the device reports it against stored normalized values, and preferences
     * are read per call so markKnown edits apply immediately.
     */
    private boolean isExempt(String address, String name, BluetoothDevice device) {
        try {
            if (device != null && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                return true;
            }
        } catch (SecurityException ignored) {}
        if (preferences.getStringSet(ALLOWLIST_KEY, Collections.emptySet()).contains(address)) {
            return true;
        }
        return name != null && !name.isBlank()
                && preferences.getStringSet(KNOWN_NAMES_KEY, Collections.emptySet())
                .contains(name.trim());
    }

    /**
     * Non-empty scan filters for the BLE scan. Android 13+ matches on advertising
     * data types; older versions use an any-UUID service filter plus a fixed set
     * of manufacturer IDs.
     */
    static java.util.List<ScanFilter> filters() {
        java.util.List<ScanFilter> filters = new java.util.ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 can filter on the raw AD type: match advertisements
            // carrying any of these types.
            int[] serviceTypes = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07,
                    0x08, 0x09, 0x0a, 0x14, 0x15, 0x16, 0x19, 0x1f, 0x20,
                    0x21, 0xff};
            // One filter per listed type; a result passing any filter in the list is delivered.
            for (int serviceType : serviceTypes) {
                filters.add(new ScanFilter.Builder().setAdvertisingDataType(serviceType)
                        .build());
            }
            return filters;
        }
        ParcelUuid anyUuid = new ParcelUuid(new UUID(0L, 0L));
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(anyUuid, anyUuid).build());
        // Service-solicitation filters are only added from API 29 onward, where that builder
        // method is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            filters.add(new ScanFilter.Builder()
                    .setServiceSolicitationUuid(anyUuid, anyUuid).build());
        }
        int[] manufacturers = {0x004c, 0x0006, 0x0075, 0x00e0, 0x012d,
                0x009e, 0x0057, 0x0087, 0x027d, 0x038f, 0x0171};
        for (int manufacturer : manufacturers) {
            filters.add(new ScanFilter.Builder()
                    .setManufacturerData(manufacturer, new byte[0]).build());
        }
        return filters;
    }

    private void finishScan() {
        cycleScanActive = false;
        // An open on-demand listing keeps the scan; its last finisher closes it.
        if (onDemandFinishers.isEmpty()) closeScan();
        persistSnapshot();
        cycle++;
        // Classic discovery runs once every DISCOVERY_EVERY_CYCLES cycles.
        if (enabled() && hasPermission(context)
                && cycle % DISCOVERY_EVERY_CYCLES == 1) {
            startDiscovery();
        }
        scheduleNext();
    }

    /**
     * Any discovery already running on the adapter is cancelled first so the fresh run gets the
     * full DISCOVERY_MS; if startDiscovery returns false, no stop timer is posted.
     */
    private void startDiscovery() {
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter == null || !adapter.isEnabled()) return;
            registerReceiver();
            if (adapter.isDiscovering()) adapter.cancelDiscovery();
            discovering = adapter.startDiscovery();
            if (discovering) {
                handler.removeCallbacks(stopDiscovery);
                handler.postDelayed(stopDiscovery, DISCOVERY_MS);
            }
        } catch (SecurityException | IllegalStateException ignored) {
            discovering = false;
        }
    }

    private void endDiscovery() {
        handler.removeCallbacks(stopDiscovery);
        // Adapter discovery is cancelled only when this monitor started it.
        if (!discovering) return;
        discovering = false;
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        } catch (SecurityException | IllegalStateException ignored) {}
    }

    private void registerReceiver() {
        // A failed registration leaves the flag false, so the next call tries again.
        if (receiverRegistered) return;
        try {
            ContextCompat.registerReceiver(context, discoveryReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_FOUND),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        } catch (RuntimeException ignored) {}
    }

    private void unregisterReceiver() {
        // Stays registered while any on-demand listing is pending; the flag is cleared even when
        // unregistering throws.
        if (!receiverRegistered || !onDemandFinishers.isEmpty()) return;
        try { context.unregisterReceiver(discoveryReceiver); }
        catch (RuntimeException ignored) {}
        receiverRegistered = false;
    }

    private void recordState(String state) {
        preferences.edit().putString(LAST_SCAN_STATE, state).apply();
    }

    /**
     * Builds the listing from the policy, marking entries known by allowlisted address or matching
     * non-empty name. Preferences are written even if JSON building fails part way, and the state
     * becomes "ok", replacing any earlier failure label.
     */
    private JSONObject persistSnapshot() {
        long now = System.currentTimeMillis();
        Set<String> allow = preferences.getStringSet(ALLOWLIST_KEY, Collections.emptySet());
        Set<String> names = preferences.getStringSet(KNOWN_NAMES_KEY, Collections.emptySet());
        java.util.List<NearbyBluetoothPolicy.Listed> listed =
                policy.list(now, LIST_WINDOW_MS, device -> allow.contains(device.address)
                        || !device.name.isEmpty() && names.contains(device.name));
        JSONArray devices = new JSONArray();
        JSONObject result = new JSONObject();
        try {
            for (NearbyBluetoothPolicy.Listed device : listed) {
                JSONObject entry = new JSONObject()
                        .put("address", device.address())
                        .put("type", device.type())
                        .put("known", device.known())
                        .put("rssi_dbm", device.rssi())
                        .put("last_seen_ms", device.lastSeenMs());
                if (!device.name().isEmpty()) entry.put("name", device.name());
                devices.put(entry);
            }
            result.put("scanned_at_ms", now)
                    .put("bluetooth_devices", devices)
                    .put("learning", policy.learning(now));
        } catch (Exception ignored) {}
        preferences.edit()
                .putLong(LAST_SCAN_MS, now)
                .putInt(LAST_SEEN_COUNT, listed.size())
                .putString(LAST_DEVICES, devices.toString())
                .putString(LAST_SCAN_STATE, "ok").apply();
        return result;
    }

    private void closeScan() {
        // The callback field is cleared first so late results are ignored by the identity check;
        // stopScan needs both the scanner and the callback.
        ScanCallback activeCallback = callback;
        callback = null;
        BluetoothLeScanner activeScanner = scanner;
        if (activeScanner != null && activeCallback != null) {
            try { activeScanner.stopScan(activeCallback); }
            catch (SecurityException | IllegalStateException ignored) {}
        }
        scanner = null;
    }

    private void scheduleNext() {
        handler.removeCallbacks(begin);
        nextScanScheduled = false;
        if (!enabled()) return;
        BatteryManager battery = context.getSystemService(BatteryManager.class);
        PowerManager power = context.getSystemService(PowerManager.class);
        // Delay is 5 s while charging and 280 s otherwise, and 580 s in power-save mode whether
        // charging or not; with discovery running and charging it becomes max(5_000, 13_000) =
        // 13_000 ms.
        long delay = battery != null && battery.isCharging()
                ? 5L * 1000L : 280L * 1000L;
        if (power != null && power.isPowerSaveMode()) delay = 580L * 1000L;
        // Do not start the next cycle before an ongoing classic discovery ends.
        if (discovering) delay = Math.max(delay, DISCOVERY_MS + 1_000L);
        // The flag takes postDelayed's result, so it stays false if the post is rejected.
        nextScanScheduled = handler.postDelayed(begin, delay);
    }
}
