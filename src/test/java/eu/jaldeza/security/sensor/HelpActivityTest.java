package eu.jaldeza.security.sensor;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** U7: the guide opens with the app's theme and resources, and Back closes it. */
    @Test
    public void helpOpensAndBackCloses() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity activity = controller.get();
        List<TextView> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        List<String> shown = new ArrayList<>();
        for (TextView text : texts) shown.add(text.getText().toString());
        assertTrue(shown.toString(), shown.contains("Help and guide"));
        assertTrue(shown.contains("Emergency button"));
        texts.stream().filter(t -> t.getText().toString().contains("Back")).findFirst().orElseThrow().performClick();
        assertTrue(activity.isFinishing());
    }

    static void collect(View view, List<TextView> out) {
        if (view instanceof TextView text) out.add(text);
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
