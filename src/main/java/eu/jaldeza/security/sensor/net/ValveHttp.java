/*
 * Sends JSON GET and POST requests to the backend URL stored in the device config, with the stored
 * device token as a bearer header. Each call loads the config again, builds the request and runs
 * it. On a 401 it tries one token refresh through the refresh endpoint, stores the new token and
 * replays the request once with the reloaded config. The caller owns the returned OkHttp Response
 * and must close it.
 */
package eu.jaldeza.security.sensor.net;

import android.content.Context;

import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ValveHttp {
    static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final SensorConfigStore store;
    private final OkHttpClient client;

    /**
     * Each call gets its own six-second limit covering the whole exchange, and this includes the
     * refresh request and the replayed request.
     */
    public ValveHttp(Context context) {
        this(context, new OkHttpClient.Builder().callTimeout(6, TimeUnit.SECONDS).build());
    }
    ValveHttp(Context context, OkHttpClient client) {
        store = new SensorConfigStore(context);
        this.client = client;
    }
    public Response get(String path) throws IOException {
        return execute(path, null, false);
    }
    public Response post(String path, String body) throws IOException {
        // A null body is sent as an empty JSON object, so a POST always carries a JSON payload.
        return execute(path, body == null ? "{}" : body, true);
    }
    private Response execute(String path, String body, boolean post) throws IOException {
        SensorConfig config = store.load();
        Request request = request(config, path, body, post);
        Response response = client.newCall(request).execute();
        // Only one refresh and one replay are tried, and if the replay also returns 401 that
        // response is returned as it is. The first response is closed before the replay so its
        // connection is released.
        if (response.code() == 401 && refresh(config)) {
            response.close();
            // The config is loaded again so the replay carries the token that refresh just stored.
            return client.newCall(request(store.load(), path, body, post)).execute();
        }
        return response;
    }
    private Request request(SensorConfig config, String path, String body, boolean post) {
        // One trailing slash is stripped so that a path starting with a slash joins cleanly, for
        // example "base/" plus "/v2/x" gives "base/v2/x".
        String base = config.backendUrl().endsWith("/")
                ? config.backendUrl().substring(0, config.backendUrl().length() - 1)
                : config.backendUrl();
        Request.Builder builder = new Request.Builder()
                .url(base + path)
                .header("Authorization", "Bearer " + config.deviceJwt())
                .header("Accept", "application/json");
        return (post ? builder.post(RequestBody.create(body, JSON)) : builder.get()).build();
    }

    private boolean refresh(SensorConfig config) {
        // Returns false without sending anything unless the config reports the device as paired.
        // Any failure below also returns false, which leaves the original 401 response to the
        // caller.
        if (!config.isPaired()) {
            return false;
        }

        try {
            Request request = request(config, "/v2/valve/auth/refresh", "{}", true);
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return false;
                }
                String responseBody = response.body() != null ? response.body().string() : "{}";
                String refreshedJwt = new JSONObject(responseBody).optString("device_jwt", "");
                // The new token must split into exactly three dot-separated parts, and the -1
                // limit keeps empty trailing parts. So "a.b.c" passes, while "a.b" and "a.b.c."
                // (four parts) fail, and a missing field defaults to "", which gives one part.
                if (refreshedJwt.split("\\.", -1).length != 3) {
                    return false;
                }
                store.updateJwt(refreshedJwt);
                return true;
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
