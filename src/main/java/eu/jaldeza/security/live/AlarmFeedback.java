/*
 * Drives the phone-side alarm through a single shared instance that install creates. signal and
 * silence post their work to the main looper, where AlarmPlayback decides whether an event id is
 * new. A new event starts a looping alarm-usage MediaPlayer and, unless flashing is muted, a 500
 * ms pulse that alternates the overlay colour and the camera torch. When the overlay is enabled,
 * lifecycle callbacks attach an action bar to the top of the resumed activity's decor view. The
 * flashing-mute choice is stored in SharedPreferences and restored on install.
 */
package eu.jaldeza.security.live;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;

import java.util.function.BiFunction;

public final class AlarmFeedback implements Application.ActivityLifecycleCallbacks {
    private static final long PULSE_MS = 500L;
    private static final String FLASHING_MUTED = "mute_flashing";

    /** Optional marker for a simple alarm screen that owns the same alarm actions. */
    public interface FullScreenAlarm {}

    /**
     * Each install call replaces this instance.
     */
    private static volatile AlarmFeedback instance;
    private final Application app;
    private final SharedPreferences settings;
    private final CameraManager camera;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AlarmPlayback playback = new AlarmPlayback();
    /**
     * The single alarm player. It is always released before it is replaced or cleared.
     */
    private MediaPlayer player;
    /**
     * The activity that is currently resumed. It is cleared when that same activity pauses.
     */
    private Activity activity;
    private FrameLayout overlay;
    private View flash;
    private LinearLayout actions;
    private String torchId;
    /**
     * Set after the first scan of the camera list, so the scan is not repeated even when no camera
     * has a flash and torchId stays null.
     */
    private boolean torchIdentified;
    private boolean bright;
    private boolean showOverlay = true;
    /**
     * Lets setTorch skip turn-off calls when the torch was never turned on.
     */
    private boolean torchOn;
    /**
     * Maps an English label and a context to the text that is shown.
     */
    private final BiFunction<Context, String, String> translate;

    private AlarmFeedback(Application app, BiFunction<Context, String, String> translate, boolean camera) {
        this.app = app;
        this.translate = translate;
        settings = app.getSharedPreferences("alarm_feedback", Context.MODE_PRIVATE);
        playback.muteFlashing(settings.getBoolean(FLASHING_MUTED, false));
        // With camera false, there is no manager, so the torch is never used.
        this.camera = camera ? app.getSystemService(CameraManager.class) : null;
    }
    public static void install(Application app, BiFunction<Context, String, String> translate) {
        install(app, translate, true);
    }
    public static void install(Application app, BiFunction<Context, String, String> translate, boolean camera) {
        install(app, translate, camera, true);
    }
    public static void install(
            Application app,
            BiFunction<Context, String, String> translate,
            boolean camera,
            boolean showOverlay) {
        instance = new AlarmFeedback(app, translate, camera);
        instance.showOverlay = showOverlay;
        // Without these callbacks, activity stays null and no overlay is ever drawn.
        if (showOverlay) app.registerActivityLifecycleCallbacks(instance);
    }
    public static AlarmFeedback get() { return instance; }
    /**
     * Does nothing before install. The work is posted so that it runs on the same main thread as
     * start.
     */
    public static void silence() {
        AlarmFeedback alarm = instance;
        if (alarm == null) return;
        alarm.main.post(() -> {
            alarm.playback.stop();
            alarm.releaseSound();
            alarm.updateOutputs();
        });
    }
    public static boolean active() {
        AlarmFeedback alarm = instance;
        return alarm != null && alarm.playback.active();
    }
    public static void signal(String eventId, Uri sound) {
        AlarmFeedback alarm = instance;
        if (alarm != null) alarm.start(eventId, sound);
    }

    private void start(String eventId, Uri sound) {
        main.post(() -> {
            // A repeated event id leaves the current output untouched. A null sound starts a
            // flashing-only alarm.
            if (!playback.start(eventId, sound != null)) return;
            // Releases any player from an earlier alarm so that two loops never play at once.
            releaseSound();
            if (playback.sounding()) {
                try {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    // If create returns null, the alarm still flashes without sound.
                    player = MediaPlayer.create(app, sound, null, attributes, 0);
                    if (player != null) {
                        player.setOnErrorListener((failed, what, extra)->{
                            // Releases the player only if the failing one is still current, so a
                            // late error from an old player cannot stop a newer one.
                            if (player == failed) releaseSound();
                            return true;
                        });
                        player.setLooping(true);
                        player.start();
                    }
                } catch (RuntimeException ignored) { releaseSound(); }
            }
            updateOutputs();
        });
    }

    public View flashingSetting(Context context) {
        Switch mute = new Switch(context);
        mute.setText(label(context, "Mute flashing"));
        mute.setChecked(settings.getBoolean(FLASHING_MUTED, false));
        mute.setOnCheckedChangeListener((switched, checked)->setFlashingMuted(checked));
        return mute;
    }

    public View alarmActions(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        fillActions(row);
        return row;
    }

    /**
     * Buttons reflect the playback state at the moment they are built, so each row is rebuilt
     * after its state changes.
     */
    private void fillActions(LinearLayout row) {
        row.removeAllViews();
        if (!playback.active()) return;
        Context context = row.getContext();
        if (playback.flashing()) addAction(row, "Mute flashing", () -> {
            setFlashingMuted(true);
            // The overlay row is rebuilt by renderOverlay through updateOutputs. Rows from
            // alarmActions belong to the caller and are refilled here.
            if (row != actions) fillActions(row);
        });
        if (playback.sounding()) addAction(row, "Mute sound", () -> {
            playback.muteSound();
            releaseSound();
            updateOutputs();
            if (row != actions) fillActions(row);
        });
        addAction(row, "Stop alarm on this phone", () -> {
            playback.stop();
            releaseSound();
            updateOutputs();
            // No refill is needed, because an alarm that is not active shows no buttons.
            row.removeAllViews();
        });
    }

    private void addAction(LinearLayout row, String text, Runnable action) {
        Button button = new Button(row.getContext());
        button.setText(label(row.getContext(), text));
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        // A width of 0 with weight 1 makes the buttons share the row equally.
        row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    private String label(Context context, String message) {
        return translate.apply(context, message);
    }

    private void setFlashingMuted(boolean muted) {
        settings.edit().putBoolean(FLASHING_MUTED, muted).apply();
        playback.muteFlashing(muted);
        updateOutputs();
    }

    private void releaseSound() {
        MediaPlayer current = player;
        if (current == null) return;
        current.release();
        player = null;
    }

    /**
     * Toggles every 500 ms and stops rescheduling itself once flashing ends. flash is null while
     * no overlay is shown, and then only the torch pulses.
     */
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            if (!playback.flashing()) return;
            bright = !bright;
            if (flash != null) flash.setBackgroundColor(bright ? 0xFFFF9800 : 0xFFFFE0B2);
            setTorch(bright);
            main.postDelayed(this, PULSE_MS);
        }
    };

    private void updateOutputs() {
        renderOverlay();
        // Cancels any queued pulse first so that only one pulse chain runs.
        main.removeCallbacks(pulse);
        if (playback.flashing()) {
            main.post(pulse);
        } else {
            bright = false;
            setTorch(false);
        }
    }

    private void setTorch(boolean enabled) {
        // Turning the torch off is skipped when it is not on. The camera permission is only
        // required to turn it on.
        if (camera == null || (!enabled && !torchOn)) return;
        try {
            if (enabled && app.checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) return;
            if (!torchIdentified) {
                for (String id : camera.getCameraIdList()) {
                    CameraCharacteristics traits = camera.getCameraCharacteristics(id);
                    // The first camera that reports a flash unit is used.
                    if (Boolean.TRUE.equals(traits.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        torchId = id;
                        break;
                    }
                }
                torchIdentified = true;
            }
            if (torchId != null) {
                camera.setTorchMode(torchId, enabled);
                // torchOn only changes after setTorchMode succeeds. On a failure it keeps its old
                // value.
                torchOn = enabled;
            }
        } catch (CameraAccessException | RuntimeException ignored) {}
    }

    private void renderOverlay() {
        // The old overlay is always removed first, so at most one is attached. Activities marked
        // FullScreenAlarm get no overlay.
        removeOverlay();
        if (activity == null || !playback.active()) return;
        if (activity instanceof FullScreenAlarm || !showOverlay) return;
        Activity host = activity;
        overlay = new FrameLayout(host);
        actions = new LinearLayout(host);
        actions.setBackgroundColor(0xFFFFE0B2);
        fillActions(actions);
        // The action row doubles as the flash surface, so the pulse recolours the buttons'
        // background.
        flash = actions;
        overlay.addView(flash, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        ((FrameLayout) host.getWindow().getDecorView()).addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Status-bar height, never less than 24 dp, used until real insets arrive.
        int fallback = statusBarHeight(host);
        actions.setPadding(0, fallback, 0, 0);
        // Top padding is the largest of the system inset, the display cutout's safe inset on
        // Android P and later, and the fallback.
        actions.setOnApplyWindowInsetsListener((view, insets) -> {
            int topInset = insets.getSystemWindowInsetTop();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null)
                topInset = Math.max(topInset, insets.getDisplayCutout().getSafeInsetTop());
            view.setPadding(insets.getSystemWindowInsetLeft(), Math.max(topInset, fallback),
                    insets.getSystemWindowInsetRight(), 0);
            return insets;
        });
        actions.requestApplyInsets();
    }

    /**
     * With no status_bar_height resource and a density of 3, this returns 72 px.
     */
    static int statusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int system = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        return Math.max(system, Math.round(24f * context.getResources().getDisplayMetrics().density));
    }

    public View overlayActionsForTest() { return actions; }

    /**
     * Clearing the references here stops the pulse from drawing on a detached view.
     */
    private void removeOverlay() {
        if (overlay != null) {
            ViewParent parent = overlay.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(overlay);
        }
        overlay = null;
        flash = null;
        actions = null;
    }

    @Override public void onActivityResumed(Activity current) {
        activity = current;
        renderOverlay();
    }
    /**
     * Ignores a pause from another activity, so a resume that arrives before the old activity's
     * pause does not lose the new overlay.
     */
    @Override public void onActivityPaused(Activity current) {
        if (activity != current) return;
        removeOverlay();
        activity = null;
    }
    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
