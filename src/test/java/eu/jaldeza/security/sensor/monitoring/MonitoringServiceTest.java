package eu.jaldeza.security.sensor.monitoring;

import static org.junit.Assert.assertTrue;

import eu.jaldeza.security.stubs.CameraStandIn;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Manager.class, CameraStandIn.Session.class, CameraStandIn.Image.class})
public class MonitoringServiceTest {
    private MonitoringHarness harness;

    @Before public void start() throws Exception { harness = new MonitoringHarness(); }

    @After public void stop() { harness.close(); }

    /** M1: arming starts the loops; a heartbeat reporting protection reaches Valve. */
    @Test public void armSendsHeartbeat() throws Exception {
        harness.arm();
        ValveStandIn.waitFor(() -> heartbeat() != null && heartbeat().optJSONObject("health").optBoolean("protection_requested"));
        assertTrue(harness.store.load().armed());
    }

    private JSONObject heartbeat() {
        for (JSONObject event : harness.server.events()) if ("heartbeat".equals(event.optString("event_type"))) return event;
        return null;
    }
}
