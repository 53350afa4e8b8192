package eu.jaldeza.security.sensor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import eu.jaldeza.security.stubs.ValveStandIn;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Finds views the way a person reads a screen: by the text shown. */
public final class Screens {
    private Screens() {}

    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown TextView (not a button) holding exactly this text, or null. */
    public static TextView text(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView t && !(v instanceof Button)
                && t.getText().toString().equals(text) && t.isShown());
    }

    public static Button button(View root, String label) {
        return (Button) find(root, v -> v instanceof Button b && b.getText().toString().equals(label) && b.isShown());
    }

    /** Waits, running the main looper, until the condition holds (10 s at the most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        ValveStandIn.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return condition.getAsBoolean();
        });
    }
}
