/*
 * Runs NearbyBluetoothMonitor on its own with Bluetooth permissions granted and an enabled
 * adapter. It starts two overlapping 10 s on-demand scans and advances Robolectric's main looper
 * to end each scan window. It checks that each scan hands in one listing when its window closes,
 * and that an advertisement arriving after the first window closed still reaches the second scan.
 */
package eu.jaldeza.security.sensor.monitoring;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NearbyBluetoothMonitorTest {
    /** M5 SCAN_BLUETOOTH: when two listings overlap, the second keeps scanning after the first one's window ends. */
    @Test public void overlappingListingKeepsItsScan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The boolean supplier always answers false and alerts are dropped; only the listings from
        // scanNow are checked.
        NearbyBluetoothMonitor monitor = new NearbyBluetoothMonitor(app, () -> false, alert -> {});
        List<JSONObject> listings = new ArrayList<>();
        monitor.scanNow(10_000, listings::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        monitor.scanNow(10_000, listings::add);
        // The clock is now at 11 s: the first window (0–10 s) has ended and produced one listing,
        // while the second (5–15 s) is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, listings.size());
        // advertise asserts that a scan is still registered, which the second scan must provide.
        MonitoringServiceTest.advertise(adapter, "11:22:33:44:55:03", "Pixel 8");
        // At 16 s the second window has also closed, adding the listing with the advertised
        // device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, listings.size());
        assertEquals("11:22:33:44:55:03", listings.get(1).getJSONArray("bluetooth_devices").getJSONObject(0).getString("address"));
    }
}
