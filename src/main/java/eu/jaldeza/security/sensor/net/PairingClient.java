/*
 * Claims a pairing token for an already licensed device on a single-thread executor and reports to
 * the Callback on that thread. Input may be the raw token or a link with the pairing scheme that
 * carries it in the token query parameter. The token is posted with the device uid, install
 * fingerprint and license key. A reply holding a well-formed credential is saved as the pairing.
 */
package eu.jaldeza.security.sensor.net;

import android.content.Context;
import android.net.Uri;

import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class PairingClient {
    public interface Callback { void complete(boolean ok, String message); }
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final OkHttpClient http = new OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build();
    private final SensorConfigStore store;
    public PairingClient(Context context) { store = new SensorConfigStore(context); }
    public void claim(String value, Callback callback) {
        io.execute(() -> {
            try {
                String code = value == null ? "" : value.trim();
                Uri uri = Uri.parse(code);
                // For a link, the code becomes the token parameter, which is null when absent and
                // then rejected by the next check.
                if ("valve-pair".equalsIgnoreCase(uri.getScheme())) code = uri.getQueryParameter("token");
                // Tokens shorter than 20 characters are refused before any request.
                if (code == null || code.length() < 20) throw new IllegalArgumentException("Pairing code is incomplete");
                SensorConfig cfg = store.load();
                // Licensing must precede pairing.
                if (!cfg.isLicensed()) throw new IllegalStateException("Activate Andur before pairing it with Valve");
                JSONObject body = new JSONObject();
                body.put("pairing_token", code);
                body.put("sensor_uid", store.deviceUid());
                body.put("install_fingerprint", store.installFingerprint());
                body.put("activation_key", cfg.licenseKey());
                body.put("platform", "android");
                body.put("app_version", "0.7.6");
                Request request = new Request.Builder().url(trim(cfg.backendUrl()) + "/v2/valve/pairing/claim").post(RequestBody.create(body.toString(), JSON)).build();
                try (Response response = http.newCall(request).execute()) {
                    String text = response.body() == null ? "{}" : response.body().string();
                    JSONObject json = new JSONObject(text);
                    // A non-JSON body throws during parsing before the status check, so the
                    // parser's message is reported instead.
                    if (!response.isSuccessful()) throw new IllegalStateException(json.optString("message", "Pairing failed (HTTP " + response.code() + ")"));
                    String jwt = json.optString("device_jwt", "");
                    // The credential must have exactly three dot-separated parts; the -1 limit
                    // keeps empty trailing parts, so "a.b." counts 3 while "a.b" counts 2 and is
                    // rejected.
                    if (jwt.split("\\.", -1).length != 3) throw new IllegalStateException("The server did not return a sensor credential");
                    // Sensor id falls back to the currently stored id, and the name has a default.
                    store.savePairing(json.optString("property_id"), json.optString("property_name"), json.optString("sensor_id", cfg.sensorId()), json.optString("sensor_name", "Andur Sensor"), jwt);
                    callback.complete(true, "Sensor paired");
                }
            } catch (Exception exception) { callback.complete(false, exception.getMessage() == null ? "Pairing failed" : exception.getMessage()); }
        });
    }
    /**
     * Strips one trailing slash only.
     */
    private static String trim(String url) { return url.endsWith("/") ? url.substring(0, url.length() - 1) : url; }
}
