/*
 * Plays a looping two-tone siren through a ResponseAudioOutput and stops it after 30 seconds or on
 * request. start builds two seconds of 16 kHz mono samples, opens the output, loads the samples
 * into a static AudioTrack that loops forever and starts a daemon timer. A generation counter,
 * bumped by every stop, lets that timer stop only the playback it was started for. Public methods
 * synchronise on the controller, which the timer also locks.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

/** Loops a two-tone siren for up to 30 seconds through the response audio output. */
public final class SirenController {
    private final Context context;
    private ResponseAudioOutput output;
    private AudioTrack track;
    private int generation;

    public SirenController(Context context) { this.context = context.getApplicationContext(); }

    public synchronized void start() {
        stop();
        final int sampleRate = 16_000;
        final int seconds = 2;
        final short[] pcm = new short[sampleRate * seconds];
        for (int i = 0; i < pcm.length; i++) {
            // Integer division switches tone every 8000 samples: 0-7999 at 720 Hz, 8000-15999 at
            // 980 Hz, and so on, so the buffer holds two low-high pairs; amplitude 26000 stays
            // inside the 16-bit range.
            double toneHz = (i / (sampleRate / 2)) % 2 == 0 ? 720.0 : 980.0;
            pcm[i] = (short) (Math.sin(2.0 * Math.PI * toneHz * i / sampleRate) * 26000.0);
        }
        // Taken after stop has bumped the counter, so the timer's copy matches only until the next
        // stop or start.
        int generation = ++this.generation;
        output = new ResponseAudioOutput(context);
        AudioAttributes attributes = output.open(AudioAttributes.CONTENT_TYPE_SONIFICATION);
        try {
            // Static mode needs the whole clip in the buffer: 32000 samples of 2 bytes each.
            track = new AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(pcm.length * Short.BYTES)
                .setTransferMode(AudioTrack.MODE_STATIC)
                .build();
        } catch (RuntimeException exception) {
            stop();
            throw exception;
        }
        if (output.speaker() != null) track.setPreferredDevice(output.speaker());
        track.setVolume(1.0f);
        int wrote = track.write(pcm, 0, pcm.length);
        // A loop count of -1 repeats the whole clip until stopped; a short write skips looping and
        // is reported as failure.
        int looped = wrote == pcm.length ? track.setLoopPoints(0, pcm.length, -1) : AudioTrack.ERROR;
        if (looped != AudioTrack.SUCCESS) {
            stop();
            throw new IllegalStateException("Siren audio could not be prepared");
        }
        track.play();
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            stop();
            throw new IllegalStateException("Siren audio did not start");
        }
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(30_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            synchronized (SirenController.this) {
                if (SirenController.this.generation == generation) stop();
            }
        }, "valve-siren-timeout");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    public synchronized void stop() {
        generation++;
        if (track != null) {
            // Stopping may throw on a track in a bad state; release and closing the output must
            // still run so volume and focus are restored.
            try { track.stop(); } catch (Exception ignored) { }
            track.release();
            track = null;
        }
        if (output != null) {
            output.close();
            output = null;
        }
    }

    public synchronized boolean isPlaying() {
        return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public synchronized String outputDetail() {
        return output == null ? "" : output.detail();
    }
}
