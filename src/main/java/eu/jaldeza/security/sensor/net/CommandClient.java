/*
 * Polls the server for pending commands and keeps each command's result in SharedPreferences
 * before acknowledging it on a single background thread. The stored map is keyed by command id and
 * holds the acknowledgement JSON. When a poll still lists an id that has a stored result, the
 * stored acknowledgement is re-sent and the command is not returned, so a lost acknowledgement is
 * retried on the next poll. Callers are expected to poll, call begin, run the command, then
 * acknowledge; close stops the acknowledgement thread.
 */
package eu.jaldeza.security.sensor.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandClient {
    /**
     * completed survives restarts, while inFlight is memory-only and concurrent, so it blocks
     * duplicates only within this instance.
     */
    private final ValveHttp http; private final SharedPreferences completed; private final Set<String> inFlight = ConcurrentHashMap.newKeySet(); private final java.util.concurrent.ExecutorService acknowledgements = java.util.concurrent.Executors.newSingleThreadExecutor();
    public CommandClient(Context context) { http = new ValveHttp(context); completed = context.getSharedPreferences("valve_command_results", Context.MODE_PRIVATE); }

    public List<Command> poll() throws Exception {
        try (Response response = http.get("/v2/valve/sensors/me/commands")) {
            if (!response.isSuccessful()) throw new IllegalStateException("command poll HTTP " + response.code());
            JSONObject root = new JSONObject(response.body() == null ? "{}" : response.body().string());
            JSONArray array = root.optJSONArray("commands"); ArrayList<Command> commands = new ArrayList<>();
            if (array == null) return commands;
            // A failed re-send is ignored here, because the next poll tries it again while the
            // server keeps listing the command.
            for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item == null) continue; String id = item.optString("command_id"); String result = completed.getString(id, ""); if (!result.isBlank()) { try { sendAcknowledgement(new JSONObject(result)); } catch (Exception ignored) { } continue; } commands.add(new Command(item.optString("command_id"), item.optString("action"), item.optJSONObject("args"))); }
            return commands;
        }
    }
    public void acknowledge(String id, String status, String detail) throws Exception { acknowledge(id, status, detail, null); }
    /**
     * Extra keys are merged only when absent, so they cannot overwrite command_id, status, detail
     * or recorded_at_ms. The synchronous commit must succeed before the id leaves inFlight and
     * before anything is sent; on failure it throws and the command stays in flight. The send is
     * fire-and-forget because poll re-sends stored results.
     */
    public void acknowledge(String id, String status, String detail, JSONObject extra) throws Exception { JSONObject body = new JSONObject().put("command_id", id).put("status", status).put("detail", detail).put("recorded_at_ms", System.currentTimeMillis()); if (extra != null) { java.util.Iterator<String> names = extra.keys(); while (names.hasNext()) { String name = names.next(); if (!body.has(name)) body.put(name, extra.get(name)); } } if (!completed.edit().putString(id, body.toString()).commit()) throw new IllegalStateException("Command confirmation could not be saved"); inFlight.remove(id); pruneCompleted(); acknowledgements.execute(() -> { try { sendAcknowledgement(body); } catch (Exception ignored) { } }); }

    private void sendAcknowledgement(JSONObject body) throws Exception { try (Response response = http.post("/v2/valve/sensors/me/commands/result", body.toString())) { if (!response.isSuccessful()) throw new IllegalStateException("command result HTTP " + response.code()); } }

    public void close() { acknowledgements.shutdown(); }
    /**
     * Returns true only the first time for an id with no stored result; a second call for the same
     * running id fails at the set add.
     */
    public boolean begin(String commandId) { return !completed.contains(commandId) && inFlight.add(commandId); }
    /**
     * Keeps the 256 newest results by recorded_at_ms; entries that cannot be parsed sort as 0 and
     * go first. For example, 260 stored entries lose their 4 oldest.
     */
    private void pruneCompleted() { if (completed.getAll().size() <= 256) return; java.util.ArrayList<String> ids = new java.util.ArrayList<>(completed.getAll().keySet()); ids.sort(java.util.Comparator.comparingLong(id -> { try { return new JSONObject(completed.getString(id, "{}")).optLong("recorded_at_ms"); } catch (Exception ignored) { return 0L; } })); var edit = completed.edit(); for (int i = 0; i < ids.size() - 256; i++) edit.remove(ids.get(i)); edit.apply(); }
    public record Command(String id, String action, JSONObject arguments) {}
}
