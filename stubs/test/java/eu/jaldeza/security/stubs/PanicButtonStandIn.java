/* Stand-in for the BLE panic button, a GATT peripheral that cannot be had here. Through Robolectric's
 * Bluetooth shadows it advertises the panic service to the phone's LE scanner, takes the phone's GATT
 * connections (service, event-notify characteristic with its config descriptor, ACK-write characteristic),
 * notifies a frame signed with FrameCodec when pressed, once the phone has turned notifications on, and checks
 * the ACK the phone writes back with AckCodec; both under the key and device id the test gives. */
package eu.jaldeza.security.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import eu.jaldeza.security.sensor.panic.v2.AckCodec;
import eu.jaldeza.security.sensor.panic.v2.FrameCodec;
import eu.jaldeza.security.sensor.panic.v2.PanicFrame;
import eu.jaldeza.security.sensor.panic.v2.ble.PanicBleTransport;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public final class PanicButtonStandIn {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final byte[] key;
    private final long deviceId;
    private final BluetoothGattService service = new BluetoothGattService(
            PanicBleTransport.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic events = new BluetoothGattCharacteristic(
            PanicBleTransport.EVENT_NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ);
    private final BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
    private final BluetoothGattCharacteristic acks = new BluetoothGattCharacteristic(
            PanicBleTransport.ACK_WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt central;

    /** Starts advertising the panic service from address. */
    public PanicButtonStandIn(Context context, String address, byte[] key, long deviceId) {
        this.address = address;
        this.key = key.clone();
        this.deviceId = deviceId;
        events.addDescriptor(config);
        service.addCharacteristic(events);
        service.addCharacteristic(acks);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50, 0L));
    }

    /** Notifies one signed event frame with this sequence to the connected phone and returns it. */
    public byte[] press(long sequence) {
        if (central == null || !shadowOf(central).isConnected()
                || !Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            throw new IllegalStateException("No phone has turned on notifications");
        }
        byte[] frame = FrameCodec.encode(
                new PanicFrame(deviceId, 1, sequence, 80, System.currentTimeMillis() / 1000, 1), key);
        shadowOf(central).getGattCallback().onCharacteristicChanged(central, events, frame);
        return frame;
    }

    /** True when the last ACK written to the button is its signed ACK for this sequence. */
    public boolean acknowledged(long sequence) {
        try {
            AckCodec.decode(acks.getValue(), key, deviceId, sequence);
            return true;
        } catch (IllegalArgumentException rejected) {
            return false;
        }
    }

    private void accept(BluetoothGatt gatt) {
        central = gatt;
        // Notifications start off on every new link.
        config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(events);
        // The link comes up a moment later, as the radio reports it.
        new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(address));
    }

    /** Flags (LE general discoverable) and the complete list of 128-bit service UUIDs. */
    private static byte[] advertisement() {
        UUID uuid = PanicBleTransport.SERVICE_UUID;
        return ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {2, 0x01, 0x06, 17, 0x07})
                .putLong(uuid.getLeastSignificantBits())
                .putLong(uuid.getMostSignificantBits())
                .array();
    }
}
