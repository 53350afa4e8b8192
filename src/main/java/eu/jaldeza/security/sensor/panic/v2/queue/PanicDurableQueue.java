/*
 * Accepts authenticated panic frames for one device, persists them through a DurableStore, and
 * moves each row from PENDING through ACK_PENDING to DELIVERED, or to EXHAUSTED. receive verifies
 * and admits a frame, then pump takes the lowest-sequence row that is not DELIVERED and either
 * forwards it over the uplink or writes its saved, verified ACK to the AckSink. At most one upload
 * or ACK write runs at a time. The in-flight flags and the frame each one belongs to let callbacks
 * for an operation that is no longer current be ignored. Every state change happens under the
 * queue's monitor, including inside asynchronous callbacks, and rows are reread from the store on
 * each step instead of being cached.
 */
package eu.jaldeza.security.sensor.panic.v2.queue;

import eu.jaldeza.security.sensor.panic.v2.AckCodec;
import eu.jaldeza.security.sensor.panic.v2.FrameCodec;
import eu.jaldeza.security.sensor.panic.v2.PanicFrame;
import eu.jaldeza.security.sensor.panic.v2.ble.PanicUplink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PanicDurableQueue {

    /**
     * Outcome of receive: only ENQUEUED means a new row was stored, while DUPLICATE means a row
     * with the same sequence and identity prefix already existed and the queue was nudged.
     */
    public enum Admission {
        ENQUEUED,
        DUPLICATE,
        CONFLICT,
        FULL,
        INVALID,
        STORAGE_ERROR
    }

    /**
     * PENDING rows are uploaded, ACK_PENDING rows hold a verified ACK waiting to be written,
     * DELIVERED rows are finished and may be pruned, and EXHAUSTED rows are never forwarded again.
     */
    public enum State {
        PENDING,
        ACK_PENDING,
        DELIVERED,
        EXHAUSTED
    }

    public record Entry(byte[] frame, State state, int attempts, byte[] signedAck) {

        /**
         * Both arrays are cloned on the way in and out, so no caller can alter a stored entry; a
         * signed ACK exists exactly when the state is ACK_PENDING.
         */
        public Entry {
            if (frame == null || state == null || attempts < 0) {
                throw new IllegalArgumentException("Frame, state and nonnegative attempts are required");
            }
            frame = frame.clone();
            signedAck = signedAck == null ? null : signedAck.clone();
            if (state == State.ACK_PENDING && signedAck == null) {
                throw new IllegalArgumentException("ACK_PENDING requires a saved signed ACK");
            }
            if (state != State.ACK_PENDING && signedAck != null) {
                throw new IllegalArgumentException("Only ACK_PENDING may retain an ACK");
            }
        }

        @Override
        public byte[] frame() {
            return frame.clone();
        }

        @Override
        public byte[] signedAck() {
            return signedAck == null ? null : signedAck.clone();
        }
    }

    public interface DurableStore {
        /**
         * Rows must come back in ascending sequence order, because validateLoadedRows rejects any
         * other order and pump treats the first undelivered row as next.
         */
        List<Entry> loadInSequenceOrder();

        boolean insertIfAbsent(byte[] frame);

        void replace(Entry entry);

        /**
         * The default does nothing, so with such a store DELIVERED rows keep counting against
         * capacity in receive.
         */
        default void pruneDelivered() {}
    }

    public interface Completion {
        void onSuccess();
        void onFailure(Throwable error);
    }

    public interface AckSink {
        void write(byte[] signedAck, Completion completion);
    }

    private final DurableStore store;
    private final PanicUplink uplink;
    private final AckSink ackSink;
    private final byte[] deviceKey;
    private final long expectedDeviceId;
    private final int capacity;
    private final int maxUploadAttempts;
    /**
     * While either flag is set, pump starts nothing, which keeps the queue to one operation at a
     * time.
     */
    private boolean uploadInFlight;
    private boolean ackWriteInFlight;
    /**
     * These hold the frame of the running upload or ACK write so late callbacks can check they
     * still belong to it.
     */
    private byte[] uploadingFrame;
    private byte[] writingAckForFrame;

    public PanicDurableQueue(DurableStore store, PanicUplink uplink, AckSink ackSink,
                             byte[] deviceKey, long expectedDeviceId, int capacity,
                             int maxUploadAttempts) {
        // The key must be 32 bytes and the device id must lie in 1..4294967295; the key is cloned
        // so later changes to the caller's array do not affect verification.
        if (store == null || uplink == null || ackSink == null || deviceKey == null
                || deviceKey.length != 32 || expectedDeviceId <= 0
                || expectedDeviceId > 4294967295L || capacity < 1
                || maxUploadAttempts < 1) {
            throw new IllegalArgumentException("Store, transport, device identity and positive limits are required");
        }
        this.store = store;
        this.uplink = uplink;
        this.ackSink = ackSink;
        this.deviceKey = deviceKey.clone();
        this.expectedDeviceId = expectedDeviceId;
        this.capacity = capacity;
        this.maxUploadAttempts = maxUploadAttempts;
        // A persisted store that is too large, unordered or holds a bad ACK makes construction
        // throw; nothing is sent until receive or retryPending runs pump.
        validateLoadedRows();
    }

    public synchronized Admission receive(byte[] received) {
        final PanicFrame frame;
        try {
            // Any decoding failure and any frame for another device are both reported as INVALID.
            frame = FrameCodec.decode(received, deviceKey);
        } catch (RuntimeException invalid) {
            return Admission.INVALID;
        }
        if (frame.deviceId() != expectedDeviceId) {
            return Admission.INVALID;
        }
        try {
            List<Entry> rows = orderedRows();
            for (Entry row : rows) {
                // Rows are matched by sequence alone; the identity prefix then separates a repeat
                // from a different event reusing that sequence.
                if (decode(row.frame()).sequence() == frame.sequence()) {
                    if (!sameEventIdentity(row.frame(), received)) {
                        return Admission.CONFLICT;
                    }
                    // A repeat of a frame whose ACK is already saved writes that ACK again; any
                    // other repeat just nudges the queue.
                    if (row.state() == State.ACK_PENDING) writeSavedAck(row);
                    else pump();
                    return Admission.DUPLICATE;
                }
            }
            // All stored rows count here, DELIVERED included, so pruning is tried once before
            // refusing; e.g. capacity 4 with 3 DELIVERED and 1 PENDING admits the frame if pruning
            // removes the delivered rows.
            if (rows.size() >= capacity) {
                store.pruneDelivered();
                if (orderedRows().size() >= capacity) return Admission.FULL;
            }
            if (!store.insertIfAbsent(received.clone())) {
                pump();
                return Admission.DUPLICATE;
            }
        } catch (RuntimeException storage) {
            return Admission.STORAGE_ERROR;
        }
        pump();
        return Admission.ENQUEUED;
    }

    public synchronized void retryPending() {
        // This restarts the queue after paths that clear the flags without calling pump: an upload
        // failure, an unsaved ACK, a failed ACK write.
        if (!uploadInFlight && !ackWriteInFlight) pump();
    }

    public synchronized List<Entry> snapshot() {
        return List.copyOf(orderedRows());
    }

    public synchronized int pendingCount() {
        return count(State.PENDING);
    }

    public synchronized int exhaustedCount() {
        return count(State.EXHAUSTED);
    }

    public synchronized boolean isFull() {
        int active = 0;
        // Only rows that are not DELIVERED count here, without any pruning.
        for (Entry row : orderedRows()) if (row.state() != State.DELIVERED) active++;
        return active >= capacity;
    }

    private int count(State expected) {
        int count = 0;
        for (Entry row : orderedRows()) if (row.state() == expected) count++;
        return count;
    }

    private void validateLoadedRows() {
        List<Entry> rows = orderedRows();
        if (rows.size() > capacity) throw new IllegalStateException("Persisted panic queue exceeds configured capacity");
        // Starting at zero forces sequences to be strictly increasing and above zero; e.g. 1, 2, 2
        // throws.
        long previousSequence = 0;
        for (Entry row : rows) {
            PanicFrame frame = decode(row.frame());
            if (frame.sequence() <= previousSequence) {
                throw new IllegalStateException("Persisted panic frames contain duplicate or unordered sequences");
            }
            previousSequence = frame.sequence();
            byte[] ack = row.signedAck();
            if (row.state() == State.ACK_PENDING) {
                try {
                    AckCodec.decode(ack, deviceKey, expectedDeviceId, frame.sequence());
                } catch (IllegalArgumentException invalid) {
                    throw new IllegalStateException("Persisted panic ACK is invalid", invalid);
                }
            }
        }
    }

    private synchronized void pump() {
        if (uploadInFlight || ackWriteInFlight) return;
        final List<Entry> rows;
        try {
            rows = orderedRows();
        } catch (RuntimeException storage) {
            return;
        }
        // Only the first row that is not DELIVERED is handled before returning; when that row is
        // EXHAUSTED nothing starts, so later rows wait behind it.
        for (Entry row : rows) {
            if (row.state() == State.DELIVERED) continue;
            if (row.state() == State.ACK_PENDING) writeSavedAck(row);
            else if (row.state() != State.EXHAUSTED) forward(row);
            return;
        }
    }

    private void forward(Entry row) {
        PanicFrame frame = decode(row.frame());
        // A row still PENDING with all its attempts counted lost its last upload to a crash or a
        // failed save; it is exhausted instead of being sent once more.
        if (row.attempts() >= maxUploadAttempts) {
            try {
                store.replace(new Entry(row.frame(), State.EXHAUSTED, row.attempts(), null));
            } catch (RuntimeException ignored) {
            }
            return;
        }
        // The attempt is counted and saved before sending, so a crash mid-upload still uses it up;
        // e.g. with a limit of 3, attempts 2 is saved as 3, and a failure then marks the row
        // EXHAUSTED.
        Entry attempted = new Entry(row.frame(), State.PENDING, row.attempts() + 1, null);
        try {
            store.replace(attempted);
        } catch (RuntimeException storage) {
            // If the count cannot be saved, nothing is sent.
            return;
        }
        uploadInFlight = true;
        // The flags are set before calling the uplink so that a callback arriving synchronously
        // still passes isCurrentUpload.
        uploadingFrame = row.frame();
        try {
            uplink.forward(row.frame(), new PanicUplink.Callback() {
                @Override public void onAccepted(byte[] ack) {
                    synchronized (PanicDurableQueue.this) {
                        if (!isCurrentUpload(row.frame())) return;
                        uploadInFlight = false;
                        uploadingFrame = null;
                        final byte[] durableAck;
                        try {
                            // The ACK must verify for this frame's device and sequence; an invalid
                            // one counts as a failed attempt.
                            AckCodec.decode(ack, deviceKey, frame.deviceId(), frame.sequence());
                            durableAck = ack.clone();
                        } catch (RuntimeException invalid) {
                            continueAfterInvalidAck(attempted);
                            return;
                        }
                        Entry acknowledged = new Entry(row.frame(), State.ACK_PENDING,
                                attempted.attempts(), durableAck);
                        try {
                            store.replace(acknowledged);
                        } catch (RuntimeException storage) {
                            // The row stays PENDING with the attempt counted and the flags already
                            // clear, so a later pump uploads it again.
                            return;
                        }
                        // The ACK is written only after it has been saved durably.
                        writeSavedAck(acknowledged);
                    }
                }

                @Override public void onFailure(Throwable error) {
                    synchronized (PanicDurableQueue.this) {
                        if (!isCurrentUpload(row.frame())) return;
                        uploadInFlight = false;
                        uploadingFrame = null;
                        try {
                            // No pump follows a failed upload; the row waits for retryPending or
                            // another receive.
                            store.replace(new Entry(row.frame(), attempted.attempts() >= maxUploadAttempts
                                    ? State.EXHAUSTED : State.PENDING, attempted.attempts(), null));
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            });
        } catch (RuntimeException refused) {
            // The callback may already have run synchronously and cleared the flags; this check
            // keeps a refused call from overwriting the state that callback saved.
            if (isCurrentUpload(row.frame())) {
                uploadInFlight = false;
                uploadingFrame = null;
                try {
                    store.replace(new Entry(row.frame(), attempted.attempts() >= maxUploadAttempts
                            ? State.EXHAUSTED : State.PENDING, attempted.attempts(), null));
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    private void continueAfterInvalidAck(Entry current) {
        try {
            // It applies the same limit rule as a failed upload: EXHAUSTED once the counted
            // attempts reach the maximum, otherwise back to PENDING.
            store.replace(new Entry(current.frame(), current.attempts() >= maxUploadAttempts
                    ? State.EXHAUSTED : State.PENDING, current.attempts(), null));
        } catch (RuntimeException ignored) {
        }
    }

    private synchronized boolean isCurrentUpload(byte[] frame) {
        return uploadInFlight && java.util.Arrays.equals(uploadingFrame, frame);
    }

    private void writeSavedAck(Entry acknowledged) {
        // A second call while a write runs is dropped. The ACK is rechecked against the expected
        // device and the frame's sequence, and a row that fails the check stays ACK_PENDING, so
        // pump keeps stopping at it.
        if (acknowledged.state() != State.ACK_PENDING || ackWriteInFlight) return;
        byte[] ack = acknowledged.signedAck();
        try {
            AckCodec.decode(ack, deviceKey, expectedDeviceId, decode(acknowledged.frame()).sequence());
        } catch (RuntimeException invalidDurableAck) {
            return;
        }
        ackWriteInFlight = true;
        writingAckForFrame = acknowledged.frame();
        try {
            ackSink.write(ack, new Completion() {
                @Override public void onSuccess() {
                    synchronized (PanicDurableQueue.this) {
                        if (!isCurrentAckWrite(acknowledged.frame())) return;
                        try {
                            // The row becomes DELIVERED only after the sink confirms, and the
                            // flags clear only after that save so pump can move on; if the save
                            // fails, no pump runs and the same ACK is written again later.
                            store.replace(new Entry(acknowledged.frame(), State.DELIVERED,
                                    acknowledged.attempts(), null));
                            ackWriteInFlight = false;
                            writingAckForFrame = null;
                            pump();
                        } catch (RuntimeException storage) {
                            ackWriteInFlight = false;
                            writingAckForFrame = null;
                        }
                    }
                }

                @Override public void onFailure(Throwable error) {
                    synchronized (PanicDurableQueue.this) {
                        // A failed write leaves the row ACK_PENDING for retryPending or a repeated
                        // frame to retry.
                        if (!isCurrentAckWrite(acknowledged.frame())) return;
                        ackWriteInFlight = false;
                        writingAckForFrame = null;
                    }
                }
            });
        } catch (RuntimeException refused) {
            ackWriteInFlight = false;
            writingAckForFrame = null;
        }
    }

    private synchronized boolean isCurrentAckWrite(byte[] frame) {
        return ackWriteInFlight && java.util.Arrays.equals(writingAckForFrame, frame);
    }

    private List<Entry> orderedRows() {
        List<Entry> rows = store.loadInSequenceOrder();
        // A null result throws, which receive reports as STORAGE_ERROR and pump treats as nothing
        // to do.
        if (rows == null) throw new IllegalStateException("Durable store returned no rows");
        return new ArrayList<>(rows);
    }

    private PanicFrame decode(byte[] frame) {
        // Stored frames are checked with the device key on every read, and a frame for another
        // device throws IllegalStateException.
        PanicFrame decoded = FrameCodec.decode(frame, deviceKey);
        if (decoded.deviceId() != expectedDeviceId) {
            throw new IllegalStateException("Persisted panic frame belongs to another device");
        }
        return decoded;
    }

    private boolean sameEventIdentity(byte[] first, byte[] second) {
        // Identity is the first 15 bytes; e.g. frames with the same sequence that differ only at
        // byte 20 are DUPLICATE, while a difference at byte 3, or a frame shorter than 15 bytes,
        // gives CONFLICT.
        if (first == null || second == null || first.length < 15 || second.length < 15) return false;
        return java.util.Arrays.equals(java.util.Arrays.copyOf(first, 15),
                java.util.Arrays.copyOf(second, 15));
    }
}
