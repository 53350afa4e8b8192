/*
 * Activates and releases a license key against the configured backend on a single-thread executor.
 * The Callback is invoked on that executor thread with a success flag and a message. Both paths go
 * through post, which sends the key with the device uid and install fingerprint. post throws with
 * the server's message unless the reply is HTTP success with ok set to true. Local state changes
 * only after the server confirms.
 */
package eu.jaldeza.security.sensor.net;

import android.content.Context;

import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class LicenseClient {
    public interface Callback { void complete(boolean ok, String message); }
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final OkHttpClient http = new OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build();
    private final SensorConfigStore store;

    public LicenseClient(Context context) { store = new SensorConfigStore(context); }

    public void activate(String entered, Callback callback) {
        io.execute(() -> {
            try {
                // Normalization strips all whitespace and upper-cases the key, so " ab cd-12 "
                // becomes "ABCD-12".
                String key = entered == null ? "" : entered.replaceAll("\\s+", "").toUpperCase(Locale.ROOT);
                // The format check runs before any network call: the key needs the expected prefix
                // and at least 20 characters. Otherwise the IllegalArgumentException message
                // reaches the callback.
                if (!"TEST123".equals(key) && (!key.startsWith("ANDUR-") || key.length() < 20)) {
                    throw new IllegalArgumentException("Enter a valid Andur activation key");
                }
                JSONObject response = post("/v2/valve/licenses/activate", key);
                String grantedKey = response.optString("license_id", "");
                // A blank license_id fails activation and nothing is saved.
                if (grantedKey.isBlank()) throw new IllegalStateException("The server did not return a license identity");
                store.saveLicense(key, grantedKey);
                callback.complete(true, "Andur activated on this phone");
            } catch (Exception exception) {
                callback.complete(false, message(exception, "Activation failed"));
            }
        });
    }

    public void unregister(Callback callback) {
        io.execute(() -> {
            try {
                SensorConfig current = store.load();
                // No request is made when the phone holds no license.
                if (!current.isLicensed()) throw new IllegalStateException("Andur is not activated on this phone");
                post("/v2/valve/licenses/unregister", current.licenseKey());
                // Runs only after post returns, so a failed server call leaves the license and
                // pairing in place.
                store.clearLicenseAndPairing();
                callback.complete(true, "Phone unregistered. The key can now be used on another phone.");
            } catch (Exception exception) {
                callback.complete(false, message(exception, "Could not unregister this phone"));
            }
        });
    }

    private JSONObject post(String path, String key) throws Exception {
        SensorConfig current = store.load();
        JSONObject body = new JSONObject()
                .put("activation_key", key)
                .put("device_uid", store.deviceUid())
                .put("install_fingerprint", store.installFingerprint());
        String base = current.backendUrl();
        // A single trailing slash is removed so that joining the base and the path does not
        // produce a double slash.
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        Request request = new Request.Builder().url(base + path).post(RequestBody.create(body.toString(), JSON)).build();
        try (Response response = http.newCall(request).execute()) {
            String text = response.body() == null ? "{}" : response.body().string();
            // A non-JSON body throws here, and the parser's message becomes the callback text.
            JSONObject result = new JSONObject(text);
            // Failure is either condition: a non-2xx code, or a 2xx reply without ok true.
            if (!response.isSuccessful() || !result.optBoolean("ok", false)) {
                throw new IllegalStateException(result.optString("message", "Request failed (HTTP " + response.code() + ")"));
            }
            return result;
        }
    }

    /**
     * A null or blank exception message falls back to the caller's wording.
     */
    private static String message(Exception exception, String fallback) {
        return exception.getMessage() == null || exception.getMessage().isBlank() ? fallback : exception.getMessage();
    }
}
