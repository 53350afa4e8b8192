package eu.jaldeza.security.sensor.panic.v2.ui;

import static eu.jaldeza.security.sensor.Screens.find;
import static eu.jaldeza.security.sensor.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PanicButtonStatusViewTest {
    private int removed;

    /** P2: the panel reads the state; Retry waits for something queued; Remove reaches the listener only when confirmed. */
    @Test public void rendersStateAndGatesRemove() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PanicButtonStatusView view = new PanicButtonStatusView(activity);
        view.setListener(new PanicButtonStatusView.Listener() {
            @Override public void onPair() { }
            @Override public void onRetry() { }
            @Override public void onRemove() { removed++; }
        });
        activity.setContentView(view);

        view.render(new PanicButtonUiState(PanicButtonUiState.Connection.CONNECTED, "Hall", 150, 0, 2, 0,
                true, true, false, true));
        assertNotNull(text(view, "Disconnected"));
        assertNotNull(text(view, "Hall · 100%"));
        assertFalse(label(view, "Retry").isEnabled());
        assertNull(label(view, "Remove"));

        view.render(new PanicButtonUiState(PanicButtonUiState.Connection.CONNECTED, "Hall", -1, 3, 0, 1,
                false, true, true, true));
        assertNotNull(text(view, "Connected"));
        assertNotNull(text(view, "Pending · 3"));
        assertNotNull(text(view, "Exhausted · 1"));
        view.confirmRemove(true);
        assertEquals(0, removed);
        label(view, "Remove").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, removed);
    }

    private static View label(View root, String label) {
        return find(root, v -> v instanceof TextView t && t.getText().toString().equals(label));
    }
}
