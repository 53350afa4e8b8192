package eu.jaldeza.security.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValveLiveSessionTest {
    /** M6: once a session has ended (here on WebRTC's missing native library), the owner's controls do nothing. */
    @Test public void controlsAfterTheSessionEndedAreIgnored() throws Exception {
        List<String> ended = new ArrayList<>();
        ValveLiveSession session = new ValveLiveSession(RuntimeEnvironment.getApplication(), "https://backend.example",
                "a.b.c", "live-1", ValveLiveSession.Role.OWNER, null, null, new ValveLiveSession.Listener() {
                    @Override public void onState(String message) {}
                    @Override public void onConnected() {}
                    @Override public void onEnded(String reason) { ended.add(reason); }
                });
        session.start();
        for (long end = System.currentTimeMillis() + 10_000; ended.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ended.toString(), ended.get(0).contains("jingle_peerconnection_so"));
        session.setMicrophoneEnabled(false);
        session.requestCameraChannels();
        session.selectCameraChannel("back");
    }
}
