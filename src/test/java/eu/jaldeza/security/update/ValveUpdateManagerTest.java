package eu.jaldeza.security.update;

import static org.junit.Assert.assertEquals;

import eu.jaldeza.security.stubs.ValveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ValveUpdateManagerTest {
    private ValveStandIn server;

    @Before public void start() throws Exception { server = ValveStandIn.start(); }

    @After public void stop() { server.stop(); }

    /** U11 update: a release not signed with the maker's key is refused before anything is downloaded. */
    @Test public void releaseNotSignedByTheMakerIsRefused() throws Exception {
        server.publishRelease("andur", 1_000_000, "99.0.0", "not an apk".getBytes());
        List<String> stages = new CopyOnWriteArrayList<>();
        new ValveUpdateManager(RuntimeEnvironment.getApplication(), "andur", "Andur")
                .checkAndInstall((stage, message, terminal) -> stages.add(stage + ": " + message));
        ValveStandIn.waitFor(() -> stages.size() == 2);
        assertEquals(List.of("CHECKING: Checking for Andur updates…", "ERROR: Update failed: release signature is invalid"), stages);
    }
}
