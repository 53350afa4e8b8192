package eu.jaldeza.security.sensor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioClassificationClientTest {
    private ValveStandIn server;
    private AudioClassificationClient client;

    @Before public void start() throws Exception {
        server = ValveStandIn.start();
        StandInPairing.licensedAndPaired(RuntimeEnvironment.getApplication(), server);
        client = new AudioClassificationClient(RuntimeEnvironment.getApplication());
    }

    @After public void stop() { server.stop(); }

    /** M2 refine: Valve labels a siren-like tone; an unconfirmed sound and a clip under 1 s keep the local decision. */
    @Test public void refinesOnlyWhatValvePublishes() throws Exception {
        short[] tone = new short[32_000];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (12_000 * Math.sin(2 * Math.PI * 1_000 * i / 16_000.0));
        AudioClassificationClient.Result siren = client.classify(tone, 16_000, null);
        assertEquals("alarm_siren", siren.label());
        assertEquals("valve-stand-in", siren.source());
        assertEquals(false, server.classifications().get(0).getBoolean("retain_audio"));

        short[] noise = new short[16_000];
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) noise[i] = (short) (random.nextGaussian() * 3_000);
        assertNull(client.classify(noise, 16_000, null));
        assertNull(client.classify(new short[15_999], 16_000, null));
        assertEquals(2, server.classifications().size());
    }
}
