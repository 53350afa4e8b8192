package eu.jaldeza.security.update;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.stubs.AndroidKeyStoreStandIn;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ValveCrashReporterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ValveStandIn server;

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = ValveStandIn.start();
    }

    @After public void stop() { server.stop(); }

    /** U12: a report is kept while there is no JWT and reaches Valve once pairing stores one, then leaves the phone. */
    @Test public void storedReportIsSentOncePaired() throws Exception {
        File pending = new File(context.getFilesDir(), "pending-crash-reports");
        ValveCrashReporter.report(new IllegalStateException("camera lost, mail owner@example.com"));
        ValveStandIn.waitFor(() -> pending.list() != null && pending.list().length == 1);
        Thread.sleep(200);
        assertEquals("no JWT yet: nothing is sent", 0, server.crashReports().size());

        String sensorId = StandInPairing.licensedAndPaired(context, server).load().sensorId();
        ValveStandIn.waitFor(() -> server.crashReports().size() == 1);
        JSONObject report = server.crashReports().get(0);
        assertEquals(IllegalStateException.class.getName(), report.getString("exception_class"));
        assertEquals("camera lost, mail [email removed]", report.getString("message"));
        assertEquals("eu.jaldeza.security.sensor", report.getString("app_id"));
        ValveStandIn.waitFor(() -> pending.list().length == 0);
        assertEquals(sensorId, report.getString("node_id"));
    }
}
