/*
 * Declares the callback-driven operations a BLE central needs to find a peripheral advertising
 * SERVICE_UUID, connect, raise the MTU, subscribe to event notifications and write
 * acknowledgments. Each operation reports its outcome asynchronously through one of the nested
 * callback interfaces rather than by a return value.
 */
package eu.jaldeza.security.sensor.panic.v2.ble;

import java.util.UUID;

/** Small BLE-central transport. */
public interface PanicBleTransport {
    UUID SERVICE_UUID = UUID.fromString("8a7e0001-5f20-4e9a-9d9c-56414c564531");
    UUID EVENT_NOTIFY_UUID = UUID.fromString("8a7e0002-5f20-4e9a-9d9c-56414c564531");
    UUID ACK_WRITE_UUID = UUID.fromString("8a7e0003-5f20-4e9a-9d9c-56414c564531");

    void scan(UUID service, boolean privacyMode, ScanCallback callback);
    void stopScan();
    void connect(String platformAddress, ConnectionCallback callback);
    void disconnect();
    void requestMtu(int bytes, MtuCallback callback);
    /**
     * completionCallback reports whether the subscription itself succeeded, and
     * notificationCallback then receives each value pushed on the characteristic.
     */
    void subscribe(
        UUID characteristic,
        NotificationCallback notificationCallback,
        OperationCallback completionCallback);
    void write(
        UUID characteristic,
        byte[] value,
        boolean withResponse,
        OperationCallback callback);

    interface ScanCallback {
        void onDeviceFound(String address);
        void onFailure(Throwable failure);
    }
    interface ConnectionCallback {
        void onConnected();
        void onDisconnected();
    }
    interface MtuCallback {
        void onMtuChanged(int bytes);
        void onFailure(Throwable failure);
    }
    interface NotificationCallback {
        void onNotification(byte[] value);
    }
    interface OperationCallback {
        void onSuccess();
        void onFailure(Throwable failure);
    }
}
