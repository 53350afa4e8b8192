/*
 * Installs process-wide alarm feedback and crash reporting at startup, giving the crash reporter
 * suppliers that build a fresh SensorConfigStore on each call, so the device token and identity
 * are read when needed rather than once here.
 */
package eu.jaldeza.security.sensor;

import android.app.Application;

import eu.jaldeza.security.live.AlarmFeedback;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.update.ValveCrashReporter;

/** App-wide process wiring. */
public final class AndurApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmFeedback.install(this, ValveLanguage::text, false);
        ValveCrashReporter.install(
                this,
                () -> new SensorConfigStore(this).load().deviceJwt(),
                () -> {
                    SensorConfigStore store = new SensorConfigStore(this);
                    String sensorId = store.load().sensorId();
                    // A null or blank stored sensor ID falls back to the store's device UID, so
                    // this supplier still returns an identifier.
                    return sensorId == null || sensorId.isBlank() ? store.deviceUid() : sensorId;
                });
    }
}
