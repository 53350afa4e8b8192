package eu.jaldeza.security.sensor;

import android.content.Context;

import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.stubs.AndroidKeyStoreStandIn;
import eu.jaldeza.security.stubs.ValveStandIn;

/** Test state behind the licence: the test writes licence + pairing itself (no key is made or checked). */
public final class StandInPairing {
    public static final String LICENCE_KEY = "ANDUR-TEST-STORED-STATE";

    private StandInPairing() {}

    /** Stores a licence and a pairing the stand-in issued; returns the store. */
    public static SensorConfigStore licensedAndPaired(Context context, ValveStandIn server) {
        AndroidKeyStoreStandIn.install();
        SensorConfigStore store = new SensorConfigStore(context);
        store.saveLicense(LICENCE_KEY, "licence-stored-by-test");
        ValveStandIn.Pairing p = server.registerSensor();
        store.savePairing(p.propertyId(), p.propertyName(), p.sensorId(), p.sensorName(), p.deviceJwt());
        return store;
    }
}
