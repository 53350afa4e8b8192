/*
 * Keeps a short rolling buffer of downscaled camera frames and, when a detection names one of them
 * by timestamp, turns it into a burst of JPEG files. add throttles, copies and trims frames.
 * beginBurst finds the trigger frame, writes it with up to two older spaced frames into a
 * per-event cache directory, then empties the buffer and returns a BurstCapture. The caller polls
 * needsPostFrame and feeds addPostFrame until it returns true, then calls finish to keep the files
 * or cancel to delete them. saveSnapshot is a separate one-shot path that writes a single frame
 * without the buffer.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.Context;
import android.graphics.Bitmap;

import eu.jaldeza.security.detection.VisualMotionDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/** Retains nearby camera frames and writes a bounded burst only after visual detection. */
public final class VisualEvidenceBuffer {
    /**
     * trim drops the oldest entries once there are more than 8, or once the oldest is more than
     * 3.5 s older than the time passed in.
     */
    private static final int MAX_BUFFERED_FRAMES = 8;
    private static final long MAX_AGE_MS = 3500L;
    private static final int PRE_TRIGGER_FRAMES = 3;
    /**
     * This gap spaces both pre-trigger and post-trigger burst frames; a burst holds at most 6
     * files, pre-trigger ones included.
     */
    private static final long MIN_BURST_FRAME_GAP_MS = 280L;
    private static final int MAX_BURST_FRAMES = 6;
    private static final long POST_TRIGGER_WINDOW_MS = 1650L;
    private static final long BUFFER_FRAME_GAP_MS = 280L;

    /**
     * Oldest frame is at the head and newest at the tail; each bitmap is a private copy that is
     * recycled when it leaves the deque.
     */
    private final Deque<Entry> frames = new ArrayDeque<>();
    /**
     * Reset to 0 by clear, so the next frame passes the spacing check for any capture time of 280
     * ms or more.
     */
    private long lastBufferedAtMs;

    public synchronized void add(
            EvidenceCamera.Frame frame,
            double score,
            VisualMotionDetector.Region movementRegion) {
        if (frame == null || frame.bitmap() == null || frame.bitmap().isRecycled()) return;
        long now = frame.capturedAtMs();
        // Limits buffering to one frame per 280 ms of capture time, e.g. after a frame at 1000, a
        // frame at 1200 is dropped and one at 1280 is kept.
        if (now - lastBufferedAtMs < BUFFER_FRAME_GAP_MS) return;
        Bitmap source = frame.bitmap();
        // Caps the width at 480 px and keeps the aspect ratio, e.g. 1920x1080 becomes 480x270,
        // with a height of at least 1; frames 480 px wide or narrower are copied at full size.
        int width = Math.min(480, source.getWidth());
        int height = Math.max(
                1,
                (int) Math.round(source.getHeight() * ((double) width / source.getWidth())));
        // Both branches yield a new bitmap, so the buffer owns its entry independently of the
        // caller's frame.
        Bitmap copy = width == source.getWidth()
                ? source.copy(Bitmap.Config.ARGB_8888, false)
                : Bitmap.createScaledBitmap(source, width, height, true);
        if (copy == null) return;
        frames.addLast(new Entry(
                copy,
                now,
                movementRegion == null
                        ? VisualMotionDetector.Region.NONE
                        : movementRegion));
        lastBufferedAtMs = now;
        // Age is measured against this newest frame's capture time.
        trim(now);
    }

    /**
     * Returns null when no buffered frame has exactly capturedAtMs, e.g. because add throttled it
     * or the trim below aged it out.
     */
    public synchronized BurstCapture beginBurst(Context context, long capturedAtMs,
                                                VisualMotionDetector.Region triggerRegion) throws Exception {
        trim(capturedAtMs);
        Entry trigger = null;
        for (Entry entry : frames) {
            if (entry.capturedAtMs == capturedAtMs) trigger = entry;
        }
        if (trigger == null) return null;

        // Each event gets its own subdirectory named by trigger time under a shared cache folder;
        // an existing directory is reused.
        File directory = new File(context.getCacheDir(), "valve-evidence");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Evidence directory is unavailable");
        }
        File burst = new File(directory, "visual-event-" + capturedAtMs);
        if (!burst.exists() && !burst.mkdirs()) {
            throw new IllegalStateException("Evidence burst directory is unavailable");
        }

        BurstCapture capture = new BurstCapture(burst, capturedAtMs, triggerRegion);
        try {
            for (Entry entry : selectPreTriggerFrames(trigger, capturedAtMs)) {
                // A non-empty trigger region is stamped on every pre-trigger frame; only without
                // one does each frame keep the region it was buffered with.
                VisualMotionDetector.Region region =
                        triggerRegion == null || triggerRegion.isEmpty()
                                ? entry.movementRegion
                                : triggerRegion;
                // The running size becomes the file index, so file names sort in capture order.
                capture.saved.add(
                        write(burst, entry.bitmap, entry.capturedAtMs, region, capture.saved.size()));
                // The trigger is last in the selected list, so primaryIndex ends as the index of
                // the last file written.
                if (entry.capturedAtMs == capturedAtMs) {
                    capture.primaryIndex = capture.saved.size() - 1;
                }
            }
            // Post frames are spaced from the trigger, so the first one needs a capture time at
            // least 280 ms after it.
            capture.lastSavedMs = capturedAtMs;
            // This recycles every buffered bitmap, including those just written, and restarts
            // throttling; from here on the burst relies only on files and new post frames.
            clear();
            return capture;
        } catch (Exception error) {
            // On a write failure, the files already written are deleted and the buffer is emptied
            // before rethrowing; the burst directory itself stays.
            capture.cancel();
            clear();
            throw error;
        }
    }

    public synchronized void clear() {
        while (!frames.isEmpty()) recycle(frames.removeFirst().bitmap);
        lastBufferedAtMs = 0L;
    }

    /**
     * Returns at most three frames, oldest first, ending with the trigger. E.g. buffered times
     * 1000, 1300, 1500, 1800 with trigger 1800: 1500 is 300 ms older and taken, then 1300 is
     * only 200 ms from 1500 and skipped, 1000 is taken, giving 1000, 1500, 1800.
     */
    private List<Entry> selectPreTriggerFrames(Entry trigger, long capturedAtMs) {
        List<Entry> selected = new ArrayList<>();
        selected.add(trigger);
        // Moves to each accepted frame, so gaps are measured between neighbouring chosen frames
        // and not only from the trigger.
        long nextOlderAllowed = capturedAtMs;
        Iterator<Entry> older = frames.descendingIterator();
        while (older.hasNext() && selected.size() < PRE_TRIGGER_FRAMES) {
            Entry entry = older.next();
            // The trigger frame is already selected; collect older frames spaced at least
            // the burst gap apart from each other.
            if (entry == trigger) {
                continue;
            }
            // Skips frames at or after the trigger time, which are present when newer frames were
            // added before beginBurst.
            if (entry.capturedAtMs >= capturedAtMs) {
                continue;
            }
            if (nextOlderAllowed - entry.capturedAtMs < MIN_BURST_FRAME_GAP_MS) {
                continue;
            }
            selected.add(entry);
            nextOlderAllowed = entry.capturedAtMs;
        }
        Collections.reverse(selected);
        return selected;
    }

    static SavedBurst saveSnapshot(Context context, EvidenceCamera.Frame frame,
                                   VisualMotionDetector.Region region) throws Exception {
        // The temp file gets a unique name in the cache dir and belongs to no burst directory.
        File snapshot = File.createTempFile("motion-", ".jpg", context.getCacheDir());
        try {
            return new SavedBurst(List.of(
                    writeJpeg(
                            snapshot,
                            frame.bitmap(),
                            frame.capturedAtMs(),
                            region)),
                    0);
        } catch (Exception error) {
            // A failed encode removes the temp file before the error propagates.
            snapshot.delete();
            throw error;
        }
    }

    private static SavedFrame write(
            File burst,
            Bitmap bitmap,
            long capturedAtMs,
            VisualMotionDetector.Region region,
            int index) throws Exception {
        // Zero-padded index, then capture time, e.g. index 3 at 1800 ms gives frame-03-1800.jpg.
        File snapshot = new File(
                burst,
                String.format(Locale.ROOT, "frame-%02d-%d.jpg", index, capturedAtMs));
        return writeJpeg(snapshot, bitmap, capturedAtMs, region);
    }

    private static SavedFrame writeJpeg(
            File snapshot,
            Bitmap bitmap,
            long capturedAtMs,
            VisualMotionDetector.Region region) throws Exception {
        // Encodes as JPEG at quality 88; try-with-resources closes the stream before returning,
        // also on failure.
        try (FileOutputStream output = new FileOutputStream(snapshot)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 88, output)) {
                throw new IllegalStateException("Evidence frame could not be encoded");
            }
        }
        return new SavedFrame(
                snapshot,
                capturedAtMs,
                region == null ? VisualMotionDetector.Region.NONE : region);
    }

    private void trim(long now) {
        // An entry exactly 3500 ms old stays, because the age test is strict.
        while (frames.size() > MAX_BUFFERED_FRAMES
                || (!frames.isEmpty() && now - frames.peekFirst().capturedAtMs > MAX_AGE_MS)) {
            recycle(frames.removeFirst().bitmap);
        }
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    private record Entry(
            Bitmap bitmap,
            long capturedAtMs,
            VisualMotionDetector.Region movementRegion) {}

    public static record SavedFrame(
            File file,
            long capturedAtMs,
            VisualMotionDetector.Region movementRegion) {
    }
    public static record SavedBurst(
            List<SavedFrame> frames,
            int primaryIndex) {
        /**
         * A null list becomes empty, the list is copied, and primaryIndex is clamped, e.g. 4
         * frames with 7 gives 3 and with -2 gives 0; an empty burst gets 0.
         */
        public SavedBurst {
            frames = frames == null
                    ? Collections.emptyList()
                    : List.copyOf(frames);
            primaryIndex = frames.isEmpty()
                    ? 0
                    : Math.max(0, Math.min(frames.size() - 1, primaryIndex));
        }

        public List<File> files() {
            List<File> result = new ArrayList<>();
            for (SavedFrame frame : frames) result.add(frame.file());
            return result;
        }
    }

    /**
     * This inner class uses the outer constants and write helper but synchronizes on itself, not
     * on the buffer.
     */
    public final class BurstCapture {
        private final File directory;
        private final long triggerMs;
        private final VisualMotionDetector.Region decisionRegion;
        private final List<SavedFrame> saved = new ArrayList<>();
        private long lastSavedMs;
        private int primaryIndex;
        private boolean finished;

        private BurstCapture(
                File directory,
                long triggerMs,
                VisualMotionDetector.Region decisionRegion) {
            this.directory = directory;
            this.triggerMs = triggerMs;
            this.decisionRegion = decisionRegion == null
                    ? VisualMotionDetector.Region.NONE
                    : decisionRegion;
        }
        /**
         * E.g. with trigger and last file both at 1800: 2000 gives false because the gap is under
         * 280, 2100 gives true, and 3450 gives false because the window has ended.
         */
        public synchronized boolean needsPostFrame(long nowMs) {
            return !finished
                    && nowMs > triggerMs
                    && nowMs - lastSavedMs >= MIN_BURST_FRAME_GAP_MS
                    && saved.size() < MAX_BURST_FRAMES
                    && nowMs - triggerMs < POST_TRIGGER_WINDOW_MS;
        }
        public synchronized boolean addPostFrame(
                EvidenceCamera.Frame frame,
                VisualMotionDetector.Region movementRegion) throws Exception {
            // A true result tells the caller to stop feeding frames; a finished burst or an
            // unusable frame also answers true.
            if (finished || frame == null
                    || frame.bitmap() == null || frame.bitmap().isRecycled()) {
                return true;
            }
            long now = frame.capturedAtMs();
            if (now > triggerMs
                    && now - lastSavedMs >= MIN_BURST_FRAME_GAP_MS
                    && saved.size() < MAX_BURST_FRAMES) {
                // A null or empty region of the frame's own falls back to the trigger's decision
                // region.
                VisualMotionDetector.Region region =
                        movementRegion == null || movementRegion.isEmpty()
                                ? decisionRegion
                                : movementRegion;
                saved.add(write(
                        directory,
                        frame.bitmap(),
                        now,
                        region,
                        saved.size()));
                lastSavedMs = now;
            }
            // E.g. with the trigger at 1800, a frame at 3450 ends the burst even if fewer than 6
            // files exist.
            return saved.size() >= MAX_BURST_FRAMES
                    || now - triggerMs >= POST_TRIGGER_WINDOW_MS;
        }
        /**
         * Later addPostFrame calls return true; the files stay on disk, listed by the returned
         * SavedBurst.
         */
        public synchronized SavedBurst finish() {
            finished = true;
            return new SavedBurst(saved, primaryIndex);
        }
        /**
         * Deletes the written files but not the burst directory; a later finish returns an empty
         * burst.
         */
        public synchronized void cancel() {
            finished = true;
            for (SavedFrame frame : saved) frame.file().delete();
            saved.clear();
        }
    }
}
