package eu.jaldeza.security.sensor.panic.v2.ble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import eu.jaldeza.security.sensor.panic.v2.ui.PanicQueueRetryObserver;

/**
 * Retry events for the panic queue: the default network coming and going, from ConnectivityManager,
 * and each BLE reconnect, which PanicRelay reports through onBleReconnected.
 */
public final class AndroidPanicQueueRetryEvents implements PanicQueueRetryObserver.EventSource {
    private final ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile PanicQueueRetryObserver.BleListener bleListener;

    public AndroidPanicQueueRetryEvents(Context context) {
        connectivity = context.getSystemService(ConnectivityManager.class);
    }

    @Override
    public synchronized void register(
            PanicQueueRetryObserver.NetworkListener network, PanicQueueRetryObserver.BleListener ble) {
        bleListener = ble;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
                network.onNetworkAvailabilityChanged(true);
            }

            @Override
            public void onLost(Network lost) {
                network.onNetworkAvailabilityChanged(false);
            }
        };
        connectivity.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public synchronized void unregister(
            PanicQueueRetryObserver.NetworkListener network, PanicQueueRetryObserver.BleListener ble) {
        bleListener = null;
        if (networkCallback != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    public void onBleReconnected() {
        PanicQueueRetryObserver.BleListener listener = bleListener;
        if (listener != null) {
            listener.onBleReconnected();
        }
    }
}
