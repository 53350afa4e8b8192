/*
 * Reads 16 kHz mono 16-bit PCM from the unprocessed microphone source on its own thread and hands
 * each full one-second window of 16000 samples to a listener. start spawns the thread. recordLoop
 * creates, drives and releases the AudioRecord. stop clears the running flag and stops the
 * recorder so a blocked read returns. The running flag is the state shared across threads: stop
 * clears it, and so does the loop on exit. The volatile recorder field lets isRunning and stop see
 * the recorder the thread created.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Microphone capture on a background thread.
 *
 * <p>Completed one-second 16 kHz mono windows are handed to the listener.
 * Starting is asynchronous.</p>
 */
public final class AudioMonitor {
    /**
     * Both callbacks run on the capture thread; onFailure is skipped when the failure follows an
     * intentional stop.
     */
    public interface Listener {
        void onWindow(short[] pcm, int sampleRate, long endedAtMs);
        void onFailure(Throwable failure);
    }

    private static final int SAMPLE_RATE = 16_000;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Context context;
    private final Listener listener;
    private volatile Thread thread;
    private volatile AudioRecord recorder;

    public AudioMonitor(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public synchronized void start() {
        // Rejects a restart while a stopped thread is still alive, which happens when stop's join
        // timed out.
        if (thread != null && thread.isAlive() && !running.get()) {
            throw new IllegalStateException("Previous microphone capture has not stopped");
        }
        // The compare-and-set makes a second start while running a no-op.
        if (!running.compareAndSet(false, true)) return;
        thread = new Thread(this::recordLoop, "valve-audio-monitor");
        thread.start();
    }

    /** Actual recording state, not merely the requested state. */
    public boolean isRunning() {
        AudioRecord active = recorder;
        return running.get() && active != null && active.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * Request asynchronous microphone shutdown and wait briefly for the thread.
     *
     * @return true when the capture thread has finished or none is running.
     */
    public synchronized boolean stop() {
        // Clearing the flag first ends the loop and keeps errors caused by the shutdown from
        // reaching onFailure.
        running.set(false);
        Thread captured = thread;
        AudioRecord active = recorder;
        if (active != null) {
            try {
                // Stopping the recorder releases a read blocked in READ_BLOCKING mode.
                active.stop();
            } catch (Exception ignored) {}
        }
        // Joining is skipped when stop is called from the capture thread itself, for example from
        // a listener callback, since it would wait on itself.
        if (captured != null && captured != Thread.currentThread()) {
            captured.interrupt();
            try {
                captured.join(1_500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            return !captured.isAlive();
        }
        return true;
    }

    private void recordLoop() {
        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Microphone permission was removed");
            }
            int minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Re-checks so that a stop arriving during setup exits before the microphone is opened
            // or started.
            if (!running.get()) return;
            recorder = new AudioRecord(MediaRecorder.AudioSource.UNPROCESSED,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minimum * 2, SAMPLE_RATE * Short.BYTES));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Microphone could not be initialized");
            }
            if (!running.get()) return;
            recorder.startRecording();
            short[] window = new short[SAMPLE_RATE];
            int filled = 0;
            while (running.get()) {
                // Short reads accumulate at the filled offset; for example, four reads of 4000
                // samples complete one window.
                int read = recorder.read(window, filled, window.length - filled, AudioRecord.READ_BLOCKING);
                if (read < 0) throw new IllegalStateException("Microphone read failed: " + read);
                filled += read;
                if (filled == window.length) {
                    // The window array is reused for the next second, so the listener receives a
                    // copy.
                    listener.onWindow(window.clone(), SAMPLE_RATE, System.currentTimeMillis());
                    filled = 0;
                }
            }
        } catch (Throwable e) {
            if (running.get()) listener.onFailure(e);
        } finally {
            // Clearing the flag here lets a later start run again; the recorder field is nulled
            // before release so isRunning stops reporting it.
            running.set(false);
            AudioRecord active = recorder;
            recorder = null;
            if (active != null) active.release();
        }
    }
}
