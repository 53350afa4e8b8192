package eu.jaldeza.security.sensor.panic.v2.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

/**
 * PanicBleTransport over Android's BLE central API. A link counts as connected once the button's
 * service and both characteristics are discovered; every GATT result is handed to the callback of
 * the operation that asked for it. PanicRelay runs one operation at a time.
 */
public final class AndroidPanicBleTransport implements PanicBleTransport {
    /** Client Characteristic Configuration descriptor; writing it turns notifications on. */
    private static final UUID CLIENT_CONFIG_UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private volatile BluetoothLeScanner scanner;
    private volatile android.bluetooth.le.ScanCallback activeScan;
    private volatile Link link;

    public AndroidPanicBleTransport(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context applicationContext() {
        return context;
    }

    /** Private, and kept out of backups: the queued frames belong to this phone's button. */
    public File panicQueueDirectory() {
        return new File(context.getNoBackupFilesDir(), "panic-queue");
    }

    @Override
    public void scan(UUID service, boolean privacyMode, ScanCallback callback) {
        stopScan();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner le =
            adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (le == null) {
            callback.onFailure(new IllegalStateException("Bluetooth is off or missing"));
            return;
        }
        // The platform's address is reported as it is; with LE privacy it is a random one.
        android.bluetooth.le.ScanCallback found = new android.bluetooth.le.ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                callback.onDeviceFound(result.getDevice().getAddress());
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onFailure(new IllegalStateException("BLE scan failed: " + errorCode));
            }
        };
        // Set before starting, since a result may arrive at once and stop this scan.
        scanner = le;
        activeScan = found;
        try {
            le.startScan(
                Collections.singletonList(
                    new ScanFilter.Builder().setServiceUuid(new ParcelUuid(service)).build()),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                found);
        } catch (SecurityException | IllegalStateException refused) {
            scanner = null;
            activeScan = null;
            callback.onFailure(refused);
        }
    }

    @Override
    public void stopScan() {
        BluetoothLeScanner le = scanner;
        android.bluetooth.le.ScanCallback found = activeScan;
        scanner = null;
        activeScan = null;
        if (le == null || found == null) {
            return;
        }
        try {
            le.stopScan(found);
        } catch (SecurityException | IllegalStateException ignored) {
        }
    }

    @Override
    public void connect(String platformAddress, ConnectionCallback callback) {
        Link next = new Link(callback);
        link = next;
        BluetoothAdapter adapter = adapter();
        BluetoothGatt gatt = null;
        try {
            if (adapter != null) {
                gatt = adapter.getRemoteDevice(platformAddress)
                    .connectGatt(context, false, next, BluetoothDevice.TRANSPORT_LE);
            }
        } catch (SecurityException | IllegalArgumentException refused) {
            gatt = null;
        }
        if (gatt == null) {
            if (link == next) {
                link = null;
            }
            callback.onDisconnected();
            return;
        }
        if (next.gatt == null) {
            next.gatt = gatt;
        }
    }

    /** The link reports onDisconnected once the platform confirms the disconnection. */
    @Override
    public void disconnect() {
        Link current = link;
        if (current != null && current.gatt != null) {
            current.gatt.disconnect();
        }
    }

    @Override
    public void requestMtu(int bytes, MtuCallback callback) {
        Link current = link;
        if (current == null || current.gatt == null) {
            callback.onFailure(new IllegalStateException("BLE link is not connected"));
            return;
        }
        current.mtu = callback;
        if (!current.gatt.requestMtu(bytes)) {
            current.mtu = null;
            callback.onFailure(new IllegalStateException("MTU request was refused"));
        }
    }

    @Override
    public void subscribe(
            UUID characteristic,
            NotificationCallback notificationCallback,
            OperationCallback completionCallback) {
        Link current = link;
        BluetoothGattCharacteristic target = current == null ? null : current.find(characteristic);
        BluetoothGattDescriptor config =
            target == null ? null : target.getDescriptor(CLIENT_CONFIG_UUID);
        if (config == null || !current.gatt.setCharacteristicNotification(target, true)) {
            completionCallback.onFailure(
                new IllegalStateException("Notifications cannot be enabled on " + characteristic));
            return;
        }
        current.notifying = characteristic;
        current.notification = notificationCallback;
        current.operation = completionCallback;
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = current.gatt.writeDescriptor(config, enable) == BluetoothStatusCodes.SUCCESS;
        } else {
            config.setValue(enable);
            started = current.gatt.writeDescriptor(config);
        }
        if (!started) {
            current.operation = null;
            completionCallback.onFailure(new IllegalStateException("Notification setup was refused"));
        }
    }

    @Override
    public void write(
            UUID characteristic,
            byte[] value,
            boolean withResponse,
            OperationCallback callback) {
        Link current = link;
        BluetoothGattCharacteristic target = current == null ? null : current.find(characteristic);
        if (target == null) {
            callback.onFailure(new IllegalStateException("BLE link is not connected"));
            return;
        }
        int writeType = withResponse
            ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        current.operation = callback;
        boolean started;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            started = current.gatt.writeCharacteristic(target, value, writeType)
                == BluetoothStatusCodes.SUCCESS;
        } else {
            target.setWriteType(writeType);
            target.setValue(value);
            started = current.gatt.writeCharacteristic(target);
        }
        if (!started) {
            current.operation = null;
            callback.onFailure(new IllegalStateException("GATT write was refused"));
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /** One GATT connection; results of an older connection never reach the current callbacks. */
    private final class Link extends BluetoothGattCallback {
        private final ConnectionCallback connection;
        private volatile BluetoothGatt gatt;
        private volatile BluetoothGattService service;
        private volatile MtuCallback mtu;
        private volatile OperationCallback operation;
        private volatile UUID notifying;
        private volatile NotificationCallback notification;

        Link(ConnectionCallback connection) {
            this.connection = connection;
        }

        BluetoothGattCharacteristic find(UUID characteristic) {
            BluetoothGattService found = service;
            return found == null ? null : found.getCharacteristic(characteristic);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            gatt = changed;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!changed.discoverServices()) {
                    changed.disconnect();
                }
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
            changed.close();
            service = null;
            if (link == this) {
                link = null;
                connection.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discovered, int status) {
            BluetoothGattService found = status == BluetoothGatt.GATT_SUCCESS
                ? discovered.getService(SERVICE_UUID) : null;
            // The button must expose the service with both characteristics.
            if (found == null || found.getCharacteristic(EVENT_NOTIFY_UUID) == null
                    || found.getCharacteristic(ACK_WRITE_UUID) == null) {
                discovered.disconnect();
                return;
            }
            service = found;
            if (link == this) {
                connection.onConnected();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt changed, int bytes, int status) {
            MtuCallback callback = mtu;
            mtu = null;
            if (callback == null || link != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onMtuChanged(bytes);
            } else {
                callback.onFailure(new IllegalStateException("MTU exchange failed: " + status));
            }
        }

        @Override
        public void onDescriptorWrite(
                BluetoothGatt written, BluetoothGattDescriptor descriptor, int status) {
            finish(status, "Notification setup failed: ");
        }

        @Override
        public void onCharacteristicWrite(
                BluetoothGatt written, BluetoothGattCharacteristic characteristic, int status) {
            finish(status, "GATT write failed: ");
        }

        private void finish(int status, String failure) {
            OperationCallback callback = operation;
            operation = null;
            if (callback == null || link != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                callback.onSuccess();
            } else {
                callback.onFailure(new IllegalStateException(failure + status));
            }
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt changed, BluetoothGattCharacteristic characteristic, byte[] value) {
            NotificationCallback callback = notification;
            if (callback != null && link == this && characteristic.getUuid().equals(notifying)) {
                callback.onNotification(value);
            }
        }

        /** Before Android 13 the value arrives in the characteristic instead. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(
                BluetoothGatt changed, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(changed, characteristic, characteristic.getValue());
        }
    }
}
