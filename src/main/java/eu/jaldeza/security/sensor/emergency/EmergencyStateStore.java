/*
 * Keeps the emergency flags and the owners' response to the current event in a private
 * SharedPreferences file, so they outlive the process. setLastEventId starts a new event and
 * clears the stored owner response in the same edit. setOwnerState accepts an update only when its
 * event id matches the one last stored. Flag and id writes use apply(), which writes in the
 * background; owner-state writes use commit(), whose success is returned to the caller.
 */
package eu.jaldeza.security.sensor.emergency;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Locale;

public final class EmergencyStateStore {
    /**
     * Name of the preferences file; clear() wipes every key in it.
     */
    private static final String PREFS = "valve_emergency_state";
    private static final String KEY_ACTIVE = "emergency_active";
    private static final String KEY_CANCELLED = "emergency_cancelled";
    private static final String KEY_LAST_EVENT_ID = "emergency_last_event_id";
    private static final String KEY_OWNER_EVENT_ID = "emergency_owner_event_id";
    private static final String KEY_OWNER_STATE = "emergency_owner_state";
    private static final String KEY_OWNER_ACTOR = "emergency_owner_actor";
    private static final String KEY_OWNER_ROLE = "emergency_owner_role";
    private static final String KEY_OWNER_ACKNOWLEDGED_AT = "emergency_owner_acknowledged_at";

    private final SharedPreferences prefs;

    public EmergencyStateStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void setActive(boolean active) {
        prefs.edit().putBoolean(KEY_ACTIVE, active).apply();
    }

    public boolean isActive() {
        return prefs.getBoolean(KEY_ACTIVE, false);
    }

    public void setCancelled(boolean cancelled) {
        prefs.edit().putBoolean(KEY_CANCELLED, cancelled).apply();
    }

    public boolean isCancelled() {
        return prefs.getBoolean(KEY_CANCELLED, false);
    }

    /**
     * Clears the owner fields in the same edit, so a response to an earlier event can never appear
     * next to a new id.
     */
    public void setLastEventId(String eventId) {
        prefs.edit()
                .putString(KEY_LAST_EVENT_ID, eventId)
                .remove(KEY_OWNER_EVENT_ID)
                .remove(KEY_OWNER_STATE)
                .remove(KEY_OWNER_ACTOR)
                .remove(KEY_OWNER_ROLE)
                .remove(KEY_OWNER_ACKNOWLEDGED_AT)
                .apply();
    }

    public String getLastEventId() {
        return prefs.getString(KEY_LAST_EVENT_ID, null);
    }

    /**
     * Returns false without writing anything for a blank or mismatched event id, for an unknown
     * state, or when the commit fails.
     */
    public boolean setOwnerState(
            String eventId,
            String state,
            String actor,
            String role,
            long acknowledgedAtMs
    ) {
        String activeEventId = getLastEventId();
        // Example: with "e1" stored as the last id, an update for "e2" returns false; so does any
        // update when no id has been stored.
        if (eventId == null || eventId.isBlank() || activeEventId == null || !activeEventId.equals(eventId)) {
            return false;
        }
        // The state is trimmed and lower-cased with the ROOT locale before it is checked, so "
        // Acknowledged " becomes "acknowledged".
        String cleanState = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
        if (!Arrays.asList("acknowledged", "resolved", "false_alarm", "cancelled").contains(cleanState)) {
            return false;
        }
        String cleanActor = actor == null ? "" : actor.trim();
        // The actor is trimmed and cut to 80 characters, and the role to 24.
        if (cleanActor.length() > 80) {
            cleanActor = cleanActor.substring(0, 80);
        }
        String cleanRole = role == null ? "" : role.trim().toLowerCase(Locale.ROOT);
        if (cleanRole.length() > 24) {
            cleanRole = cleanRole.substring(0, 24);
        }
        // The acknowledgement time is kept only for "acknowledged", with negatives raised to 0;
        // for example, "resolved" at any time stores 0.
        return prefs.edit()
                .putString(KEY_OWNER_EVENT_ID, eventId)
                .putString(KEY_OWNER_STATE, cleanState)
                .putString(KEY_OWNER_ACTOR, cleanActor)
                .putString(KEY_OWNER_ROLE, cleanRole)
                .putLong(KEY_OWNER_ACKNOWLEDGED_AT, "acknowledged".equals(cleanState) ? Math.max(0L, acknowledgedAtMs) : 0L)
                .commit();
    }

    public String getOwnerEventId() {
        return prefs.getString(KEY_OWNER_EVENT_ID, null);
    }

    public String getOwnerState() {
        return prefs.getString(KEY_OWNER_STATE, "");
    }

    public String getOwnerActor() {
        return prefs.getString(KEY_OWNER_ACTOR, "");
    }

    public String getOwnerRole() {
        return prefs.getString(KEY_OWNER_ROLE, "");
    }

    public long getOwnerAcknowledgedAtMs() {
        return prefs.getLong(KEY_OWNER_ACKNOWLEDGED_AT, 0L);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
