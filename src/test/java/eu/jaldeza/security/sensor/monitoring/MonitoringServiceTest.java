package eu.jaldeza.security.sensor.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.PowerManager;

import eu.jaldeza.security.stubs.CameraStandIn;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Manager.class, CameraStandIn.Session.class, CameraStandIn.Image.class})
public class MonitoringServiceTest {
    private MonitoringHarness harness;

    @Before public void start() throws Exception { harness = new MonitoringHarness(); }

    @After public void stop() { harness.close(); }

    /** M1: arming starts camera and microphone; the heartbeat reports it at once and again every minute. */
    @Test public void armSendsHeartbeatEveryMinute() throws Exception {
        harness.arm();
        // With after = 0 any heartbeat qualifies, so the first report after arming that has all
        // three flags set satisfies the wait.
        heartbeat(0, h -> h.optBoolean("protection_requested") && h.optBoolean("camera_ready") && h.optBoolean("sound_ready"));
        await(() -> status().startsWith("Learning this location"));
        // Only heartbeats stamped later than this moment count below, so the report already seen
        // at arming cannot pass the monitoring check.
        long before = System.currentTimeMillis();
        // Sixty seconds on Robolectric's clock releases the service's delayed minute heartbeat.
        harness.advance(Duration.ofSeconds(60));
        heartbeat(before, h -> h.optBoolean("monitoring"));
    }

    /** M1: disarm releases camera and microphone, reports it, and still answers commands. */
    @Test public void disarmStopsCameraAndMicrophoneButKeepsPolling() throws Exception {
        harness.arm();
        heartbeat(0, h -> h.optBoolean("camera_ready") && h.optBoolean("sound_ready"));
        harness.disarm();
        // The first heartbeat without protection_requested is the report since disarm, and its
        // health object carries the released camera and microphone fields.
        JSONObject health = heartbeat(0, h -> !h.optBoolean("protection_requested")).getJSONObject("health");
        assertFalse(health.getBoolean("sound_ready"));
        assertFalse(health.getBoolean("camera_ready"));
        assertEquals(0, health.getInt("camera_requested_max_fps"));
        assertFalse(harness.microphoneRecording());
        assertFalse(harness.store.load().armed());

        // queueCommand returns the id that the result must echo. Moving the phone's clock 3 s lets
        // the delayed command poll run, which shows that polling survives disarm.
        String check = harness.server.queueCommand("CHECK_DEVICE", null);
        harness.advance(Duration.ofSeconds(3));
        await(() -> !harness.server.commandResults().isEmpty());
        assertEquals(check, harness.server.commandResults().get(0).getString("command_id"));
        assertEquals("acknowledged", harness.server.commandResults().get(0).getString("status"));
    }

    /** M1: a sticky restart (null intent) of an armed sensor arms it again. */
    @Test public void stickyRestartRearmsWhenArmed() throws Exception {
        harness.arm();
        heartbeat(0, h -> h.optBoolean("sound_ready"));
        // Heartbeats stamped after this moment can only come from the restarted instance.
        long restarted = System.currentTimeMillis();
        harness.stickyRestart();
        heartbeat(restarted, h -> h.optBoolean("protection_requested") && h.optBoolean("camera_ready") && h.optBoolean("sound_ready"));
        assertTrue(harness.microphoneRecording());
    }

    /** M2: after 300 windows of a quiet room, a sharp loud sound is refined by Valve (/v2/audio/classify) and sent with a photo. */
    @Test public void loudImpactBecomesSecurityEvent() throws Exception {
        harness.arm();
        heartbeat(0, h -> h.optBoolean("camera_ready"));
        // Three hundred seconds of quiet noise (300 × 16 000 samples) is delivered as fast as it
        // is read, so the sound baseline is learned without waiting in real time.
        harness.hear(MonitoringHarness.room(300 * 16_000));
        short[] knock = MonitoringHarness.room(16_000);
        // Adds a 50 ms burst (800 samples) half a second into one second of room noise. It is a 20
        // 000-amplitude sine whose envelope falls by a factor of e every 200 samples: about 7 360
        // at i = 200 and under 370 by the end.
        for (int i = 0; i < 800; i++) knock[8_000 + i] += (short) (20_000 * Math.sin(i * 0.3) * Math.exp(-i / 200.0));
        harness.hear(knock);
        await(() -> !harness.server.classifications().isEmpty());
        JSONObject event = event(e -> "security_event".equals(e.optString("event_type")));
        assertEquals("glass_break", event.getString("event_class"));
        assertEquals("audio_event_snapshot", event.getJSONObject("evidence").getString("image_trigger"));
        assertFalse(event.getJSONObject("evidence").getJSONArray("image_frames").getJSONObject(0).getString("jpeg_base64").isEmpty());
    }

    /** M3: once the view is learned, a bright square moving across it raises a motion alarm; its frames follow. */
    @Test public void movingSquareBecomesMotionAlarmWithEvidence() throws Exception {
        harness.arm();
        // Matching the exact 100% text makes the square appear only after camera learning has
        // finished.
        await(() -> status().equals("Learning the normal camera view · 100%"));
        // Shows 21 frames with the left edge moving from 40 to 140 in steps of 5, 150 ms apart in
        // real time. The 60-pixel-wide square therefore sweeps across the view in about 3 s.
        for (int left = 40; left <= 140; left += 5) {
            CameraStandIn.show(square(left, 120));
            Thread.sleep(150);
        }
        event(e -> "motion_detected".equals(e.optString("event_class")));
        // The alarm may come first without images. Two seconds on the phone's clock lets the
        // delayed evidence upload, and the second query then requires image_available.
        harness.advance(Duration.ofSeconds(2));
        JSONObject evidence = event(e -> "motion_detected".equals(e.optString("event_class"))
                && e.optJSONObject("evidence").optBoolean("image_available")).getJSONObject("evidence");
        assertFalse(evidence.getJSONArray("image_frames").getJSONObject(0).getString("jpeg_base64").isEmpty());
    }

    /**
     * M4: a device that shows up after the first minute (learning the neighbourhood) becomes an alert; one seen while
     * learning does not. The minute is on the phone's wall clock: the monitor is instrumented so that its
     * System.currentTimeMillis follows Robolectric's clock. The next scan starts 280 s after the first (on battery).
     */
    @Config(instrumentedPackages = "eu.jaldeza.security.sensor.monitoring.NearbyBluetooth")
    @Test public void unknownNearbyBluetoothDeviceBecomesAlert() throws Exception {
        BluetoothAdapter adapter = harness.app.getSystemService(BluetoothManager.class).getAdapter();
        // Scans only run on an enabled adapter, and advertise fails when no scan is registered.
        shadowOf(adapter).setEnabled(true);
        harness.arm();
        // Seen during the first learning minute, so this device becomes part of the known
        // neighbourhood.
        advertise(adapter, "11:22:33:44:55:01", "Kitchen speaker");
        // Five minutes passes the 280 s mark, so the second scan is running for the next two
        // advertisements.
        harness.advance(Duration.ofMinutes(5));
        advertise(adapter, "11:22:33:44:55:01", "Kitchen speaker");
        advertise(adapter, "11:22:33:44:55:02", "Pixel 8");
        JSONObject alert = event(e -> "nearby_bluetooth".equals(e.optString("event_class")));
        assertEquals("11:22:33:44:55:02", alert.getString("bluetooth_address"));
        assertEquals("Pixel 8", alert.getString("bluetooth_name"));
        // Exactly one alert: the kitchen speaker, seen again, raised none.
        assertEquals(1, harness.server.events().stream().filter(e -> "nearby_bluetooth".equals(e.optString("event_class"))).count());
    }

    /** M7: a hot battery slows analysis; a critical thermal status stops camera and microphone. */
    @Test public void heatSlowsThenStopsMonitoring() throws Exception {
        harness.arm();
        heartbeat(0, h -> h.optBoolean("camera_ready") && h.optBoolean("sound_ready"));
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 440 means 44.0 °C. Because the
        // broadcast is sticky, later receivers still get it.
        harness.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 440));
        // Ten seconds on the phone's clock lets the service's delayed thermal check see the new
        // temperature.
        harness.advance(Duration.ofSeconds(10));
        JSONObject hot = heartbeat(0, h -> "hot".equals(h.optString("thermal_mode"))).getJSONObject("health");
        assertEquals(500, hot.getInt("analysis_interval_ms"));
        assertTrue(hot.getBoolean("sound_ready"));
        assertTrue(harness.microphoneRecording());

        // A critical status must stop the camera and microphone even though the battery reading
        // stays the same.
        shadowOf(harness.app.getSystemService(PowerManager.class)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        harness.advance(Duration.ofSeconds(10));
        JSONObject cooling = heartbeat(0, h -> h.optBoolean("cooling")).getJSONObject("health");
        assertFalse(cooling.getBoolean("sound_ready"));
        assertFalse(cooling.getBoolean("camera_ready"));
        assertEquals(0, cooling.getInt("camera_requested_max_fps"));
        assertFalse(harness.microphoneRecording());
    }

    // Builds a 240 × 320 grey frame with a 60 × 80 white rectangle whose top-left corner is at
    // (left, top). Pixels are stored row by row, so pixel (x, y) sits at y * 240 + x.
    private static Bitmap square(int left, int top) {
        int[] pixels = new int[240 * 320];
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                pixels[y * 240 + x] = x >= left && x < left + 60 && y >= top && y < top + 80 ? 0xFFFFFFFF : 0xFF444444;
            }
        }
        return Bitmap.createBitmap(pixels, 240, 320, Bitmap.Config.ARGB_8888);
    }

    /** The radio hands an advertisement (flags, complete local name) to each running scan. */
    static void advertise(BluetoothAdapter adapter, String address, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[5 + text.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        // The name structure's length byte also counts its type byte, so "Pixel 8" (7 bytes) gives
        // 8 and a 12-byte record.
        record[3] = (byte) (text.length + 1);
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, text.length);
        // Signal strength is -60 with timestamp 0; only the device address and the parsed name
        // matter to the checks.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0L);
        Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        assertFalse("no scan is running", scans.isEmpty());
        // Hands the result straight to every registered scan callback, so each running scan sees
        // it once.
        for (ScanCallback scan : scans) scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /** The service works on its own threads in real time (camera frames, microphone windows, uploads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The deadline uses the real wall clock, because the service's threads run in real time.
        // The condition is checked before every 10 ms sleep, so one already met returns at once.
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not within 60 s");
        }
    }

    private JSONObject heartbeat(long after, Predicate<JSONObject> health) throws Exception {
        // A one-element array lets the lambda store its find. The loop overwrites it, so the
        // latest matching heartbeat is returned.
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            for (JSONObject event : harness.server.events()) {
                // optLong gives 0 when observed_at_ms is missing, so such events never pass, even
                // with after = 0.
                if ("heartbeat".equals(event.optString("event_type")) && event.optLong("observed_at_ms") > after
                        && health.test(event.optJSONObject("health"))) found[0] = event;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private JSONObject event(Predicate<JSONObject> wanted) throws Exception {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            // Every match overwrites the previous one, so the most recent matching event is
            // returned.
            for (JSONObject event : harness.server.events()) if (wanted.test(event)) found[0] = event;
            return found[0] != null;
        });
        return found[0];
    }

    private String status() {
        // Mode 0 is MODE_PRIVATE. The empty default makes the status checks fail until the service
        // has written a status.
        return harness.app.getSharedPreferences("valve_runtime", 0).getString("status", "");
    }
}
