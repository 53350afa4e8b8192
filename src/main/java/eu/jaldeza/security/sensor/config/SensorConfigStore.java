package eu.jaldeza.security.sensor.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import eu.jaldeza.security.detection.EnvironmentalBaseline;
import eu.jaldeza.security.detection.EnvironmentalMode;
import eu.jaldeza.security.detection.VisualMotionDetector;
import eu.jaldeza.security.update.ValveCrashReporter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SensorConfigStore {

    private static final String PREFS = "valve_sensor_config";
    private static final int DEFAULT_ALERT_COOLDOWN_SECONDS = 60;

    private final SharedPreferences prefs;

    public SensorConfigStore(Context context) {
        try {
            prefs = EncryptedSharedPreferences.create(
                    context,
                    PREFS,
                    new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            throw new IllegalStateException("Secure sensor storage is unavailable", e);
        }
        if (!prefs.contains("device_uid")) {
            prefs.edit().putString("device_uid", "andur-" + UUID.randomUUID()).apply();
        }
        // One-time reset of the alert cooldown to its default.
        if (!prefs.getBoolean("cooldown_selection_repaired_v1", false)) {
            prefs.edit()
                .putInt("alert_cooldown_seconds", DEFAULT_ALERT_COOLDOWN_SECONDS)
                .putBoolean("cooldown_selection_repaired_v1", true)
                .apply();
        }
    }

    public SensorConfig load() {
        EnvironmentalMode mode;
        try {
            mode = EnvironmentalMode.valueOf(prefs.getString("environment_mode", "INDOOR"));
        } catch (Exception ignored) {
            mode = EnvironmentalMode.INDOOR;
        }
        return new SensorConfig(
                backendUrl(),
                prefs.getString("sensor_id", ""),
                prefs.getString("property_id", ""),
                prefs.getString("sensor_name", "Andur Sensor"),
                prefs.getString("property_name", "My property"),
                prefs.getString("device_jwt", ""),
                mode,
                prefs.getBoolean("armed", false),
                prefs.getBoolean("audio_clip_enabled", false),
                prefs.getBoolean("image_capture_enabled", true),
                prefs.getBoolean("motion_detection_enabled", true),
                prefs.getString("motion_zone", "all"),
                cameraFacing(prefs.getString("evidence_camera_facing", "back")),
                focusMode(prefs.getString("camera_focus_mode", "auto")),
                clamp(prefs.getInt("sensitivity", 2), 1, 3),
                clamp(prefs.getInt("alert_cooldown_seconds", DEFAULT_ALERT_COOLDOWN_SECONDS), 60, 300),
                clamp(prefs.getInt("low_battery_threshold", 20), 5, 50),
                prefs.getString("license_key", ""),
                prefs.getString("license_id", ""));
    }

    private String backendUrl() {
        return "https://backend.example";
    }

    public String deviceUid() {
        String uid = prefs.getString("device_uid", "");
        if (uid == null || uid.isBlank()) {
            uid = "andur-" + UUID.randomUUID();
            prefs.edit().putString("device_uid", uid).apply();
        }
        return uid;
    }

    /** A random identifier generated locally and never derived from hardware. */
    public String installFingerprint() {
        String fingerprint = prefs.getString("install_fingerprint", "");
        if (fingerprint == null || fingerprint.isBlank()) {
            fingerprint = UUID.randomUUID().toString();
            prefs.edit().putString("install_fingerprint", fingerprint).apply();
        }
        return fingerprint;
    }

    /** Local pairing credentials, held only in encrypted app-private storage. */
    public void savePairing(String propertyId, String propertyName,
            String sensorId, String sensorName, String deviceJwt) {
        prefs.edit()
                .putString("property_id", safe(propertyId))
                .putString("property_name", safe(propertyName))
                .putString("sensor_id", safe(sensorId))
                .putString("sensor_name", safe(sensorName))
                .putString("device_jwt", safe(deviceJwt))
                // Setup has to be completed again after pairing.
                .putBoolean("setup_complete", false)
                .apply();
        ValveCrashReporter.flush();
    }

    public void saveLicense(String licenseKey, String licenseId) {
        prefs.edit()
                .putString("license_key", safe(licenseKey).toUpperCase())
                .putString("license_id", safe(licenseId))
                .apply();
    }

    /** Clears entitlement and paired identity. Installer preference settings survive. */
    public void clearLicenseAndPairing() {
        prefs.edit()
                .remove("license_key")
                .remove("license_id")
                .remove("property_id")
                .remove("property_name")
                .remove("sensor_id")
                .remove("sensor_name")
                .remove("device_jwt")
                .remove("setup_complete")
                .putBoolean("armed", false)
                .apply();
        clearBaseline();
    }

    public void setArmed(boolean armed) {
        prefs.edit().putBoolean("armed", armed).apply();
    }

    public void setExplicitlyPaused(boolean paused) {
        prefs.edit().putBoolean("explicitly_paused", paused).apply();
    }

    public boolean explicitlyPaused() { return prefs.getBoolean("explicitly_paused", false); }

    public boolean setupComplete() {
        if (prefs.contains("setup_complete")) return prefs.getBoolean("setup_complete", false);
        // Without a stored flag, an existing device token counts as completed setup.
        String token = prefs.getString("device_jwt", "");
        return token != null && !token.isBlank();
    }

    public void setSetupComplete(boolean complete) {
        prefs.edit().putBoolean("setup_complete", complete).apply();
    }

    public void setEnvironmentMode(EnvironmentalMode mode) {
        prefs.edit().putString("environment_mode", mode.name()).apply();
    }

    public void saveCameraSettings(boolean imageCaptureEnabled, String evidenceCameraFacing,
            String cameraFocusMode) {
        SensorConfig current = load();
        saveDetectionSettings(current.motionDetectionEnabled(), current.motionZone(),
                imageCaptureEnabled, evidenceCameraFacing, cameraFocusMode,
                current.sensitivity(), current.alertCooldownSeconds());
    }

    public void saveDetectionSettings(boolean motionDetectionEnabled, String motionZone,
            boolean imageCaptureEnabled, String evidenceCameraFacing, String cameraFocusMode,
            int sensitivity, int alertCooldownSeconds) {
        String zone = switch (safe(motionZone).toLowerCase()) {
            case "left", "center", "right" -> safe(motionZone).toLowerCase();
            default -> "all";
        };
        prefs.edit()
                .putBoolean("motion_detection_enabled", motionDetectionEnabled)
                .putString("motion_zone", zone)
                .putBoolean("image_capture_enabled", imageCaptureEnabled)
                .putString("evidence_camera_facing", cameraFacing(evidenceCameraFacing))
                .putString("camera_focus_mode", focusMode(cameraFocusMode))
                .putInt("sensitivity", clamp(sensitivity, 1, 3))
                .putInt("alert_cooldown_seconds", clamp(alertCooldownSeconds, 60, 300))
                .apply();
    }

    public void setLowBatteryThreshold(int threshold) {
        prefs.edit().putInt("low_battery_threshold", clamp(threshold, 5, 50)).apply();
    }

    public void setLockScreenAbiEnabled(boolean enabled) {
        prefs.edit().putBoolean("lock_screen_abi_enabled", enabled).apply();
    }

    public boolean lockScreenAbiEnabled() { return prefs.getBoolean("lock_screen_abi_enabled", true); }

    public void setNightFaceEnabled(boolean enabled) {
        prefs.edit().putBoolean("night_face_enabled", enabled).apply();
    }

    public boolean nightFaceEnabled() { return prefs.getBoolean("night_face_enabled", true); }

    public void updateJwt(String jwt) {
        prefs.edit().putString("device_jwt", safe(jwt)).apply();
    }

    public void markRecoveryPending(boolean pending) {
        prefs.edit().putBoolean("recovery_pending", pending).apply();
    }

    public boolean recoveryPending() { return prefs.getBoolean("recovery_pending", false); }

    /** Persist the learned environmental baseline for the given mode. */
    public void saveBaseline(EnvironmentalMode mode, EnvironmentalBaseline.Snapshot snapshot) {
        try {
            JSONObject json = new JSONObject()
                    .put("mode", mode.name())
                    .put("observations", snapshot.observations());
            JSONArray mean = new JSONArray();
            for (double value : snapshot.mean()) mean.put(value);
            JSONArray variance = new JSONArray();
            for (double value : snapshot.variance()) variance.put(value);
            json.put("mean", mean).put("variance", variance);
            prefs.edit().putString("environment_baseline", json.toString()).apply();
        } catch (Exception ignored) {}
    }

    public EnvironmentalBaseline.Snapshot loadBaseline(EnvironmentalMode mode) {
        try {
            JSONObject json = new JSONObject(prefs.getString("environment_baseline", ""));
            if (!mode.name().equals(json.optString("mode"))) return null;
            JSONArray mean = json.getJSONArray("mean");
            JSONArray variance = json.getJSONArray("variance");
            double[] learnedMean = new double[mean.length()];
            double[] learnedVariance = new double[variance.length()];
            for (int i = 0; i < learnedMean.length; i++) learnedMean[i] = mean.getDouble(i);
            for (int i = 0; i < learnedVariance.length; i++) learnedVariance[i] = variance.getDouble(i);
            return new EnvironmentalBaseline.Snapshot(
                    json.getLong("observations"), learnedMean, learnedVariance);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Persist the visual baseline statistics without retaining any frame, keyed by camera
     * facing and focus mode.
     */
    public void saveVisualBaseline(String cameraFacing, String focusMode,
            VisualMotionDetector.Snapshot snapshot) {
        if (snapshot == null || snapshot.mean().length == 0) return;
        try {
            float[] mean = snapshot.mean();
            float[] variance = snapshot.variance();
            ByteBuffer buffer = ByteBuffer.allocate(16 + (mean.length + variance.length) * Float.BYTES)
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(snapshot.width()).putInt(snapshot.height()).putLong(snapshot.observations());
            for (float value : mean) buffer.putFloat(value);
            for (float value : variance) buffer.putFloat(value);
            String encoded = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
            prefs.edit().putString(visualBaselineKey(cameraFacing, focusMode), encoded).apply();
        } catch (Exception ignored) {}
    }

    public VisualMotionDetector.Snapshot loadVisualBaseline(String cameraFacing, String focusMode) {
        try {
            String encoded = prefs.getString(visualBaselineKey(cameraFacing, focusMode), "");
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP))
                    .order(ByteOrder.LITTLE_ENDIAN);
            int width = buffer.getInt();
            int height = buffer.getInt();
            long observations = buffer.getLong();
            int cells = Math.multiplyExact(width, height);
            if (width <= 0 || height <= 0 || cells > 20_000
                    || buffer.remaining() != cells * Float.BYTES * 2) return null;
            float[] mean = new float[cells];
            float[] variance = new float[cells];
            for (int i = 0; i < cells; i++) mean[i] = buffer.getFloat();
            for (int i = 0; i < cells; i++) variance[i] = buffer.getFloat();
            return new VisualMotionDetector.Snapshot(width, height, observations, mean, variance);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void clearVisualBaselines() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String facing : new String[]{"front", "back"}) {
            for (String focus : new String[]{"auto", "window"}) {
                editor.remove(visualBaselineKey(facing, focus));
            }
        }
        editor.apply();
    }

    /** Clears the learned baselines; the configured environment mode is kept. */
    public void clearBaseline() {
        prefs.edit().remove("environment_baseline").apply();
        clearVisualBaselines();
    }

    private static String visualBaselineKey(String cameraFacing, String focusMode) {
        return "visual_baseline_" + cameraFacing(cameraFacing) + "_" + focusMode(focusMode);
    }

    private static String cameraFacing(String value) {
        return "front".equalsIgnoreCase(safe(value)) ? "front" : "back";
    }

    private static String focusMode(String value) {
        return "window".equalsIgnoreCase(safe(value)) ? "window" : "auto";
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
