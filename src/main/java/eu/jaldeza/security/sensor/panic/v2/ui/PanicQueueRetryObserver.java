/*
 * Runs a retry Runnable when the network comes back or BLE reconnects, but only between start and
 * stop. One network listener and one BLE listener are created per observer, and those same
 * instances are both registered and unregistered. Network callbacks update an online flag, and BLE
 * reconnects retry every time. Flags are read and written under the object's monitor, while retry
 * runs outside it.
 */
package eu.jaldeza.security.sensor.panic.v2.ui;

/**
 * Triggers an immediate panic queue retry on network and BLE transitions.
 *
 * <p>Start/stop is explicit: callbacks are registered with the event source on start and
 * unregistered on stop, and events arriving while stopped are ignored.</p>
 */
public final class PanicQueueRetryObserver {

    public interface NetworkListener { void onNetworkAvailabilityChanged(boolean available); }
    public interface BleListener { void onBleReconnected(); }

    public interface EventSource {
        void register(NetworkListener network, BleListener ble);

        void unregister(NetworkListener network, BleListener ble);
    }

    private final Runnable retry;
    private final EventSource events;
    /**
     * Holds the owner and forwards events into its private handlers, which check started.
     */
    private final NetworkListener networkListener = new NetworkListenerImpl(this);

    public static final class NetworkListenerImpl implements NetworkListener {

        private final PanicQueueRetryObserver owner;

        public NetworkListenerImpl(PanicQueueRetryObserver owner) {
            this.owner = owner;
        }

        @Override
        public void onNetworkAvailabilityChanged(boolean available) {
            owner.networkChanged(available);
        }
    }
    private final BleListener bleListener = new BleListenerImpl(this);

    public static final class BleListenerImpl implements BleListener {

        private final PanicQueueRetryObserver owner;

        public BleListenerImpl(PanicQueueRetryObserver owner) {
            this.owner = owner;
        }

        @Override
        public void onBleReconnected() {
            owner.bleReconnected();
        }
    }

    private boolean started;
    /**
     * This is false at start, so the first available=true after start counts as an edge and
     * retries.
     */
    private boolean online;

    public PanicQueueRetryObserver(Runnable retry, EventSource events) {
        if (retry == null || events == null)
            throw new IllegalArgumentException("Retry and event source are required");
        this.retry = retry;
        this.events = events;
    }

    public synchronized void start() {
        if (started)
            return;
        started = true;
        events.register(networkListener, bleListener);
    }

    public synchronized void stop() {
        if (!started)
            return;
        started = false;
        // Resetting online means that after a restart, the next available callback triggers a
        // retry again.
        online = false;
        events.unregister(networkListener, bleListener);
    }

    private void networkChanged(boolean available) {
        boolean retryNow;
        synchronized (this) {
            if (!started)
                return;
            // Retry only on an offline-to-online edge; repeated callbacks while already online
            // do not trigger a retry.
            retryNow = available && !online;
            online = available;
        }
        // Runs after the monitor is released, so start, stop and other callbacks are not blocked
        // while a retry runs.
        if (retryNow)
            retry.run();
    }

    private void bleReconnected() {
        synchronized (this) {
            if (!started)
                return;
        }
        retry.run();
    }
}
