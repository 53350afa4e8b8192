/*
 * Shows a full-screen emergency page, even over the lock screen, where the user holds a button to
 * send an emergency event built from the stored sensor config. When the hold finishes,
 * startEmergencySend passes the event to EmergencyClient, and the reply comes back through
 * runOnUiThread to onSendResult. That method fills in and shows the confirm panel. The shared
 * state field drives the whole page: updateConfirmVisibility shows the panel only in SENT or
 * NOT_SENT, and onConfirmAction uses the same state to choose between the false-alarm dialog and a
 * resend. lastEventId links the sent event to any later cancel.
 */
package eu.jaldeza.security.sensor.emergency;

import android.app.AlertDialog;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import eu.jaldeza.security.sensor.R;
import eu.jaldeza.security.sensor.ValveLanguage;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.sensor.location.AlertLocation;

import org.json.JSONException;
import org.json.JSONObject;

public final class EmergencyLockActivity extends AppCompatActivity {
    /**
     * Made once per activity instance and reused for every send and resend.
     */
    private final EmergencyEventFactory emergencyEventFactory = new EmergencyEventFactory();
    private SensorConfigStore store;
    private EmergencyClient emergencyClient;
    private EmergencyHoldView holdView;
    private LinearLayout confirmPanel;
    private TextView confirmHeadline;
    private TextView confirmSub;
    private TextView confirmAction;
    private TextView confirmDisclaimer;
    /**
     * Id of the most recently built event; the false-alarm dialog cancels this id, so each resend
     * replaces it.
     */
    private String lastEventId;
    /**
     * Mirrors the hold view's state, but this activity also sets it directly in
     * startEmergencySend, onSendResult and the cancel path, so the two can be briefly set apart
     * from each other.
     */
    private EmergencyHoldView.State state = EmergencyHoldView.State.IDLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SensorConfigStore(this);

        // These flags let the page appear over the keyguard, wake the display and keep it on while
        // the emergency flow runs.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setGravity(Gravity.CENTER);
        main.setBackgroundColor(ContextCompat.getColor(this, R.color.valve_background));

        TextView title = new TextView(this);
        title.setText(ValveLanguage.text(this, "Emergency"));
        title.setTextSize(15f);
        title.setGravity(Gravity.CENTER);
        main.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // The listener is the only route from the hold gesture into this activity: a completed
        // hold sends, a cancelled hold only shows a hint toast, and state changes are copied into
        // the state field.
        holdView = new EmergencyHoldView(this, new EmergencyHoldView.Listener() {
            @Override
            public void onHoldComplete() {
                startEmergencySend();
            }
            @Override
            public void onHoldCancelled() {
                Toast.makeText(
                        EmergencyLockActivity.this,
                        ValveLanguage.text(EmergencyLockActivity.this, "Hold 1 second to alert the owners"),
                        Toast.LENGTH_SHORT
                ).show();
            }
            @Override
            public void onStateChanged(EmergencyHoldView.State s) {
                state = s;
                // Blocking input while SENDING keeps a second hold from starting another send
                // before the first one reports back.
                holdView.setEnabled(state != EmergencyHoldView.State.SENDING);
                updateConfirmVisibility();
            }
        });
        // Plain ints in LayoutParams are raw pixels, so the button's physical size changes with
        // screen density.
        main.addView(holdView, new LinearLayout.LayoutParams(220, 220));

        TextView hint = new TextView(this);
        hint.setText(ValveLanguage.text(this, "Hold for 1 second"));
        hint.setTextSize(14f);
        hint.setGravity(Gravity.CENTER);
        main.addView(hint, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // Starts hidden; onSendResult sets its texts before updateConfirmVisibility makes it
        // visible.
        confirmPanel = new LinearLayout(this);
        confirmPanel.setOrientation(LinearLayout.VERTICAL);
        confirmPanel.setBackgroundColor(ContextCompat.getColor(this, R.color.emergency_alarm));
        confirmPanel.setPadding(20, 20, 20, 20);
        confirmPanel.setVisibility(View.GONE);

        confirmHeadline = new TextView(this);
        confirmHeadline.setTextSize(28f);
        confirmHeadline.setTextColor(Color.WHITE);
        confirmHeadline.setGravity(Gravity.CENTER);
        confirmPanel.addView(confirmHeadline, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        confirmSub = new TextView(this);
        confirmSub.setTextSize(15f);
        confirmSub.setTextColor(Color.WHITE);
        confirmSub.setGravity(Gravity.CENTER);
        confirmPanel.addView(confirmSub, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        confirmAction = new TextView(this);
        confirmAction.setTextSize(15f);
        confirmAction.setTextColor(Color.WHITE);
        confirmAction.setGravity(Gravity.CENTER);
        confirmAction.setPadding(0, 6, 0, 6);
        confirmAction.setBackgroundColor(Color.argb(60, 255, 255, 255));
        confirmAction.setOnClickListener(v -> onConfirmAction());
        confirmPanel.addView(confirmAction, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        confirmDisclaimer = new TextView(this);
        confirmDisclaimer.setTextSize(12f);
        confirmDisclaimer.setTextColor(Color.argb(200, 255, 255, 255));
        confirmDisclaimer.setGravity(Gravity.CENTER);
        confirmDisclaimer.setLineSpacing(0f, 1.12f);
        confirmDisclaimer.setText(ValveLanguage.text(this, "Valve does not notify 112 or a security company"));
        confirmPanel.addView(confirmDisclaimer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        main.addView(confirmPanel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        setContentView(main);

        // Syncs the panel with the initial IDLE state, which keeps it hidden.
        updateConfirmVisibility();
    }

    private void startEmergencySend() {
        // The client is created lazily on the first send and then reused for retries and for
        // cancel.
        if (emergencyClient == null) {
            emergencyClient = new EmergencyClient(this);
        }
        holdView.setEnabled(false);
        // The state is set here as well as through the listener, so the panel hides at once,
        // before the hold view reports anything.
        state = EmergencyHoldView.State.SENDING;
        updateConfirmVisibility();

        // The first send always goes without a location fix.
        sendEmergencyWithFix(null);
    }

    private void sendEmergencyWithFix(Location fix) {
        String sensorName = store.load().sensorName();
        // Each store.load() call reads the config again; the sensor name is read once and used for
        // two arguments.
        JSONObject event = emergencyEventFactory.buildEvent(
                store.load().sensorId(),
                sensorName,
                store.load().propertyId(),
                "andur_screen",
                sensorName,
                store.load().armed(),
                false
        );
        // The event id comes from the factory-built JSON; org.json's optString gives an empty
        // string rather than null if the key is absent.
        lastEventId = event.optString("event_id");
        // If the location can't be written, the exception is dropped and the event is still sent
        // without it.
        try {
            AlertLocation.put(event, fix);
        } catch (JSONException ignored) {}

        emergencyClient.sendEmergency(lastEventId, event, new EmergencyClient.Callback() {
            @Override
            public void complete(boolean sent, String body) {
                // The callback may arrive off the main thread, so the result is posted to the UI
                // thread before any views are touched.
                runOnUiThread(() -> onSendResult(sent));
            }
        });
    }

    private void onSendResult(boolean sent) {
        holdView.onSendResult(sent);
        // Example: sent=false sets NOT_SENT, which shows the panel with the retry texts and makes
        // the action button resend.
        state = sent ? EmergencyHoldView.State.SENT : EmergencyHoldView.State.NOT_SENT;
        updateConfirmVisibility();

        if (sent) {
            confirmHeadline.setText(ValveLanguage.text(this, "Sent"));
            // A blank sensor name is shown as "Andur", so the subtitle always has a name after the
            // separator.
            confirmSub.setText(ValveLanguage.text(this, "To the owners' phones") + " · "
                    + (store.load().sensorName().isBlank() ? "Andur" : store.load().sensorName()));
            confirmAction.setText(ValveLanguage.text(this, "This was a mistake"));
        } else {
            confirmHeadline.setText(ValveLanguage.text(this, "Not sent"));
            confirmSub.setText(ValveLanguage.text(this, "Retrying"));
            confirmAction.setText(ValveLanguage.text(this, "Retry now"));
        }
    }

    private void onConfirmAction() {
        // The button only responds in these two states; because the panel is hidden in the others,
        // clicks there do nothing.
        if (state == EmergencyHoldView.State.SENT) {
            showFalseAlarmConfirm();
        } else if (state == EmergencyHoldView.State.NOT_SENT) {
            startEmergencySend();
        }
    }

    private void updateConfirmVisibility() {
        boolean show = state == EmergencyHoldView.State.SENT || state == EmergencyHoldView.State.NOT_SENT;
        confirmPanel.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The dialog's negative button has no handler, so "Back" only closes the dialog and leaves the
     * state as SENT.
     */
    private void showFalseAlarmConfirm() {
        new AlertDialog.Builder(this)
                .setTitle(ValveLanguage.text(this, "Cancel the alert to the owners?"))
                .setMessage(ValveLanguage.text(this, "Emergency cancelled on Andur \u00b7 ")
                        + (store.load().sensorName().isBlank() ? "Andur" : store.load().sensorName()))
                .setNegativeButton(ValveLanguage.text(this, "Back"), null)
                .setPositiveButton(ValveLanguage.text(this, "Cancel the alert"), (d, w) -> {
                    // A remote cancel is only tried when a client exists and an event id was
                    // recorded; otherwise the page resets locally.
                    if (emergencyClient != null && lastEventId != null) {
                        emergencyClient.cancel(lastEventId, new EmergencyClient.Callback() {
                            @Override
                            public void complete(boolean sent, String body) {
                                runOnUiThread(() -> {
                                    // The callback resets to IDLE whatever its sent flag says, so
                                    // the page returns to its start after any cancel reply.
                                    state = EmergencyHoldView.State.IDLE;
                                    holdView.resetToIdle();
                                    updateConfirmVisibility();
                                });
                            }
                        });
                    } else {
                        state = EmergencyHoldView.State.IDLE;
                        holdView.resetToIdle();
                        updateConfirmVisibility();
                    }
                })
                .show();
    }
}
