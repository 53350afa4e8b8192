package eu.jaldeza.security.sensor;

import static eu.jaldeza.security.sensor.Screens.await;
import static eu.jaldeza.security.sensor.Screens.button;
import static eu.jaldeza.security.sensor.Screens.find;
import static eu.jaldeza.security.sensor.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import eu.jaldeza.security.detection.EnvironmentalMode;
import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.sensor.emergency.EmergencyStateStore;
import eu.jaldeza.security.sensor.monitoring.BootReceiver;
import eu.jaldeza.security.sensor.monitoring.MonitoringService;
import eu.jaldeza.security.sensor.store.LocalEvidenceArchive;
import eu.jaldeza.security.stubs.AndroidKeyStoreStandIn;
import eu.jaldeza.security.stubs.ValveStandIn;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ValveStandIn server;
    private Activity activity;

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = ValveStandIn.start();
    }

    @After public void stop() { server.stop(); }

    /** S + U1: the launcher opens activation; the licence server's refusal and the local key check show. */
    @Test public void firstRunAsksForActivationAndShowsTheRefusal() throws Exception {
        View root = launch();
        assertNotNull(text(root, "Activate Andur"));
        type(root, "andur-abcd-efgh-ijkl-mnop");
        button(root, "Activate Andur").performClick();
        await(() -> text(root(), "The licence server did not accept this activation key") != null);
        type(root(), "ANDUR-123");
        button(root(), "Activate Andur").performClick();
        await(() -> text(root(), "Enter a valid Andur activation key") != null);
        assertFalse(new SensorConfigStore(app).load().isLicensed());
    }

    /** U2 + U3: a pasted code pairs behind the stored licence; the setup steps save their choices and start protection. */
    @Test public void pairingLeadsThroughSetupToProtection() throws Exception {
        SensorConfigStore store = new SensorConfigStore(app);
        store.saveLicense(StandInPairing.LICENCE_KEY, "licence-stored-by-test");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        View root = launch();
        type(root, "too-short");
        button(root, "Pair").performClick();
        await(() -> text(root(), "Pairing code is incomplete") != null);
        type(root(), server.pairingCode());
        button(root(), "Pair").performClick();
        await(() -> text(root(), "Choose the camera") != null);

        choose("Front camera");
        choose("Behind a window");
        button(root(), "Continue").performClick();
        choose("Outdoor exposed");
        button(root(), "Continue").performClick();
        assertNotNull(text(root(), "Ready to protect Home"));
        activity.onBackPressed();
        assertNotNull(text(root(), "Describe this location"));
        button(root(), "Continue").performClick();
        button(root(), "Start protecting").performClick();

        SensorConfig config = store.load();
        assertTrue(config.isPaired() && store.setupComplete());
        assertEquals("front", config.evidenceCameraFacing());
        assertEquals("window", config.cameraFocusMode());
        assertEquals(EnvironmentalMode.OUTDOOR_EXPOSED, config.environmentMode());
        assertEquals(MonitoringService.ACTION_ARM, shadowOf(app).getNextStartedService().getAction());
        assertNotNull(find(root(), v -> v instanceof AndurHomeView));
    }

    /** U4-U7: status and permission banner, the switch arms / asks before disarming / springs back, permissions, help. */
    @Test public void homeBindsStatusSwitchPermissionsAndHelp() throws Exception {
        AndurHomeView home = home();
        assertEquals("Protection off", home.statusTitle.getText().toString());
        assertEquals("4 permissions are missing", home.permissionText.getText().toString());

        home.protectionSwitch.performClick();
        assertEquals(MonitoringService.ACTION_ARM, shadowOf(app).getNextStartedService().getAction());
        home.protectionSwitch.performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MonitoringService.ACTION_DISARM, shadowOf(app).getNextStartedService().getAction());
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        home.protectionSwitch.performClick();
        assertFalse(home.protectionSwitch.isChecked());

        ShadowActivity shadow = shadowOf(activity);
        home.permissionBanner.performClick();
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        home.permissionBanner.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());

        home.helpRow.performClick();
        assertEquals(HelpActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** U8: a hold on home sends the emergency, the owner's reaction shows, and "This was a mistake" cancels it. */
    @Test public void holdOnHomeSendsTheEmergency() throws Exception {
        AndurHomeView home = home();
        long down = SystemClock.uptimeMillis();
        home.holdView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        home.holdView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> text(root(), "Emergency alert sent") != null);
        JSONObject event = server.events().get(0);
        assertEquals("emergency", event.getString("event_class"));

        assertTrue(new EmergencyStateStore(app).setOwnerState(event.getString("event_id"), "acknowledged", "Ann", "owner", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("Alert seen by Ann", home.ownerStatus.getText().toString());

        home.emergencyAction.performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> server.events().size() == 2 && !home.emergencyPanel.isShown());
        assertEquals(event.getString("event_id"), server.events().get(1).getString("cancelled_event_id"));
    }

    /** U10: after a reboot of an armed sensor, the notification opens MainActivity, which resumes protection. */
    @Test public void resumesProtectionAfterReboot() throws Exception {
        SensorConfigStore store = paired();
        store.setArmed(true);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(store.recoveryPending());
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4102)
                .contentIntent).getSavedIntent();
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals(MonitoringService.ACTION_ARM, shadowOf(app).getNextStartedService().getAction());
    }

    /** U11: test alarm, update, evidence export and unregister rows each reach their job. */
    @Test public void settingsRowsReachTheirJobs() throws Exception {
        SensorConfigStore store = paired();
        new LocalEvidenceArchive(app).saveEvent("event-1",
                new JSONObject().put("event_id", "event-1").put("event_type", "security_event"), List.of());
        home();
        button(root(), "Settings").performClick();
        click("Send test alarm");
        await(() -> server.events().size() == 1);

        server.publishRelease("andur", 1_000_000, "99.0.0", "not an apk".getBytes());
        click("Update Andur");
        await(() -> text(root(), "Update failed: release signature is invalid") != null);

        click("Export evidence");
        File zip = File.createTempFile("export", ".zip");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        await(() -> text(root(), "Evidence exported") != null);
        try (ZipFile export = new ZipFile(zip)) {
            assertTrue(export.stream().anyMatch(entry -> entry.getName().contains("event-1")));
        }

        click("Unregister this phone");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(root(), "The licence server did not accept this activation key") != null);
        assertTrue(store.load().isPaired());
    }

    /** U11: the language row switches the texts; detection settings save only while disarmed; a new camera placement applies while armed. */
    @Test public void settingsLanguageAndDetectionRules() throws Exception {
        SensorConfigStore store = paired();
        store.setArmed(true);
        home();
        button(root(), "Settings").performClick();
        choose("High");
        button(root(), "Save changes").performClick();
        assertNotNull(text(root(), "Settings can only be changed while this Andur is disarmed."));
        store.setArmed(false);
        button(root(), "Save changes").performClick();
        assertEquals(3, store.load().sensitivity());

        store.setArmed(true);
        click("Camera placement");
        choose("Behind a window");
        button(root(), "Continue").performClick();
        assertEquals("window", store.load().cameraFocusMode());
        assertEquals(MonitoringService.ACTION_RECONFIGURE_CAMERA, shadowOf(app).getNextStartedService().getAction());

        click("Language");
        assertNotNull(text(root(), "Seaded"));
        click("Keel");
        assertNotNull(text(root(), "Settings"));
        assertNull(text(root(), "Seaded"));
    }

    private View launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        return root();
    }

    private SensorConfigStore paired() {
        SensorConfigStore store = StandInPairing.licensedAndPaired(app, server);
        store.setSetupComplete(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return store;
    }

    private AndurHomeView home() {
        if (!new SensorConfigStore(app).setupComplete()) paired();
        return (AndurHomeView) find(launch(), v -> v instanceof AndurHomeView);
    }

    private View root() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getWindow().getDecorView();
    }

    private void type(View root, String value) {
        ((EditText) find(root, v -> v instanceof EditText)).setText(value);
    }

    private void choose(String label) {
        ((RadioButton) find(root(), v -> v instanceof RadioButton r && r.getText().toString().equals(label))).performClick();
    }

    private void click(String title) {
        ((View) text(root(), title).getParent()).performClick();
    }

    private void dialogButton(int which) {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
