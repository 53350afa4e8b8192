/*
 * Drives one sensor's panic relay over BLE and hands received frames to a PanicDurableQueue.
 * Starting the relay begins a scan, the first address found is connected, the MTU is raised, and
 * event notifications are subscribed. The queue sends acknowledgments back through writeAck, which
 * writes only while a subscription is live. The running, scanning and subscribed flags are shared
 * by every callback and guarded by the relay's monitor. A lost link leads back to scanning, and a
 * failed scan is retried after a delay on the main looper.
 */
package eu.jaldeza.security.sensor.panic.v2.ble;

import android.os.Handler;
import android.os.Looper;

import eu.jaldeza.security.sensor.panic.v2.queue.FilePanicQueueStore;
import eu.jaldeza.security.sensor.panic.v2.queue.PanicDurableQueue;
import eu.jaldeza.security.sensor.panic.v2.ui.PanicQueueRetryObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Sensor-side orchestration for the durable panic BLE relay.  The physical GATT implementation
 * supplies the transport contract; this class owns the scan/connect/subscribe state machine.
 */
public final class PanicRelay {
    private static final int DEFAULT_QUEUE_CAPACITY = 128;
    private static final int DEFAULT_UPLOAD_ATTEMPTS = 5;
    private static final int MINIMUM_MTU = 39;
    private static final int REQUESTED_MTU = 64;
    /** A scan that fails, for example while Bluetooth is off, is tried again after this delay. */
    private static final long RESCAN_DELAY_MS = 5_000;

    /**
     * Unpersisted store used when the transport is not the Android one, so queued rows last only
     * as long as the process. Rows are identified by their whole frame bytes and kept in insertion
     * order.
     */
    private static final class MemoryStore implements PanicDurableQueue.DurableStore {
        private final List<PanicDurableQueue.Entry> rows = new ArrayList<>();

        @Override
        public synchronized List<PanicDurableQueue.Entry> loadInSequenceOrder() {
            List<PanicDurableQueue.Entry> copy = new ArrayList<>(rows);
            // Sorting a copy leaves rows untouched, and List.sort is stable, so frames with equal
            // sequence numbers keep insertion order. Every stored frame needs at least ten bytes
            // for sequenceOf.
            copy.sort(Comparator.comparingLong(entry -> sequenceOf(entry.frame())));
            return copy;
        }

        /**
         * Returns false without adding when a byte-identical frame is already queued. New rows
         * start PENDING with zero attempts and no ACK.
         */
        @Override
        public synchronized boolean insertIfAbsent(byte[] frame) {
            for (PanicDurableQueue.Entry entry : rows) {
                if (same(entry.frame(), frame)) {
                    return false;
                }
            }
            rows.add(
                new PanicDurableQueue.Entry(frame, PanicDurableQueue.State.PENDING, 0, null));
            return true;
        }

        /**
         * Swaps in the row whose frame matches byte for byte, taking state, attempts and ACK from
         * replacement. An unknown frame throws IllegalStateException.
         */
        @Override
        public synchronized void replace(PanicDurableQueue.Entry replacement) {
            for (int index = 0; index < rows.size(); index++) {
                if (same(rows.get(index).frame(), replacement.frame())) {
                    rows.set(index, replacement);
                    return;
                }
            }
            throw new IllegalStateException("Panic queue row is missing");
        }

        /**
         * Reads bytes 6 to 9 as an unsigned big-endian sequence number; for example 00 00 01 2C
         * gives 300.
         */
        private static long sequenceOf(byte[] frame) {
            return ((long) (frame[6] & 0xFF) << 24)
                | ((long) (frame[7] & 0xFF) << 16)
                | ((long) (frame[8] & 0xFF) << 8)
                | (frame[9] & 0xFF);
        }

        private static boolean same(byte[] left, byte[] right) {
            if (left.length != right.length) {
                return false;
            }
            for (int index = 0; index < left.length; index++) {
                if (left[index] != right[index]) {
                    return false;
                }
            }
            return true;
        }
    }

    private final PanicBleTransport transport;
    private final PanicDurableQueue queue;
    private final AndroidPanicQueueRetryEvents retryEvents;
    private final PanicQueueRetryObserver retryObserver;
    /**
     * Posts delayed rescans on the main thread, and stop clears every pending post so no scan
     * restarts after stopping.
     */
    private final Handler rescans = new Handler(Looper.getMainLooper());
    /**
     * running spans start to stop, and scanning is true from a scan request until a device is
     * picked or the scan fails. subscribed is true only after a successful notification
     * subscription on the current link.
     */
    private boolean running;
    private boolean scanning;
    private boolean subscribed;

    /**
     * Uses the file-backed store in the Android transport's queue directory when the transport is
     * an AndroidPanicBleTransport, and an in-memory store otherwise.
     */
    public PanicRelay(
            PanicBleTransport transport, PanicUplink uplink, byte[] deviceKey, long signerId) {
        this(
            transport,
            uplink,
            storeFor(transport),
            deviceKey,
            signerId,
            DEFAULT_QUEUE_CAPACITY,
            DEFAULT_UPLOAD_ATTEMPTS);
    }

    public PanicRelay(
            PanicBleTransport transport,
            PanicUplink uplink,
            File privateQueueDirectory,
            byte[] deviceKey,
            long signerId) {
        this(
            transport,
            uplink,
            new FilePanicQueueStore(privateQueueDirectory),
            deviceKey,
            signerId,
            DEFAULT_QUEUE_CAPACITY,
            DEFAULT_UPLOAD_ATTEMPTS);
    }

    public PanicRelay(
            PanicBleTransport transport,
            PanicUplink uplink,
            PanicDurableQueue.DurableStore store,
            byte[] deviceKey,
            long signerId,
            int capacity,
            int maxUploadAttempts) {
        if (transport == null) {
            throw new IllegalArgumentException("BLE transport is required");
        }
        this.transport = transport;
        // The queue calls back into writeAck to send each acknowledgment to the peripheral.
        queue = new PanicDurableQueue(store, uplink, this::writeAck, deviceKey, signerId,
            capacity, maxUploadAttempts);
        // Only the Android transport gets a retry observer, which reruns queue.retryPending on
        // retry events. Other transports retry directly after each successful subscription.
        if (transport instanceof AndroidPanicBleTransport) {
            retryEvents = new AndroidPanicQueueRetryEvents(
                ((AndroidPanicBleTransport) transport).applicationContext());
            retryObserver =
                new PanicQueueRetryObserver(queue::retryPending, retryEvents);
        } else {
            retryEvents = null;
            retryObserver = null;
        }
    }

    /** Starts the BLE central scan/connect loop. */
    public synchronized void start() {
        // Repeated calls while running do nothing, and the retry observer is started before the
        // first scan.
        if (running) {
            return;
        }
        running = true;
        if (retryObserver != null) {
            retryObserver.start();
        }
        scan();
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Flags are cleared before the transport stops and disconnects, so any later callback sees
        // running false and neither connects, subscribes nor rescans.
        running = false;
        rescans.removeCallbacksAndMessages(null);
        scanning = false;
        subscribed = false;
        if (retryObserver != null) {
            retryObserver.stop();
        }
        transport.stopScan();
        transport.disconnect();
    }

    public List<PanicDurableQueue.Entry> queueSnapshot() {
        return queue.snapshot();
    }

    public int pendingCount() {
        return queue.pendingCount();
    }

    public int exhaustedCount() {
        return queue.exhaustedCount();
    }

    public boolean isQueueFull() {
        return queue.isFull();
    }

    public void retryPending() {
        queue.retryPending();
    }

    private static PanicDurableQueue.DurableStore storeFor(
            PanicBleTransport transport) {
        if (transport instanceof AndroidPanicBleTransport) {
            return new FilePanicQueueStore(
                ((AndroidPanicBleTransport) transport).panicQueueDirectory());
        }
        return new MemoryStore();
    }

    private final PanicBleTransport.ConnectionCallback connectionCallback =
        new PanicBleTransport.ConnectionCallback() {
            @Override
            public void onConnected() {
                synchronized (PanicRelay.this) {
                    // A connection that completes after stop is dropped at once.
                    if (!running) {
                        transport.disconnect();
                        return;
                    }
                    transport.requestMtu(REQUESTED_MTU, mtuCallback);
                }
            }

            @Override
            public void onDisconnected() {
                synchronized (PanicRelay.this) {
                    // The ACK channel closes with the link, so writeAck fails until a new
                    // subscription succeeds.
                    subscribed = false;
                    if (running) {
                        scan();
                    }
                }
            }
        };

    private final PanicBleTransport.MtuCallback mtuCallback =
        new PanicBleTransport.MtuCallback() {
            @Override
            public void onMtuChanged(int bytes) {
                synchronized (PanicRelay.this) {
                    if (!running) {
                        return;
                    }
                    // An MTU below MINIMUM_MTU drops the link instead of subscribing; for example,
                    // 23 is rejected while 64 goes on to subscribe.
                    if (bytes < MINIMUM_MTU) {
                        transport.disconnect();
                        return;
                    }
                    transport.subscribe(
                        PanicBleTransport.EVENT_NOTIFY_UUID,
                        value -> {
                            synchronized (PanicRelay.this) {
                                // Notifications arriving before the subscription succeeds, after
                                // stop, or with no value are dropped.
                                if (!running || !subscribed || value == null) {
                                    return;
                                }
                            }
                            // Runs after the monitor is released, so queue storage and uplink work
                            // do not hold up other relay callbacks. The clone gives the queue its
                            // own copy of the bytes.
                            queue.receive(value.clone());
                        },
                        subscribeCallback);
                }
            }

            @Override
            public void onFailure(Throwable failure) {
                synchronized (PanicRelay.this) {
                    if (running) {
                        transport.disconnect();
                    }
                }
            }
        };

    private final PanicBleTransport.OperationCallback subscribeCallback =
        new PanicBleTransport.OperationCallback() {
            @Override
            public void onSuccess() {
                synchronized (PanicRelay.this) {
                    if (!running) {
                        return;
                    }
                    // Setting subscribed opens writeAck. Queued rows are then retried outside the
                    // monitor, through the retry events when present or directly on the queue.
                    subscribed = true;
                }
                if (retryEvents != null) {
                    retryEvents.onBleReconnected();
                } else {
                    queue.retryPending();
                }
            }

            @Override
            public void onFailure(Throwable failure) {
                synchronized (PanicRelay.this) {
                    subscribed = false;
                    if (running) {
                        transport.disconnect();
                    }
                }
            }
        };

    /**
     * Starts at most one scan at a time, and a call while stopped or already scanning does
     * nothing. The true argument asks the transport for privacy mode.
     */
    private synchronized void scan() {
        if (!running || scanning) {
            return;
        }
        scanning = true;
        subscribed = false;
        transport.scan(
            PanicBleTransport.SERVICE_UUID,
            true,
            new PanicBleTransport.ScanCallback() {
                @Override
                public void onDeviceFound(String address) {
                    synchronized (PanicRelay.this) {
                        // Only the first non-empty address during an active scan is used. Clearing
                        // scanning before stopScan makes any later result from the same scan
                        // return here.
                        if (!running || !scanning || address == null || address.isEmpty()) {
                            return;
                        }
                        scanning = false;
                        transport.stopScan();
                        transport.connect(address, connectionCallback);
                    }
                }

                @Override
                public void onFailure(Throwable failure) {
                    synchronized (PanicRelay.this) {
                        // Clearing the flag lets the rescan posted below start a new scan.
                        scanning = false;
                        // The posted scan checks running again, and stop removes it if it has not
                        // fired yet.
                        if (running) rescans.postDelayed(PanicRelay.this::scan, RESCAN_DELAY_MS);
                    }
                }
            });
    }

    /**
     * Fails the completion at once when no subscribed link exists. Otherwise it clones the ACK, so
     * retries send the bytes as they were when called.
     */
    private void writeAck(byte[] acknowledgment, PanicDurableQueue.Completion completion) {
        synchronized (this) {
            if (!running || !subscribed) {
                completion.onFailure(new IllegalStateException("BLE ACK channel is not connected"));
                return;
            }
        }
        writeAckAttempt(acknowledgment.clone(), completion, 1);
    }

    private void writeAckAttempt(
            byte[] acknowledgment, PanicDurableQueue.Completion completion, int attempt) {
        synchronized (this) {
            // Checked again on every attempt, so a retry after the link drops fails without
            // writing.
            if (!running || !subscribed) {
                completion.onFailure(new IllegalStateException("BLE ACK channel is not connected"));
                return;
            }
            transport.write(
                PanicBleTransport.ACK_WRITE_UUID,
                acknowledgment,
                true,
                new PanicBleTransport.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        completion.onSuccess();
                    }

                    @Override
                    public void onFailure(Throwable failure) {
                        // MAX_ACK_WRITE_ATTEMPTS counts the first write, so with 2 a first failure
                        // causes one more write and a second failure goes to the completion.
                        if (attempt < MAX_ACK_WRITE_ATTEMPTS) {
                            writeAckAttempt(acknowledgment, completion, attempt + 1);
                        } else {
                            completion.onFailure(failure);
                        }
                    }
                });
        }
    }

    private static final int MAX_ACK_WRITE_ATTEMPTS = 2;
}
