package eu.jaldeza.security.sensor.emergency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NightFacePolicyTest {
    /** P3: the night face is on only while the phone charges. */
    @Test public void activeOnlyWhileCharging() {
        Application app = RuntimeEnvironment.getApplication();
        WindowManager windows = app.getSystemService(WindowManager.class);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        NightFacePolicy policy = new NightFacePolicy(app);
        policy.evaluate(windows);
        assertTrue(policy.isActive());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        policy.onBatteryChanged();
        policy.evaluate(windows);
        assertFalse(policy.isActive());
    }
}
