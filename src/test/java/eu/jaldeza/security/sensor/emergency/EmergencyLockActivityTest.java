package eu.jaldeza.security.sensor.emergency;

import static eu.jaldeza.security.sensor.Screens.await;
import static eu.jaldeza.security.sensor.Screens.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.stubs.ValveStandIn;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmergencyLockActivityTest {
    private ValveStandIn server;
    private View root;
    private EmergencyHoldView hold;

    @Before public void start() throws Exception {
        server = ValveStandIn.start();
        StandInPairing.licensedAndPaired(RuntimeEnvironment.getApplication(), server);
        root = Robolectric.buildActivity(EmergencyLockActivity.class).setup().get().getWindow().getDecorView();
        hold = (EmergencyHoldView) find(root, v -> v instanceof EmergencyHoldView);
    }

    @After public void stop() { server.stop(); }

    /** U9: a 1 s hold sends the emergency; "This was a mistake" cancels it; owner states then count for that event only. */
    @Test public void holdSendsAndMistakeCancels() throws Exception {
        press(1100);
        await(() -> shown("Sent"));
        JSONObject event = server.events().get(0);
        assertEquals("emergency", event.getString("event_class"));

        find(root, v -> v instanceof TextView t && t.getText().toString().equals("This was a mistake")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.events().size() == 2 && !shown("Sent"));
        assertEquals(event.getString("event_id"), server.events().get(1).getString("cancelled_event_id"));
        assertEquals("Emergency, hold for one second", hold.getContentDescription().toString());

        EmergencyStateStore states = new EmergencyStateStore(RuntimeEnvironment.getApplication());
        assertTrue(states.setOwnerState(event.getString("event_id"), "cancelled", "Ann", "owner", 0));
        assertFalse(states.setOwnerState("another-event", "acknowledged", "Ann", "owner", 0));
    }

    /** A short tap sends nothing; a refused send shows "Not sent" and keeps retrying until Valve takes it. */
    @Test public void tapSendsNothingAndRefusedSendRetries() throws Exception {
        press(300);
        assertEquals("Hold 1 second to alert the owners", ShadowToast.getTextOfLatestToast());

        server.setRefusing(true);
        press(1100);
        await(() -> shown("Not sent") && shown("Retrying"));
        server.setRefusing(false);
        await(() -> shown("Sent"));
        assertEquals(1, server.events().size());
    }

    private void press(long ms) {
        long down = SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        hold.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private boolean shown(String text) {
        View view = find(root, v -> v instanceof TextView t && t.getText().toString().equals(text) && t.isShown());
        return view != null;
    }
}
