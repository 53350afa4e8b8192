/*
 * Decides whether a night display mode is active: it is on while the device charges, unless
 * ThermalPolicy reports COOLING. The caller runs evaluate to switch the mode on or off, and
 * onBatteryChanged to read the charging state again. The charging state is read once in the
 * constructor and then only in onBatteryChanged, so evaluate uses the last value read.
 */
package eu.jaldeza.security.sensor.emergency;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import eu.jaldeza.security.sensor.monitoring.ThermalPolicy;

public final class NightFacePolicy {
    private final Context context;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ThermalPolicy thermal;
    private boolean charging = false;
    private boolean active = false;
    private long lastShiftMs = 0;
    private static final long PIXEL_SHIFT_INTERVAL_MS = 60_000;

    public NightFacePolicy(Context context) {
        // The application context is kept so this object doesn't hold an Activity.
        this.context = context.getApplicationContext();
        this.thermal = new ThermalPolicy();
        refreshCharging();
    }

    public void evaluate(WindowManager wm) {
        // Example: charging with thermal mode COOLING gives false, so an active mode is switched
        // off.
        boolean shouldActivate = charging && thermal.mode() != ThermalPolicy.Mode.COOLING;
        if (shouldActivate && !active) activate(wm);
        else if (!shouldActivate && active) deactivate(wm);
        maybePixelShift();
    }

    private void refreshCharging() {
        // A null receiver reads the sticky battery broadcast once without registering anything,
        // and the result may be null.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            // Only the AC, USB and wireless plug types count as charging; 0 (unplugged) or any
            // other value counts as not charging.
            charging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                    || plugged == BatteryManager.BATTERY_PLUGGED_USB
                    || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        } else {
            charging = false;
        }
    }

    private void activate(WindowManager wm) {
        active = true;
        // Starting the shift timer here delays the first shift by a full interval after
        // activation.
        lastShiftMs = System.currentTimeMillis();
        wm.getDefaultDisplay();
    }

    private void deactivate(WindowManager wm) {
        active = false;
    }

    private void maybePixelShift() {
        if (!active) return;
        long now = System.currentTimeMillis();
        // Advances lastShiftMs at most once every 60 seconds, and only while active.
        if (now - lastShiftMs < PIXEL_SHIFT_INTERVAL_MS) return;
        lastShiftMs = now;
    }

    public boolean isActive() { return active; }
    public boolean isCharging() { return charging; }

    public void onBatteryChanged() { refreshCharging(); }
}
