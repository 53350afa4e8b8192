package eu.jaldeza.security.sensor.monitoring;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.media.AudioRecord;
import android.os.Looper;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.stubs.CameraStandIn;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * MonitoringService started the way the app starts it (arm / disarm through startForegroundService / startService),
 * behind stored licence + pairing, with the Valve stand-in, a back camera stand-in showing a dark scene and the
 * camera, microphone and Bluetooth permissions granted. The microphone (Robolectric's ShadowAudioRecord) hears a
 * quiet room in real time, or first whatever hear() queued. Robolectric's clock only moves by advance(): the
 * service's delayed work (heartbeat, command polls, thermal checks) waits for it. Test classes list the
 * CameraStandIn shadows in @Config and call close() in @After.
 */
public final class MonitoringHarness implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ValveStandIn server;
    public final SensorConfigStore store;
    private final BlockingQueue<short[]> sounds = new LinkedBlockingQueue<>();
    private volatile AudioRecord microphone;
    private ServiceController<MonitoringService> controller;
    private int startId;

    public MonitoringHarness() throws Exception {
        server = ValveStandIn.start();
        store = StandInPairing.licensedAndPaired(app, server);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        CameraStandIn.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        CameraStandIn.show(Bitmap.createBitmap(new int[] {Color.DKGRAY}, 1, 1, Bitmap.Config.ARGB_8888));
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            private short[] playing = new short[0];
            private int at;

            @Override public int readInShortArray(short[] into, int offset, int size, boolean blocking) {
                if (at == playing.length) {
                    short[] next = sounds.poll();
                    if (next == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException stopped) {
                            Thread.currentThread().interrupt();
                            return 0;
                        }
                        next = room(1_600);
                    }
                    playing = next;
                    at = 0;
                }
                int read = Math.min(size, playing.length - at);
                System.arraycopy(playing, at, into, offset, read);
                at += read;
                return read;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return source;
        });
    }

    /** Quiet room noise at 16 kHz. */
    public static short[] room(int samples) {
        Random random = new Random();
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) pcm[i] = (short) (random.nextGaussian() * 60);
        return pcm;
    }

    /** The microphone delivers this next, as fast as it is read. */
    public void hear(short[] pcm) { sounds.add(pcm); }

    /** Whether the microphone is open and recording. */
    public boolean microphoneRecording() {
        AudioRecord record = microphone;
        return record != null && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /** Moves Robolectric's clock on, running the main looper's due work and waking the service's worker. */
    public void advance(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    /** MonitoringService.arm, then the service it started runs onCreate (first time) and onStartCommand. */
    public MonitoringService arm() {
        if (!MonitoringService.arm(app)) throw new AssertionError("arm was refused");
        return deliver();
    }

    /** MonitoringService.disarm, delivered to the running service. */
    public MonitoringService disarm() {
        MonitoringService.disarm(app);
        return deliver();
    }

    /** The process died and Android restarts the sticky service: a new instance, onStartCommand(null). */
    public MonitoringService stickyRestart() {
        destroy();
        controller = Robolectric.buildService(MonitoringService.class, null).create();
        controller.startCommand(android.app.Service.START_FLAG_RETRY, ++startId);
        return controller.get();
    }

    public MonitoringService service() { return controller.get(); }

    private MonitoringService deliver() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) throw new AssertionError("no service was started");
        if (controller == null) controller = Robolectric.buildService(MonitoringService.class, started).create();
        else controller.withIntent(started);
        controller.startCommand(0, ++startId);
        return controller.get();
    }

    private void destroy() {
        if (controller != null) controller.destroy();
        controller = null;
    }

    @Override public void close() {
        try {
            destroy();
        } finally {
            server.stop();
        }
    }
}
