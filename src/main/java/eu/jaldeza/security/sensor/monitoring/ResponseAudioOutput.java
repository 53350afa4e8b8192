/*
 * Prepares the device for loud response audio and undoes it afterwards. open refuses when Do Not
 * Disturb is in total silence, raises the alarm stream to its maximum or falls back to media,
 * requests exclusive transient focus, finds the built-in speaker and on older releases turns
 * speakerphone on; it returns attributes whose usage matches the chosen stream. close abandons
 * focus, restores speakerphone and restores the volume, each only when open changed it. The fields
 * carry that state from open to close.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/** Routes response audio to the built-in speaker at full volume and restores the previous state on close. */
final class ResponseAudioOutput implements AutoCloseable {
    private final AudioManager audio;
    private final NotificationManager notifications;
    private AudioFocusRequest focusRequest;
    private boolean focusGranted;
    private boolean previousSpeakerphone;
    private boolean speakerphoneChanged;
    private boolean volumeChanged;
    /**
     * Defaults to alarm; raise overwrites it with whichever stream it last tried past the max
     * check.
     */
    private int stream = AudioManager.STREAM_ALARM;
    /**
     * -1 means no volume was recorded, which restoreVolume treats as nothing to restore.
     */
    private int previousVolume = -1;
    private int forcedVolume = -1;
    private AudioDeviceInfo speaker;

    ResponseAudioOutput(Context context) {
        audio = context.getSystemService(AudioManager.class);
        notifications = context.getSystemService(NotificationManager.class);
    }

    AudioAttributes open(int contentType) {
        if (audio == null) throw new IllegalStateException("Audio output is unavailable");
        if (notifications != null
                && notifications.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_NONE) {
            throw new IllegalStateException("Do Not Disturb total silence blocks response audio");
        }
        // Alarm is preferred; media is tried only if alarm cannot be raised above zero.
        if (!raise(AudioManager.STREAM_ALARM) && !raise(AudioManager.STREAM_MUSIC)) {
            throw new IllegalStateException("Alarm and media volume are muted");
        }
        AudioAttributes attributes =
                new AudioAttributes.Builder()
                        .setUsage(stream == AudioManager.STREAM_ALARM
                                ? AudioAttributes.USAGE_ALARM : AudioAttributes.USAGE_MEDIA)
                        .setContentType(contentType)
                        .build();
        focusRequest =
                new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(attributes)
                        .setAcceptsDelayedFocusGain(false)
                        .setOnAudioFocusChangeListener(focusChange -> { })
                        .build();
        focusGranted = audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // On refusal the raised volume is put back before throwing, leaving the stream as it was.
        if (!focusGranted) {
            restoreVolume();
            throw new IllegalStateException("Another app is using the speaker");
        }
        // The first built-in speaker listed is kept for callers to prefer; it stays null if none
        // is listed.
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                speaker = device;
                break;
            }
        }
        // Before Android 9 the speaker is forced through the legacy speakerphone switch, restored on close.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                previousSpeakerphone = audio.isSpeakerphoneOn();
                if (!previousSpeakerphone) {
                    audio.setSpeakerphoneOn(true);
                    speakerphoneChanged = true;
                }
            } catch (Exception ignored) { }
        }
        return attributes;
    }

    AudioDeviceInfo speaker() { return speaker; }

    /**
     * Example: alarm raised to its maximum of 7 gives "alarm volume 7/7"; before open the -1
     * prints as 0.
     */
    String detail() {
        String label = stream == AudioManager.STREAM_ALARM ? "alarm" : "media";
        int max = audio == null ? 0 : audio.getStreamMaxVolume(stream);
        return label + " volume " + Math.max(0, forcedVolume) + "/" + Math.max(0, max);
    }

    /**
     * Records the prior volume, sets the maximum without UI flags, then reads it back; a stream
     * still reading zero, or any exception, counts as failure.
     */
    private boolean raise(int candidate) {
        try {
            int max = audio.getStreamMaxVolume(candidate);
            int current = audio.getStreamVolume(candidate);
            if (max <= 0) return false;
            stream = candidate;
            previousVolume = current;
            forcedVolume = max;
            if (current != max) {
                try { audio.setStreamVolume(candidate, max, 0); } catch (Exception ignored) { }
            }
            int verified = audio.getStreamVolume(candidate);
            if (verified <= 0) return false;
            forcedVolume = verified;
            // Only a real change is flagged, so a stream already at full volume is left alone on
            // restore.
            volumeChanged = verified != current;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public void close() {
        if (audio == null) return;
        if (focusGranted && focusRequest != null) {
            try {
                audio.abandonAudioFocusRequest(focusRequest);
            } catch (Exception ignored) {
            }
        }
        // Cleared even when abandoning failed, so a second close does not abandon focus again.
        focusGranted = false;
        focusRequest = null;
        if (speakerphoneChanged) {
            try { audio.setSpeakerphoneOn(previousSpeakerphone); } catch (Exception ignored) { }
            speakerphoneChanged = false;
        }
        restoreVolume();
    }

    private void restoreVolume() {
        if (!volumeChanged || previousVolume < 0 || audio == null) return;
        try {
            // The old level returns only if the volume still equals the forced one, so a change
            // made during playback is kept; example: 3 raised to 7 goes back to 3 only if it still
            // reads 7.
            if (audio.getStreamVolume(stream) == forcedVolume) {
                audio.setStreamVolume(stream, previousVolume, 0);
            }
        } catch (Exception ignored) {
        }
        volumeChanged = false;
    }
}
