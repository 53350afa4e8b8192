package eu.jaldeza.security.sensor;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

import eu.jaldeza.security.detection.EnvironmentalMode;
import eu.jaldeza.security.live.AlarmFeedback;
import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.sensor.emergency.EmergencyClient;
import eu.jaldeza.security.sensor.emergency.EmergencyEventFactory;
import eu.jaldeza.security.sensor.emergency.EmergencyHoldView;
import eu.jaldeza.security.sensor.emergency.EmergencyStateStore;
import eu.jaldeza.security.sensor.emergency.NightFacePolicy;
import eu.jaldeza.security.sensor.location.AlertLocation;
import eu.jaldeza.security.sensor.monitoring.MonitoringService;
import eu.jaldeza.security.sensor.net.LicenseClient;
import eu.jaldeza.security.sensor.net.PairingClient;
import eu.jaldeza.security.sensor.net.TestAlertClient;
import eu.jaldeza.security.sensor.store.LocalEvidenceArchive;
import eu.jaldeza.security.update.UpdateProgressDialog;
import eu.jaldeza.security.update.ValveUpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The launcher: activation, pairing and the setup steps (3 to 5) on first run, then the home
 * screen and its settings. Every screen is built in code with English texts and translated once
 * it is complete.
 */
public final class MainActivity extends AppCompatActivity
        implements AndurHomeView.Callbacks, EmergencyHoldView.Listener {

    private static final long STATUS_REFRESH_MS = 5_000L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            bindHome();
            ui.postDelayed(this, STATUS_REFRESH_MS);
        }
    };
    private final Set<String> askedPermissions = new HashSet<>();
    private final ValveUpdateManager.Listener updateNotice =
            (stage, message, terminal) -> runOnUiThread(() -> notice(message));
    private SensorConfigStore store;
    private ValveUpdateManager updates;
    private NightFacePolicy nightFace;
    private EmergencyClient emergencyClient;
    private String emergencyEventId;
    private AndurHomeView home;
    private TextView pageNotice;
    private boolean settingsOpen;
    private int setupStep;
    private ActivityResultLauncher<String> exportTarget;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = new SensorConfigStore(this);
        updates = new ValveUpdateManager(this, "andur", "Andur");
        nightFace = new NightFacePolicy(this);
        exportTarget = registerForActivityResult(
                new ActivityResultContracts.CreateDocument(), this::exportEvidence);
        showStart();
    }

    @Override protected void onResume() {
        super.onResume();
        // After a reboot BootReceiver only marks recovery; opening the app resumes protection.
        if (store.recoveryPending() && store.load().isPaired()) MonitoringService.arm(this);
        updates.resumePendingInstall(updateNotice);
        ui.post(refresh);
    }

    @Override protected void onPause() {
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    @Override public void onBackPressed() {
        switch (BackNavigationPolicy.decide(
                settingsOpen, setupStep > 0, store.setupComplete(), setupStep)) {
            case CLOSE_SETTINGS -> showStart();
            case PREVIOUS_SETUP_STEP -> showSetup(setupStep - 1);
            case STAY_IN_ANDUR -> { }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        bindHome();
    }

    /** Picks the first screen from the stored licence, pairing and setup state. */
    private void showStart() {
        settingsOpen = false;
        setupStep = 0;
        home = null;
        SensorConfig config = store.load();
        if (!config.isLicensed()) showActivation();
        else if (!config.isPaired()) showPairing("Activation key accepted");
        else if (!store.setupComplete()) showSetup(3);
        else showHome();
    }

    private void showActivation() {
        LinearLayout page = page("Activate Andur", "Enter the activation key purchased at valvehq.eu. "
                + "One key can be moved to another phone after unregistering.");
        EditText key = input(page, "Activation key");
        button(page, "Activate Andur", v -> {
            notice("Activating…");
            new LicenseClient(this).activate(key.getText().toString(), (ok, message) -> runOnUiThread(() -> {
                if (ok) showPairing(message);
                else notice(message);
            }));
        });
        present(page);
    }

    private void showPairing(String message) {
        LinearLayout page = page("Connect to Valve",
                "Pair this phone with the Valve app that will receive alarms and control this Andur.");
        EditText code = input(page, "Paste the pairing code from Valve");
        button(page, "Pair", v -> {
            notice("Pairing with Valve…");
            new PairingClient(this).claim(code.getText().toString(), (ok, result) -> runOnUiThread(() -> {
                if (ok) showSetup(3);
                else notice(result);
            }));
        });
        present(page);
        notice(message);
    }

    /** Step 3 chooses the camera, step 4 the location type, step 5 permissions and the start. */
    private void showSetup(int step) {
        setupStep = step;
        SensorConfig config = store.load();
        LinearLayout page;
        if (step == 3) {
            page = page("Choose the camera",
                    "Select the camera Andur should use for movement checks and event photos.");
            RadioGroup facing = choices(page, new String[] {"Back camera", "Front camera"},
                    "front".equals(config.evidenceCameraFacing()) ? 1 : 0);
            text(page, "Camera placement", 15, true);
            RadioGroup placement = choices(page, new String[] {"Inside a room", "Behind a window"},
                    "window".equals(config.cameraFocusMode()) ? 1 : 0);
            button(page, "Continue", v -> {
                store.saveCameraSettings(config.imageCaptureEnabled(),
                        selected(facing) == 1 ? "front" : "back",
                        selected(placement) == 1 ? "window" : "auto");
                if (!settingsOpen) {
                    showSetup(4);
                    return;
                }
                // From settings the new placement applies at once while protection runs.
                if (config.armed()) MonitoringService.reconfigureCamera(this);
                showSettings();
            });
        } else if (step == 4) {
            page = page("Describe this location",
                    "This helps Andur learn normal sound levels and reduces false alarms.");
            RadioGroup modes = choices(page,
                    new String[] {"Indoor", "Outdoor sheltered", "Outdoor exposed", "Custom"},
                    config.environmentMode().ordinal());
            button(page, "Continue", v -> {
                store.setEnvironmentMode(EnvironmentalMode.values()[selected(modes)]);
                showSetup(5);
            });
        } else {
            page = page("Ready to protect Home", "Allow access, keep this phone plugged in, "
                    + "and leave it facing the area you want to protect.");
            button(page, "Allow all", v -> onFixPermissions());
            text(page, "What happens next", 15, true);
            text(page, "Andur starts with safe automatic settings and learns what is normal here. "
                    + "You do not need to tune it.", 14, false);
            button(page, "Start protecting", v -> {
                store.setSetupComplete(true);
                boolean started = MonitoringService.arm(this);
                showStart();
                if (!started) notice("Microphone permission is needed to monitor this location.");
            });
        }
        text(page, "Step " + step + " of 5", 13, false);
        present(page);
    }

    private void showHome() {
        home = new AndurHomeView(this, store.load().propertyName(), this, this);
        ValveLanguage.translate(home, this);
        setContentView(home);
        pageNotice = null;
        bindHome();
    }

    /** Reads the service's runtime state and the stored config into the home screen. */
    private void bindHome() {
        if (home == null) return;
        SensorConfig config = store.load();
        SharedPreferences runtime = getSharedPreferences("valve_runtime", MODE_PRIVATE);
        long now = System.currentTimeMillis();
        boolean required = granted(android.Manifest.permission.CAMERA)
                && granted(android.Manifest.permission.RECORD_AUDIO);
        home.bindStatus(ProtectionStatus.evaluate(new ProtectionStatus.Inputs(
                config.armed(),
                runtime.getBoolean("service_armed", false),
                runtime.getBoolean("sound_ready", false),
                config.motionDetectionEnabled(),
                runtime.getBoolean("camera_ready", false),
                runtime.contains("status_at") ? now - runtime.getLong("status_at", 0) : -1,
                runtime.contains("server_ok_at") ? now - runtime.getLong("server_ok_at", 0) : -1,
                runtime.getString("status", "").startsWith("Learning"),
                !"normal".equals(runtime.getString("thermal_mode", "normal")),
                runtime.getBoolean("live_streaming", false),
                !required)), config.armed());
        int missing = 0;
        for (PermissionPlan.Item item : PermissionPlan.items(Build.VERSION.SDK_INT)) {
            if (!granted(item)) missing++;
        }
        home.showMissingPermissions(missing);
        EmergencyStateStore emergency = new EmergencyStateStore(this);
        String lastEvent = emergency.getLastEventId();
        boolean seen = lastEvent != null && lastEvent.equals(emergency.getOwnerEventId());
        home.ownerStatus.setVisibility(seen ? View.VISIBLE : View.GONE);
        if (seen) {
            String actor = emergency.getOwnerActor();
            home.ownerStatus.setText(actor.isBlank() ? tr("Owner acknowledged")
                    : tr("Alert seen by {name}").replace("{name}", actor));
        }
        if (store.nightFaceEnabled()) nightFace.evaluate(getWindowManager());
    }

    @Override public void onProtectionChanged(boolean enabled) {
        if (enabled) {
            // The switch is put back when the service refuses to start.
            if (!MonitoringService.arm(this)) home.setSwitchSilently(false);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(tr("Turn protection off?"))
                .setMessage(tr("No movement or sound alerts will be sent until protection is turned on again."))
                .setNegativeButton(tr("Cancel"), (d, w) -> home.setSwitchSilently(true))
                .setOnCancelListener(d -> home.setSwitchSilently(true))
                .setPositiveButton(tr("Turn off"), (d, w) -> MonitoringService.disarm(this))
                .show();
    }

    @Override public void onSettings() {
        showSettings();
    }

    /** Takes the first item that still needs something the way PermissionPlan says. */
    @Override public void onFixPermissions() {
        int sdk = Build.VERSION.SDK_INT;
        for (PermissionPlan.Item item : PermissionPlan.items(sdk)) {
            boolean granted = granted(item);
            boolean permanentlyDenied = item.kind() == PermissionPlan.Kind.RUNTIME
                    && askedPermissions.contains(item.key())
                    && !shouldShowRequestPermissionRationale(item.permissions()[0]);
            Uri app = Uri.fromParts("package", getPackageName(), null);
            switch (PermissionPlan.next(item, granted, permanentlyDenied)) {
                case IN_APP_DIALOG -> {
                    for (PermissionPlan.Item asked : PermissionPlan.items(sdk)) askedPermissions.add(asked.key());
                    requestPermissions(PermissionPlan.runtimePermissions(sdk), 1);
                }
                case EXACT_SETTINGS_PAGE -> startActivity(new Intent(PermissionPlan.ACTION_BATTERY_EXEMPTION, app));
                case BLOCKED -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app));
                case DONE -> { continue; }
            }
            return;
        }
        notice("Everything Andur needs is allowed");
    }

    @Override public void onHelp() {
        startActivity(new Intent(this, HelpActivity.class));
    }

    @Override public void onHoldComplete() {
        if (emergencyClient == null) emergencyClient = new EmergencyClient(this);
        AlertLocation.freshFix(this, AlertLocation.FRESH_FIX_TIMEOUT_MS, this::sendEmergency);
    }

    private void sendEmergency(Location fix) {
        SensorConfig config = store.load();
        JSONObject event = new EmergencyEventFactory().buildEvent(config.sensorId(), config.sensorName(),
                config.propertyId(), "andur_screen", config.sensorName(), config.armed(), false);
        emergencyEventId = event.optString("event_id");
        try {
            AlertLocation.put(event, fix);
        } catch (JSONException ignored) {
        }
        emergencyClient.sendEmergency(emergencyEventId, event,
                (sent, body) -> runOnUiThread(() -> {
                    if (home != null) home.holdView.onSendResult(sent);
                }));
    }

    @Override public void onHoldCancelled() {
        if (home != null) home.flashHint();
    }

    @Override public void onStateChanged(EmergencyHoldView.State state) {
        if (home == null) return;
        home.holdView.setEnabled(state != EmergencyHoldView.State.SENDING);
        boolean sent = state == EmergencyHoldView.State.SENT;
        home.emergencyPanel.setVisibility(sent || state == EmergencyHoldView.State.NOT_SENT ? View.VISIBLE : View.GONE);
        home.emergencyHeadline.setText(tr(sent ? "Emergency alert sent" : "Not sent yet"));
        home.emergencySub.setText(tr(sent ? "To the owners' phones"
                : "Andur keeps retrying. Hold the button again to resend."));
        home.emergencyAction.setText(sent ? tr("This was a mistake") : "");
    }

    @Override public void onEmergencyMistake() {
        if (emergencyClient == null || emergencyEventId == null) return;
        new AlertDialog.Builder(this)
                .setTitle(tr("Cancel the alert to the owners?"))
                .setMessage(tr("Emergency cancelled on Andur · ") + store.load().sensorName())
                .setNegativeButton(tr("Back"), null)
                .setPositiveButton(tr("Cancel the alert"), (d, w) -> emergencyClient.cancel(emergencyEventId,
                        (sent, body) -> runOnUiThread(() -> {
                            if (home != null) home.holdView.resetToIdle();
                        })))
                .show();
    }

    private void showSettings() {
        settingsOpen = true;
        home = null;
        SensorConfig config = store.load();
        LinearLayout page = page("Settings", "Most settings are automatic.");
        button(page, "‹  Back", v -> showStart());
        row(page, "Send test alarm", "Confirm this Andur reaches Valve", () -> {
            notice("Sending test alarm…");
            new TestAlertClient(this).sendTestAlarm((ok, message) -> runOnUiThread(() -> notice(message)));
        });
        row(page, "Update Andur", "Install the newest available version", () -> {
            UpdateProgressDialog progress = new UpdateProgressDialog(this);
            progress.show();
            updates.checkAndInstall((stage, message, terminal) -> runOnUiThread(() -> {
                progress.update(stage, terminal);
                notice(message);
            }));
        });
        LocalEvidenceArchive.Summary summary = new LocalEvidenceArchive(this).summary();
        row(page, "Export evidence", String.format(Locale.ROOT, "%d events · %d images · %.1f MB",
                summary.events(), summary.images(), summary.bytes() / 1_048_576.0),
                () -> exportTarget.launch("andur-evidence.zip"));
        row(page, "Unregister this phone", "Free the activation key for another phone", () ->
                new AlertDialog.Builder(this)
                        .setTitle(tr("Move your Andur key?"))
                        .setMessage(tr("This phone will stop monitoring and disconnect from Valve. "
                                + "The same key can then be activated on another phone."))
                        .setNegativeButton(tr("Cancel"), null)
                        .setPositiveButton(tr("Unregister"), (d, w) -> new LicenseClient(this).unregister(
                                (ok, message) -> runOnUiThread(() -> {
                                    if (ok) {
                                        MonitoringService.disarm(this);
                                        showStart();
                                    }
                                    notice(message);
                                })))
                        .show());
        row(page, "Camera placement", "window".equals(config.cameraFocusMode()) ? "Behind a window" : "Inside a room",
                () -> showSetup(3));
        row(page, "Language", ValveLanguage.estonian(this) ? "English" : "Eesti", () -> {
            ValveLanguage.toggle(this);
            showSettings();
        });
        text(page, "Detection settings", 15, true);
        detectionSettings(page, config);
        page.addView(AlarmFeedback.get().flashingSetting(this));
        toggle(page, "Emergency on the lock screen", store.lockScreenAbiEnabled(),
                (b, on) -> store.setLockScreenAbiEnabled(on));
        toggle(page, "Night face while charging", store.nightFaceEnabled(),
                (b, on) -> store.setNightFaceEnabled(on));
        present(page);
    }

    private void detectionSettings(LinearLayout page, SensorConfig config) {
        text(page, "Sound sensitivity", 14, false);
        RadioGroup sensitivity = choices(page, new String[] {"Low", "Balanced", "High"}, config.sensitivity() - 1);
        Switch motion = toggle(page, "Motion detection", config.motionDetectionEnabled(), null);
        text(page, "Motion area", 14, false);
        String[] zones = {"all", "center", "left", "right"};
        RadioGroup zone = choices(page, new String[] {"Whole view", "Centre", "Left side", "Right side"},
                Math.max(0, java.util.Arrays.asList(zones).indexOf(config.motionZone())));
        Switch photos = toggle(page, "Evidence photos", config.imageCaptureEnabled(), null);
        text(page, "Similar alert cooldown", 14, false);
        int[] cooldowns = {60, 120, 300};
        RadioGroup cooldown = choices(page, new String[] {"1 minute", "2 minutes", "5 minutes"},
                config.alertCooldownSeconds() >= 300 ? 2 : config.alertCooldownSeconds() >= 120 ? 1 : 0);
        button(page, "Save changes", v -> {
            if (store.load().armed()) {
                notice("Settings can only be changed while this Andur is disarmed.");
                return;
            }
            store.saveDetectionSettings(motion.isChecked(), zones[selected(zone)], photos.isChecked(),
                    config.evidenceCameraFacing(), config.cameraFocusMode(), selected(sensitivity) + 1,
                    cooldowns[selected(cooldown)]);
            notice("Detection settings saved");
        });
    }

    private void exportEvidence(Uri target) {
        if (target == null) return;
        notice("Preparing evidence export…");
        try (OutputStream output = getContentResolver().openOutputStream(target)) {
            if (output == null) throw new IllegalStateException("Export destination is unavailable");
            new LocalEvidenceArchive(this).exportZip(output);
            notice("Evidence exported");
        } catch (Exception error) {
            notice("Evidence export failed");
        }
    }

    private boolean granted(PermissionPlan.Item item) {
        if (item.kind() == PermissionPlan.Kind.BATTERY) {
            return getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName());
        }
        for (String permission : item.permissions()) {
            if (!granted(permission)) return false;
        }
        return true;
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private String tr(String english) {
        return ValveLanguage.text(this, english);
    }

    /** Shows a message on the current screen: the page's notice line, or a toast on home. */
    private void notice(String english) {
        if (pageNotice != null) pageNotice.setText(tr(english));
        else android.widget.Toast.makeText(this, tr(english), android.widget.Toast.LENGTH_LONG).show();
    }

    private LinearLayout page(String title, String body) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(20);
        column.setPadding(pad, dp(24), pad, dp(32));
        column.setBackgroundColor(getColor(R.color.valve_background));
        text(column, title, 24, true);
        text(column, body, 15, false);
        return column;
    }

    /** Adds the notice line, translates the finished page and shows it. */
    private void present(LinearLayout column) {
        pageNotice = text(column, "", 14, true);
        pageNotice.setTextColor(getColor(R.color.valve_accent_text));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(column);
        ValveLanguage.translate(scroll, this);
        setContentView(scroll);
    }

    private TextView text(LinearLayout parent, String value, int sizeSp, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(getColor(bold ? R.color.valve_text_primary : R.color.valve_text_secondary));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(8), 0, dp(4));
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return view;
    }

    private MaterialButton button(LinearLayout parent, String label, View.OnClickListener click) {
        MaterialButton button = new MaterialButton(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(click);
        parent.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        return button;
    }

    /** A settings row: a title with its description, tappable as a whole. */
    private void row(LinearLayout parent, String title, String detail, Runnable action) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setMinimumHeight(dp(56));
        text(row, title, 16, true);
        text(row, detail, 13, false);
        row.setOnClickListener(v -> action.run());
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private Switch toggle(LinearLayout parent, String label, boolean checked,
            CompoundButton.OnCheckedChangeListener listener) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextColor(getColor(R.color.valve_text_primary));
        view.setChecked(checked);
        view.setOnCheckedChangeListener(listener);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        return view;
    }

    private EditText input(LinearLayout parent, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextColor(getColor(R.color.valve_text_primary));
        field.setHintTextColor(getColor(R.color.valve_text_secondary));
        parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return field;
    }

    private RadioGroup choices(LinearLayout parent, String[] labels, int checked) {
        RadioGroup group = new RadioGroup(this);
        for (int index = 0; index < labels.length; index++) {
            RadioButton option = new RadioButton(this);
            option.setId(index + 1);
            option.setText(labels[index]);
            option.setTextColor(getColor(R.color.valve_text_primary));
            group.addView(option);
        }
        group.check(Math.max(0, Math.min(checked, labels.length - 1)) + 1);
        parent.addView(group);
        return group;
    }

    private static int selected(RadioGroup group) {
        return group.getCheckedRadioButtonId() - 1;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
