/*
 * Keeps the panic outbox in one JSON-shaped file and mirrors it in an in-memory list loaded at
 * construction. Each insert, replace or prune builds a new list, writes it to a temporary file,
 * syncs it to disk and moves it over the outbox. Only then is the in-memory list swapped, so a
 * failed write leaves both file and memory unchanged. Reading accepts only the exact layout
 * persist writes, and both reading and writing enforce the frame and ACK rules. A corrupt or
 * unrecognized file therefore makes the constructor throw IllegalStateException.
 */
package eu.jaldeza.security.sensor.panic.v2.queue;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Atomically persists the signed panic outbox and rejects corrupt or legacy queue rows. */
public final class FilePanicQueueStore implements PanicDurableQueue.DurableStore {
    public static final String FILE_NAME = "panic-outbox.json";

    private static final String HEADER = "{\"version\":1,\"entries\":[";
    private static final String FOOTER = "]}";
    private static final int EVENT_FRAME_SIZE = 36;
    private static final int SIGNED_ACK_SIZE = 24;
    /**
     * Matches one row exactly as persist writes it: fixed key order, no whitespace, a Base64
     * frame, an upper-case state name, decimal attempts, and either null or a quoted Base64 ACK.
     */
    private static final Pattern ROW = Pattern.compile(
        "\\{\"frame\":\"([A-Za-z0-9+/=]+)\",\"state\":\"([A-Z_]+)\",\"attempts\":([0-9]+),"
            + "\"ack\":(null|\"[A-Za-z0-9+/=]+\")}");

    private final File outbox;
    private final File temporary;
    /**
     * Replaced as a whole after each successful persist and never modified in place. Every public
     * method synchronizes on this store.
     */
    private List<PanicDurableQueue.Entry> entries;

    /**
     * Creates the directory when missing and reads any existing outbox, so a corrupt file fails
     * here rather than on first use.
     */
    public FilePanicQueueStore(File privateDirectory) {
        if (privateDirectory == null) {
            throw new IllegalArgumentException("Private directory is required");
        }
        if (privateDirectory.exists() && !privateDirectory.isDirectory()) {
            throw new IllegalArgumentException("Private path must be a directory");
        }
        if (!privateDirectory.exists() && !privateDirectory.mkdirs()) {
            throw new IllegalStateException("Could not create private panic queue directory");
        }
        outbox = new File(privateDirectory, FILE_NAME);
        temporary = new File(privateDirectory, FILE_NAME + ".tmp");
        entries = readRows();
    }

    /**
     * Returns a sorted copy while the stored list stays in insertion order. Every stored frame has
     * passed validateFrameShape, so sequenceOf never falls back to zero here.
     */
    @Override
    public synchronized List<PanicDurableQueue.Entry> loadInSequenceOrder() {
        List<PanicDurableQueue.Entry> ordered = new ArrayList<>(entries);
        ordered.sort(Comparator.comparingLong(entry -> sequenceOf(entry.frame())));
        return ordered;
    }

    /**
     * A byte-identical frame already stored returns false with no write. Otherwise the new PENDING
     * row is persisted before it becomes visible in memory.
     */
    @Override
    public synchronized boolean insertIfAbsent(byte[] signedFrame) {
        validateFrameShape(signedFrame);
        for (PanicDurableQueue.Entry existing : entries) {
            if (same(existing.frame(), signedFrame)) {
                return false;
            }
        }
        List<PanicDurableQueue.Entry> replacement = new ArrayList<>(entries);
        replacement.add(new PanicDurableQueue.Entry(
            signedFrame, PanicDurableQueue.State.PENDING, 0, null));
        persist(replacement);
        entries = replacement;
        return true;
    }

    /**
     * Rows are matched by full frame bytes, and an unknown frame throws IllegalStateException
     * without touching the file.
     */
    @Override
    public synchronized void replace(PanicDurableQueue.Entry replacement) {
        if (replacement == null) {
            throw new IllegalArgumentException("Entry is required");
        }
        validateFrameShape(replacement.frame());
        validateEntry(replacement);
        List<PanicDurableQueue.Entry> next = new ArrayList<>(entries);
        for (int i = 0; i < next.size(); i++) {
            if (same(next.get(i).frame(), replacement.frame())) {
                next.set(i, replacement);
                persist(next);
                entries = next;
                return;
            }
        }
        throw new IllegalStateException("Cannot update a missing panic queue row");
    }

    @Override
    public synchronized void pruneDelivered() {
        List<PanicDurableQueue.Entry> retained = new ArrayList<>();
        for (PanicDurableQueue.Entry entry : entries) {
            if (entry.state() != PanicDurableQueue.State.DELIVERED) {
                retained.add(entry);
            }
        }
        // Skips the write when no row was DELIVERED.
        if (retained.size() == entries.size()) {
            return;
        }
        persist(retained);
        entries = retained;
    }

    /**
     * A missing file means an empty queue. Base64, state-name, number and validation errors are
     * all IllegalArgumentException (NumberFormatException is one). They are rethrown as
     * IllegalStateException, so one bad row rejects the whole file.
     */
    private List<PanicDurableQueue.Entry> readRows() {
        if (!outbox.exists()) {
            return new ArrayList<>();
        }
        try {
            String file = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
            if (!file.startsWith(HEADER) || !file.endsWith(FOOTER)) {
                throw new IllegalStateException("Panic queue file has an unsupported or corrupt header");
            }
            String body = file.substring(HEADER.length(), file.length() - FOOTER.length());
            List<PanicDurableQueue.Entry> parsed = new ArrayList<>();
            int position = 0;
            while (position < body.length()) {
                Matcher matcher = ROW.matcher(body);
                matcher.region(position, body.length());
                // lookingAt, anchored at the region start, requires the next row to begin exactly
                // at position, so stray characters between rows fail.
                if (!matcher.lookingAt()) {
                    throw new IllegalStateException("Panic queue file contains a corrupt row");
                }
                byte[] frame = Base64.getDecoder().decode(matcher.group(1));
                validateFrameShape(frame);
                PanicDurableQueue.State state = PanicDurableQueue.State.valueOf(matcher.group(2));
                int attempts = Integer.parseInt(matcher.group(3));
                String encodedAck = matcher.group(4);
                byte[] ack = "null".equals(encodedAck)
                    ? null
                    : Base64.getDecoder().decode(encodedAck.substring(1, encodedAck.length() - 1));
                PanicDurableQueue.Entry entry =
                    new PanicDurableQueue.Entry(frame, state, attempts, ack);
                validateEntry(entry);
                parsed.add(entry);
                position = matcher.end();
                // After each row comes either the end of the body or one comma before the next
                // row. An empty entries array never enters the loop.
                if (position == body.length()) {
                    break;
                }
                if (body.charAt(position) != ',') {
                    throw new IllegalStateException("Panic queue rows are not correctly separated");
                }
                position++;
            }
            return parsed;
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalStateException("Could not read panic queue file", exception);
        }
    }

    private void persist(List<PanicDurableQueue.Entry> snapshot) {
        // Writes to the temporary file rather than the outbox, so a crash mid-write leaves the
        // previous outbox intact.
        try (FileOutputStream output = new FileOutputStream(temporary);
             BufferedWriter writer = new BufferedWriter(
                 new OutputStreamWriter(output, StandardCharsets.UTF_8))) {
            writer.write(HEADER);
            for (int i = 0; i < snapshot.size(); i++) {
                if (i > 0) {
                    writer.write(',');
                }
                PanicDurableQueue.Entry entry = snapshot.get(i);
                writer.write("{\"frame\":\"");
                writer.write(Base64.getEncoder().encodeToString(entry.frame()));
                writer.write("\",\"state\":\"");
                writer.write(entry.state().name());
                writer.write("\",\"attempts\":");
                writer.write(Integer.toString(entry.attempts()));
                writer.write(",\"ack\":");
                byte[] ack = entry.signedAck();
                if (ack == null) {
                    writer.write("null");
                } else {
                    writer.write('"');
                    writer.write(Base64.getEncoder().encodeToString(ack));
                    writer.write('"');
                }
                writer.write('}');
            }
            writer.write(FOOTER);
            writer.flush();
            // Syncing before close forces the new contents to storage before the move makes them
            // the outbox.
            output.getFD().sync();
        } catch (IOException exception) {
            deleteTemporary();
            throw new IllegalStateException("Could not persist panic queue", exception);
        }
        try {
            // An atomic replace swaps the whole file in one step. Where the file system cannot do
            // that, a plain replacing move is used instead.
            try {
                Files.move(
                    temporary.toPath(),
                    outbox.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException exception) {
                Files.move(
                    temporary.toPath(),
                    outbox.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // The temporary file is removed and the exception tells callers to leave entries
            // unchanged.
            deleteTemporary();
            throw new IllegalStateException("Could not commit panic queue update", exception);
        }
    }

    private void validateEntry(PanicDurableQueue.Entry entry) {
        byte[] ack = entry.signedAck();
        // An ACK_PENDING row must carry a signed ACK of exactly 24 bytes, and every other state
        // must carry none.
        if (entry.state() == PanicDurableQueue.State.ACK_PENDING) {
            if (ack == null || ack.length != SIGNED_ACK_SIZE) {
                throw new IllegalArgumentException("ACK_PENDING requires a 24-byte signed ACK");
            }
        } else if (ack != null) {
            throw new IllegalArgumentException("Only ACK_PENDING rows may store an ACK");
        }
    }

    private void validateFrameShape(byte[] frame) {
        // Accepts only 36-byte frames whose first byte is 2 and whose sequence number is non-zero,
        // so a frame with bytes 6 to 9 all zero is rejected.
        if (frame == null || frame.length != EVENT_FRAME_SIZE
            || (frame[0] & 0xFF) != 2 || sequenceOf(frame) == 0) {
            throw new IllegalArgumentException(
                "Only version 2 signed event frame shapes may be stored");
        }
    }

    /**
     * Reads bytes 6 to 9 as an unsigned big-endian number, so FF FF FF FF yields 4294967295
     * without going negative. Null or shorter frames give 0.
     */
    private long sequenceOf(byte[] frame) {
        if (frame == null || frame.length < 10) {
            return 0;
        }
        return ((long) (frame[6] & 0xFF) << 24)
            | ((long) (frame[7] & 0xFF) << 16)
            | ((long) (frame[8] & 0xFF) << 8)
            | (frame[9] & 0xFF);
    }

    private boolean same(byte[] left, byte[] right) {
        // Null on either side counts as different.
        if (left == null || right == null || left.length != right.length) {
            return false;
        }
        for (int i = 0; i < left.length; i++) {
            if (left[i] != right[i]) {
                return false;
            }
        }
        return true;
    }

    private void deleteTemporary() {
        // When delete fails, the file is scheduled for deletion at JVM exit instead.
        if (temporary.exists() && !temporary.delete()) {
            temporary.deleteOnExit();
        }
    }
}
