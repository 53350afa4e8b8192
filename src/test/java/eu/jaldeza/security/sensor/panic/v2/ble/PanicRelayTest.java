package eu.jaldeza.security.sensor.panic.v2.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import eu.jaldeza.security.sensor.panic.v2.AckCodec;
import eu.jaldeza.security.sensor.panic.v2.FrameCodec;
import eu.jaldeza.security.sensor.panic.v2.PanicAck;
import eu.jaldeza.security.sensor.panic.v2.PanicFrame;
import eu.jaldeza.security.stubs.PanicButtonStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanicRelayTest {
    private static final long BUTTON_ID = 7001;
    private static final byte[] KEY = new byte[32];

    static {
        Arrays.fill(KEY, (byte) 5);
    }

    /** P1: frame to uplink, signed ACK back to the button; a frame queued offline survives a restart. */
    @Test
    public void relaysButtonFramesAndSendsQueuedFrameWhenNetworkReturns() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        PanicButtonStandIn button = new PanicButtonStandIn(app, "C4:7A:10:00:00:01", KEY, BUTTON_ID);
        List<Long> uploaded = new ArrayList<>();
        boolean[] online = {true};
        PanicUplink uplink = (frame, callback) -> {
            if (!online[0]) {
                callback.onFailure(new IOException("offline"));
                return;
            }
            PanicFrame event = FrameCodec.decode(frame, KEY);
            uploaded.add(event.sequence());
            callback.onAccepted(AckCodec.encode(new PanicAck(event.deviceId(), event.sequence()), KEY));
        };

        PanicRelay relay = new PanicRelay(new AndroidPanicBleTransport(app), uplink, KEY, BUTTON_ID);
        relay.start();
        shadowOf(Looper.getMainLooper()).idle();
        button.press(1);
        assertEquals(List.of(1L), uploaded);
        assertTrue(button.acknowledged(1));

        online[0] = false;
        network(false);
        button.press(2);
        relay.stop();

        PanicRelay restarted = new PanicRelay(new AndroidPanicBleTransport(app), uplink, KEY, BUTTON_ID);
        restarted.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, restarted.pendingCount());
        assertEquals(List.of(1L), uploaded);

        online[0] = true;
        network(true);
        assertEquals(List.of(1L, 2L), uploaded);
        assertTrue(button.acknowledged(2));
        assertEquals(0, restarted.pendingCount());
    }

    /** P1: a relay started while Bluetooth is off finds the button once Bluetooth comes on. */
    @Test
    public void failedScanIsTriedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PanicButtonStandIn button = new PanicButtonStandIn(app, "C4:7A:10:00:00:02", KEY, BUTTON_ID);
        List<Long> uploaded = new ArrayList<>();
        PanicRelay relay = new PanicRelay(new AndroidPanicBleTransport(app), (frame, callback) -> {
            PanicFrame event = FrameCodec.decode(frame, KEY);
            uploaded.add(event.sequence());
            callback.onAccepted(AckCodec.encode(new PanicAck(event.deviceId(), event.sequence()), KEY));
        }, KEY, BUTTON_ID);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        relay.start();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        button.press(1);
        assertEquals(List.of(1L), uploaded);
        assertTrue(button.acknowledged(1));
    }

    private static void network(boolean available) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (available) callback.onAvailable(ShadowNetwork.newInstance(100));
            else callback.onLost(ShadowNetwork.newInstance(100));
        }
    }
}
