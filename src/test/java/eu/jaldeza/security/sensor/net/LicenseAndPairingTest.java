package eu.jaldeza.security.sensor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.stubs.AndroidKeyStoreStandIn;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndPairingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ValveStandIn server;

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        server = ValveStandIn.start();
    }

    @After public void stop() { server.stop(); }

    /** U1: the licence server refuses and its message comes back; a malformed key never leaves the phone. U11: a refused unregister keeps the phone activated. */
    @Test public void licenceServerRefuses() throws Exception {
        LicenseClient client = new LicenseClient(context);
        assertEquals("false The licence server did not accept this activation key", result(done -> client.activate(" andur-abcd-efgh-ijkl-mnop ", done::complete)));
        assertEquals("false Enter a valid Andur activation key", result(done -> client.activate("ANDUR-123", done::complete)));
        SensorConfigStore store = new SensorConfigStore(context);
        assertFalse(store.load().isLicensed());

        StandInPairing.licensedAndPaired(context, server);
        assertEquals("false The licence server did not accept this activation key", result(done -> client.unregister(done::complete)));
        assertTrue(store.load().isPaired());
    }

    /** U2: a valve-pair link is claimed behind the stored licence; a short code is refused locally. */
    @Test public void pairingStoresTheIssuedIdentity() throws Exception {
        SensorConfigStore store = new SensorConfigStore(context);
        store.saveLicense(StandInPairing.LICENCE_KEY, "licence-stored-by-test");
        PairingClient client = new PairingClient(context);
        assertEquals("false Pairing code is incomplete", result(done -> client.claim("VALVE-PAIR-123", done::complete)));
        assertTrue(server.claims().isEmpty());

        assertEquals("true Sensor paired", result(done -> client.claim("valve-pair://claim?token=" + server.pairingCode(), done::complete)));
        SensorConfig config = store.load();
        assertTrue(config.isPaired());
        assertEquals("property-1", config.propertyId());
        assertEquals(StandInPairing.LICENCE_KEY, server.claims().get(0).getString("activation_key"));
        assertEquals(store.deviceUid(), server.claims().get(0).getString("sensor_uid"));
        assertTrue(config.sensorId().startsWith("sensor-"));
    }

    interface Done { void complete(boolean ok, String message); }
    interface Call { void run(Done done) throws Exception; }

    static String result(Call call) throws Exception {
        CompletableFuture<String> outcome = new CompletableFuture<>();
        call.run((ok, message) -> outcome.complete(ok + " " + message));
        return outcome.get(20, TimeUnit.SECONDS);
    }
}
