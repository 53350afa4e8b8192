package eu.jaldeza.security.sensor.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;

import eu.jaldeza.security.sensor.emergency.EmergencyStateStore;
import eu.jaldeza.security.sensor.net.ValveVideoUploader;
import eu.jaldeza.security.stubs.CameraStandIn;
import eu.jaldeza.security.stubs.SpeakerStandIn;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** M5 and M6: commands queued at the Valve stand-in, run by MonitoringService, their results read back from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Manager.class, CameraStandIn.Session.class, CameraStandIn.Image.class, SpeakerStandIn.class})
public class RemoteCommandsTest {
    private MonitoringHarness harness;
    private ValveStandIn server;
    /** How far the phone's clock moves each time the test looks again (polls every 3 s, scans, timers). */
    private Duration step = Duration.ofMillis(250);

    @Before public void start() throws Exception {
        harness = new MonitoringHarness();
        server = harness.server;
    }

    @After public void stop() {
        System.clearProperty("robolectric.bindRealServices");
        harness.close();
    }

    /** M5: each command gets its acknowledgement; EMERGENCY_STATE only for the emergency last sent, a drill only as a test. */
    @Test public void commandsAreAcknowledged() throws Exception {
        harness.arm();
        new EmergencyStateStore(harness.app).setLastEventId("emergency-1");
        run("ARM", "{}", "acknowledged Monitoring active",
                "EMERGENCY_STATE", "{event_id:'emergency-1', state:'acknowledged'}", "acknowledged Owner emergency state saved",
                "EMERGENCY_STATE", "{event_id:'emergency-0', state:'acknowledged'}", "failed Emergency state was stale",
                "EMERGENCY_DRILL", "{}", "failed Test flag is required",
                "EMERGENCY_DRILL", "{test:true}", "acknowledged Test alert queued for Valve",
                "CHECK_DEVICE", "{}", "acknowledged {\"battery_percent\"",
                "RELEARN_ENVIRONMENT", "{}", "acknowledged Environmental learning restarted",
                "RESTART_MONITORING", "{}", "acknowledged Monitoring restarted",
                "SET_SENSITIVITY", "{sensitivity:1, camera_focus_mode:'window'}", "acknowledged Sensor settings updated · photos use the back camera · automatic focus",
                "UPDATE_SETTINGS", "{camera_focus_mode:'window'}", "acknowledged Sensor settings updated · photos use the back camera · distant focus",
                "MARK_BLUETOOTH_KNOWN", "{address:'aa-bb-cc-dd-ee-ff'}", "acknowledged Device marked as known",
                "MARK_BLUETOOTH_KNOWN", "{address:'nearby'}", "failed Invalid Bluetooth address",
                "SWITCH_CAMERA", "{}", "failed Choose a camera from the active Valve live view",
                "OPEN_GARAGE", "{}", "failed Unsupported command",
                "DISARM", "{}", "acknowledged Sensor disarmed");
        pump(() -> server.events().stream().anyMatch(e -> "valve_drill".equals(e.optString("source")) && e.optBoolean("test")));
        assertEquals(1, harness.store.load().sensitivity());
        assertEquals("window", harness.store.load().cameraFocusMode());
        assertEquals("acknowledged", new EmergencyStateStore(harness.app).getOwnerState());
        assertFalse(harness.store.load().armed());
    }

    /** M5: a quick reply is spoken, siren and dog bark play and stop, an on-demand Bluetooth scan reports, a requested photo arrives. */
    @Test public void devicesAnswerCommands() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15_000, 0));
        shadowOf(harness.app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        harness.arm();
        pump(() -> harness.app.getSharedPreferences("valve_runtime", 0).getBoolean("camera_ready", false));
        List<String> reply = queue("PLAY_QUICK_REPLY", "{reply_id:'identify'}");
        run("PLAY_QUICK_REPLY", "{reply_id:'sing'}", "failed Unknown quick reply");
        // The text-to-speech engine has bound and reports ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("PLAY_QUICK_REPLY acknowledged Quick reply played"), results(reply));
        run("SOUND_SIREN", "{}", "acknowledged Siren sounding for up to 30 seconds",
                "STOP_SIREN", "{}", "acknowledged Response audio stopped",
                "PLAY_DOG_BARK", "{}", "acknowledged Dog barking playing for 15 seconds",
                "SCAN_BLUETOOTH", "{duration_seconds:10}", "acknowledged Found 0 Bluetooth devices",
                "REQUEST_SNAPSHOT", "{}", "acknowledged Photo delivered from the back camera");
        assertTrue(server.events().stream().anyMatch(e -> "manual_snapshot".equals(e.optString("event_class"))
                && e.optJSONObject("evidence").optInt("image_count") == 1));
    }

    /** M5: while the phone cools, the five listed commands are refused; others still run. */
    @Test public void coolingRefusesLoadCommands() throws Exception {
        harness.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 470));
        harness.arm();
        String cooling = "failed Cooling phone · monitoring temporarily stopped";
        run("START_LIVE", "{session_id:'live-1'}", cooling, "REQUEST_SNAPSHOT", "{}", cooling, "SOUND_SIREN", "{}", cooling,
                "PLAY_DOG_BARK", "{}", cooling, "PLAY_QUICK_REPLY", "{reply_id:'identify'}", cooling,
                "STOP_SIREN", "{}", "acknowledged Response audio stopped");
    }

    /**
     * M6: the live process is prepared; START_LIVE fails on WebRTC's missing native library, is acknowledged failed
     * and monitoring comes back; recording needs live media; a queued clip is uploaded on request.
     */
    @Test public void liveViewAndRecordings() throws Exception {
        System.setProperty("robolectric.bindRealServices", "true");
        harness.arm();
        run("PREPARE_LIVE", "{}", "acknowledged Live process is bound and ready",
                "START_RECORDING", "{recording_id:'rec-0', event_id:'evt-1'}", "failed Recording requires an active live camera and media session");
        List<String> live = queue("START_LIVE", "{session_id:'live-1', event_id:'evt-1'}");
        pump(() -> liveStart() != null);
        long started = System.currentTimeMillis();
        // Android starts the live service the command asked for. The phone's clock then stands still, so the 45 s
        // live watchdog cannot end the session before WebRTC's failure does.
        Robolectric.buildService(SensorLiveService.class, liveStart()).create().startCommand(0, 1);
        step = Duration.ZERO;
        String failed = results(live).get(0);
        assertTrue(failed, failed.startsWith("START_LIVE failed no jingle_peerconnection_so"));
        pump(() -> server.events().stream().anyMatch(e -> e.optLong("observed_at_ms") > started && e.has("health")
                && !e.optJSONObject("health").optBoolean("live_view_active") && e.optJSONObject("health").optBoolean("sound_ready")
                && e.optJSONObject("health").optBoolean("camera_ready")));

        ValveVideoUploader uploader = new ValveVideoUploader(harness.app);
        File clip = uploader.recordingFile("rec-1");
        Files.write(clip.toPath(), new byte[4096]);
        long now = System.currentTimeMillis();
        uploader.enqueue(clip, "evt-1", "rec-1", new JSONObject().put("width", 1280).put("height", 720).put("fps_milli", 30_000)
                .put("duration_ms", 5_000).put("started_at_ms", now - 5_000).put("ended_at_ms", now).put("provenance", "andur-live"));
        step = Duration.ofMillis(250);
        run("RETRY_VIDEO_UPLOAD", "{recording_id:'rec-1'}", "acknowledged Valve confirmed video upload completion");
        assertEquals("rec-1", server.completedUploads().get(0).getString("recording_id"));
    }

    private Intent liveStart() {
        for (Intent i : shadowOf(harness.app).getAllStartedServices()) if (SensorLiveService.ACTION_START.equals(i.getAction())) return i;
        return null;
    }

    /** Queues (action, args, expected "status detail-start") triples in one batch; checks each result in order. */
    private void run(String... triples) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < triples.length; i += 3) pairs.addAll(List.of(triples[i], triples[i + 1]));
        List<String> got = results(queue(pairs.toArray(new String[0])));
        for (int i = 0; i < got.size(); i++) {
            String expected = triples[i * 3] + " " + triples[i * 3 + 2];
            assertTrue(got.get(i) + " should start with " + expected, got.get(i).startsWith(expected));
        }
    }

    /** Queues (action, args) pairs; returns "action command_id" for each. */
    private List<String> queue(String... pairs) throws Exception {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) ids.add(pairs[i] + " " + server.queueCommand(pairs[i], new JSONObject(pairs[i + 1])));
        return ids;
    }

    /** Waits for each command's result at the stand-in; returns "action status detail" for each. */
    private List<String> results(List<String> queued) throws Exception {
        List<String> got = new ArrayList<>();
        for (String entry : queued) {
            String[] actionAndId = entry.split(" ");
            JSONObject[] result = new JSONObject[1];
            pump(() -> {
                for (JSONObject r : server.commandResults()) if (actionAndId[1].equals(r.optString("command_id"))) result[0] = r;
                return result[0] != null;
            });
            got.add(actionAndId[0] + " " + result[0].optString("status") + " " + result[0].optString("detail"));
        }
        return got;
    }

    /** Lets the service's threads work and the phone's clock move on by step until the condition holds (up to 30 s). */
    private void pump(BooleanSupplier until) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !until.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not within 30 s");
            harness.advance(step);
        }
    }
}
