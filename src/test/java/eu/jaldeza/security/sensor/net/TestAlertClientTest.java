package eu.jaldeza.security.sensor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import eu.jaldeza.security.live.AlarmFeedback;
import eu.jaldeza.security.sensor.HelpActivity;
import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestAlertClientTest {
    private ValveStandIn server;

    @Before public void start() throws Exception { server = ValveStandIn.start(); }

    @After public void stop() { server.stop(); }

    /** U11: the test alarm reaches Valve as this sensor's event and the alarm banner shows over the open screen. */
    @Test public void testAlarmArrivesAndBannerShows() throws Exception {
        SensorConfig config = StandInPairing.licensedAndPaired(RuntimeEnvironment.getApplication(), server).load();
        Robolectric.buildActivity(HelpActivity.class).setup();

        TestAlertClient client = new TestAlertClient(RuntimeEnvironment.getApplication());
        assertEquals("true Test alarm delivered through alarmhub.example",
                LicenseAndPairingTest.result(done -> client.sendTestAlarm(done::complete)));
        JSONObject event = server.events().get(0);
        assertEquals(config.sensorId(), event.getString("sensor_id"));
        assertEquals("security_event", event.getString("event_type"));

        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout banner = (LinearLayout) AlarmFeedback.get().overlayActionsForTest();
        assertNotNull(banner);
        assertEquals("Stop alarm on this phone", ((Button) banner.getChildAt(banner.getChildCount() - 1)).getText().toString());

        server.setRefusing(true);
        assertEquals("false Valve is unavailable", LicenseAndPairingTest.result(done -> client.sendTestAlarm(done::complete)));
    }
}
