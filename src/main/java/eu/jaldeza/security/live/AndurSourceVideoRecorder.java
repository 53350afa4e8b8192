/*
 * Records WebRTC video frames into a video-only MP4 using a hardware H.264 (AVC) encoder, kept
 * within limits on size, frame rate, duration and free storage. The caller's frame thread only
 * retains each frame and puts it in a small bounded queue, dropping the oldest frame when the
 * queue is full. A single worker thread launched by start() owns the encoder, EGL, renderer and
 * muxer state. It builds the encoder from the first frame, draws each frame onto the encoder's
 * input surface, and drains encoded output into a muxer writing a ".partial" file. Any stop cause
 * records a single first reason, after which the worker encodes the frames still queued, finalizes
 * the file, moves it to the destination, hashes it and reports the result; on failure it deletes
 * the output. Listener callbacks are posted to the main looper, and a recorder can be started
 * successfully only once.
 */
package eu.jaldeza.security.live;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoFrameDrawer;
import org.webrtc.VideoSink;

/**
 * Bounded original-source Android video-only recorder.
 */
public final class AndurSourceVideoRecorder implements VideoSink, AutoCloseable {
    /**
     * Lifecycle as set by the worker: WAITING_FOR_SOURCE after start, RECORDING once the first
     * frame reaches the encoder, then FINALIZING and either COMPLETE or FAILED. A stop before any
     * frame is encoded goes from WAITING_FOR_SOURCE through FINALIZING to FAILED.
     */
    public enum State {
        IDLE,
        WAITING_FOR_SOURCE,
        RECORDING,
        FINALIZING,
        COMPLETE,
        FAILED
    }

    /**
     * Only the first reason requested after start is kept, and that reason is what both
     * onCompleted and onFailure report. ERROR is requested on a worker failure, but it is ignored
     * if another stop was already pending.
     */
    public enum StopReason {
        USER,
        MAX_DURATION,
        LOW_STORAGE,
        THERMAL,
        SESSION_ENDED,
        PERMISSION_LOST,
        SOURCE_CHANGED,
        ERROR
    }

    /**
     * Immutable recording limits, validated in the constructor so that a Config object that exists
     * always satisfies the bounds below.
     */
    public static final class Config {
        public final int maxWidth;
        public final int maxHeight;
        public final int maxFps;
        public final long maxDurationMs;
        public final long minimumFreeBytes;
        public final int queueCapacity;

        public Config(
                int maxWidth,
                int maxHeight,
                int maxFps,
                long maxDurationMs,
                long minimumFreeBytes
        ) {
            // Uses a queue of three pending frames.
            this(maxWidth, maxHeight, maxFps, maxDurationMs, minimumFreeBytes, 3);
        }

        public Config(
                int maxWidth,
                int maxHeight,
                int maxFps,
                long maxDurationMs,
                long minimumFreeBytes,
                int queueCapacity
        ) {
            // Accepts either orientation inside a 1920×1080 box: the longer side may be at most
            // 1920 and the shorter at most 1080. For example, 1080×1920 passes, while 1280×1280
            // fails because its shorter side, 1280, exceeds 1080.
            if (maxWidth < 2
                    || maxHeight < 2
                    || maxWidth > MAX_OUTPUT_WIDTH
                    || maxHeight > MAX_OUTPUT_WIDTH
                    || Math.max(maxWidth, maxHeight) > MAX_OUTPUT_WIDTH
                    || Math.min(maxWidth, maxHeight) > MAX_OUTPUT_HEIGHT
            ) {
                throw new IllegalArgumentException(
                        "Maximum recording dimensions are " + MAX_OUTPUT_WIDTH + "x" + MAX_OUTPUT_HEIGHT
                );
            }
            if (maxFps < 1 || maxFps > MAX_OUTPUT_FPS) {
                throw new IllegalArgumentException("Maximum frame rate is " + MAX_OUTPUT_FPS + " fps");
            }
            // The inclusive range is 1,000 ms to 900,000 ms.
            if (maxDurationMs < 1_000L || maxDurationMs > TimeUnit.MINUTES.toMillis(15)) {
                throw new IllegalArgumentException(
                        "Maximum duration must be between 1 second and 15 minutes"
                );
            }
            if (minimumFreeBytes < 0L) {
                throw new IllegalArgumentException("Minimum free storage cannot be negative");
            }
            // The deque is created with this capacity, capped at 8 pending frames.
            if (queueCapacity < 1 || queueCapacity > MAX_PENDING_FRAMES) {
                throw new IllegalArgumentException(
                        "Frame queue must be 1 to " + MAX_PENDING_FRAMES + " frames"
                );
            }
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.maxFps = maxFps;
            this.maxDurationMs = maxDurationMs;
            this.minimumFreeBytes = minimumFreeBytes;
            this.queueCapacity = queueCapacity;
        }

        /**
         * Sets 1920×1080 at 30 fps, a five-minute limit, a 256 MiB free-space floor and the
         * three-frame queue.
         */
        public static Config defaults() {
            return new Config(
                    MAX_OUTPUT_WIDTH,
                    MAX_OUTPUT_HEIGHT,
                    MAX_OUTPUT_FPS,
                    TimeUnit.MINUTES.toMillis(5),
                    256L * 1024L * 1024L
            );
        }
    }

    /**
     * Identifying labels that are copied into the recording result; each value is stored trimmed
     * and must not be blank.
     */
    public static final class Provenance {
        public final String eventId;
        public final String sensorId;
        public final String cameraChannel;

        public Provenance(String eventId, String sensorId, String cameraChannel) {
            this.eventId = requireText(eventId, "eventId");
            this.sensorId = requireText(sensorId, "sensorId");
            this.cameraChannel = requireText(cameraChannel, "cameraChannel");
        }
    }

    /**
     * Metadata about a finished recording. It is built only after the file has been moved to its
     * destination, so file size and sha256 describe the published file.
     */
    public static final class RecordingResult {
        public final File file;
        public final int width;
        public final int height;
        public final int sourceWidth;
        public final int sourceHeight;
        public final double averageFps;
        public final long frameCount;
        public final long durationMs;
        public final String startedAtUtc;
        public final String stoppedAtUtc;
        public final String eventId;
        public final String sensorId;
        public final String cameraChannel;
        public final boolean audioPresent;
        public final long fileSizeBytes;
        public final String sha256;

        private RecordingResult(
                File file,
                int width,
                int height,
                int sourceWidth,
                int sourceHeight,
                double averageFps,
                long frameCount,
                long durationMs,
                String startedAtUtc,
                String stoppedAtUtc,
                Provenance provenance,
                long fileSizeBytes,
                String sha256
        ) {
            this.file = file;
            this.width = width;
            this.height = height;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
            this.averageFps = averageFps;
            this.frameCount = frameCount;
            this.durationMs = durationMs;
            this.startedAtUtc = startedAtUtc;
            this.stoppedAtUtc = stoppedAtUtc;
            this.eventId = provenance.eventId;
            this.sensorId = provenance.sensorId;
            this.cameraChannel = provenance.cameraChannel;
            // Nothing in this recorder writes an audio track.
            this.audioPresent = false;
            this.fileSizeBytes = fileSizeBytes;
            this.sha256 = sha256;
        }

        /**
         * Writes the file name only, not its directory, and uses snake_case keys together with a
         * fixed MIME type.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("file_name", file.getName());
            json.put("width", width);
            json.put("height", height);
            json.put("source_width", sourceWidth);
            json.put("source_height", sourceHeight);
            json.put("average_fps", averageFps);
            json.put("frame_count", frameCount);
            json.put("duration_ms", durationMs);
            json.put("started_at_utc", startedAtUtc);
            json.put("stopped_at_utc", stoppedAtUtc);
            json.put("event_id", eventId);
            json.put("sensor_id", sensorId);
            json.put("camera_channel", cameraChannel);
            json.put("audio_present", audioPresent);
            json.put("file_size_bytes", fileSizeBytes);
            json.put("sha256", sha256);
            json.put("mime_type", "video/mp4");
            return json;
        }
    }

    /**
     * Every callback is posted to the main looper, and any RuntimeException it throws is caught
     * and dropped.
     */
    public interface Listener {
        default void onState(State state, String message) {}

        default void onCompleted(RecordingResult result, StopReason reason) {}

        default void onFailure(String message, StopReason reason) {}
    }

    private static final String AVC = "video/avc";
    private static final int MAX_OUTPUT_WIDTH = 1920;
    private static final int MAX_OUTPUT_HEIGHT = 1080;
    private static final int MAX_OUTPUT_FPS = 30;
    private static final int MAX_PENDING_FRAMES = 8;
    /**
     * Measured in microseconds, as MediaCodec.dequeueOutputBuffer expects, so each wait for output
     * lasts 10 ms.
     */
    private static final long CODEC_DRAIN_TIMEOUT_US = 10_000L;
    /**
     * Used as the worker's poll timeout, so stop conditions are re-checked about twice a second
     * even when no frames arrive.
     */
    private static final long HEALTH_CHECK_INTERVAL_MS = 500L;
    /**
     * Upper bound on waiting for the encoder's end-of-stream buffer while finalizing.
     */
    private static final long FINALIZE_TIMEOUT_MS = 5_000L;

    private final Context context;
    /**
     * Posts state, completion and failure callbacks, so listeners never run on the worker thread
     * or on the frame thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File destination;
    /**
     * Sits in the destination's own directory, so publishing the file is a move within a single
     * folder.
     */
    private final File partialFile;
    private final EglBase.Context sourceEglContext;
    private final Provenance provenance;
    private final Config config;
    private final Listener listener;
    /**
     * Holds retained frames passed from onFrame to the worker; every frame taken out of it must be
     * released exactly once.
     */
    private final LinkedBlockingDeque<VideoFrame> frames;
    /**
     * Set at the start of start() and reset if validation fails; it gates onFrame and requestStop.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Becomes true once and never goes back. Afterwards onFrame drops new frames and the worker
     * finalizes as soon as the queue is empty.
     */
    private final AtomicBoolean stopping = new AtomicBoolean();

    /**
     * Written by the worker and by start(), and read from any thread. It can change before the
     * matching onState callback runs.
     */
    private volatile State state = State.IDLE;
    private volatile StopReason requestedStopReason = StopReason.USER;
    /**
     * Start time on the monotonic clock. The duration limit counts from here, so time spent
     * waiting for the first frame counts toward it.
     */
    private volatile long requestedAtElapsedMs;
    /**
     * Starts at zero, so the first check after start runs the permission and storage checks at
     * once.
     */
    private long lastHealthCheckElapsedMs;

    private PowerManager powerManager;
    private PowerManager.OnThermalStatusChangedListener thermalListener;

    /**
     * Everything from here down is touched only by the worker thread once start() returns, except
     * the thermal fields above, which start() sets.
     */
    private MediaCodec codec;
    private Surface encoderSurface;
    private EglBase encoderEgl;
    private GlRectDrawer drawer;
    private VideoFrameDrawer frameDrawer;
    private MediaMuxer muxer;
    /**
     * Set when the encoder reports its output format, at which point the muxer is started.
     */
    private int videoTrack = -1;
    private boolean muxerStarted;
    /**
     * Lets the failure path also delete the published destination when an error happens after the
     * move, for example while hashing.
     */
    private boolean filePublished;
    private int outputWidth;
    private int outputHeight;
    private int sourceWidth;
    private int sourceHeight;
    private int configuredFps;
    /**
     * Zero means no frame has been accepted yet; lastFrameCaptureNs is the last frame actually
     * drawn and is what the frame-rate limiter measures against.
     */
    private long firstFrameCaptureNs;
    private long lastFrameCaptureNs;
    /**
     * Last timestamp seen, including frames later dropped by the limiter; it keeps timestamps
     * strictly increasing.
     */
    private long lastObservedCaptureNs;
    /**
     * Counts samples written to the muxer, not frames drawn, so it trails the drawn frames while
     * output is still pending in the codec.
     */
    private long encodedFrames;
    /**
     * A value of -1 marks that no sample has been written yet.
     */
    private long firstOutputPresentationUs = -1L;
    private long lastOutputPresentationUs = -1L;
    /**
     * Wall-clock times used only for the reported duration and UTC stamps; start is set by the
     * first frame, stop just before finalizing.
     */
    private long captureStartedWallMs;
    private long captureStoppedWallMs;

    public AndurSourceVideoRecorder(
            Context context,
            File destination,
            EglBase.Context sourceEglContext,
            Provenance provenance,
            Config config,
            Listener listener
    ) {
        if (context == null
                || destination == null
                || sourceEglContext == null
                || provenance == null
                || config == null) {
            throw new IllegalArgumentException(
                    "Context, destination, source EGL context, provenance and config are required"
            );
        }
        // Keeps only the application-wide context, because the recorder outlives the call and uses
        // the context from the worker thread.
        this.context = context.getApplicationContext();
        this.destination = destination.getAbsoluteFile();
        this.partialFile = new File(
                this.destination.getParentFile(),
                this.destination.getName() + ".partial"
        );
        this.sourceEglContext = sourceEglContext;
        this.provenance = provenance;
        this.config = config;
        // A null listener is replaced by one with all default no-op methods, so later calls never
        // need a null check.
        this.listener = listener == null ? new Listener() {} : listener;
        // The Config constructor already enforces the upper bound; the min keeps the cap in place
        // here as well.
        this.frames = new LinkedBlockingDeque<>(Math.min(config.queueCapacity, MAX_PENDING_FRAMES));
    }

    /**
     * Validates the destination and starts the recording thread. Fails synchronously
     * when the destination is unsuitable or free storage is too low; the encoder is
     * set up on the first received frame.
     */
    public synchronized void start() throws IOException {
        // The compare-and-set makes a second call throw. The failure branches below reset the
        // flag, so start() can be tried again after fixing the directory or freeing space.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Recorder can only be started once");
        }
        File parent = destination.getParentFile();
        if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
            started.set(false);
            throw new IOException("Recording directory must already exist and be writable");
        }
        if (destination.exists() || partialFile.exists()) {
            started.set(false);
            throw new IOException("Recording destination already exists");
        }
        if (!hasStorageHeadroom()) {
            started.set(false);
            throw new IOException("Not enough free storage for recording");
        }

        // Set before the thermal listener is registered and before the worker starts, so both
        // duration checks have a valid baseline.
        requestedAtElapsedMs = SystemClock.elapsedRealtime();
        state = State.WAITING_FOR_SOURCE;
        // This can already request a THERMAL stop. The worker then sees a stop with an empty queue
        // and no encoder, and the recording fails with "No camera frames were recorded".
        registerThermalStop();
        notifyState(State.WAITING_FOR_SOURCE, "Waiting for Andur camera frames");
        // A daemon thread does not keep the process alive on its own.
        Thread worker = new Thread(this::recordLoop, "AndurSourceVideoRecorder");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Frames before start() or after any stop request are ignored without being retained.
        if (frame == null || !started.get() || stopping.get()) {
            return;
        }
        // The producer side also enforces the limit, so frames stop entering the queue even while
        // the worker is busy.
        if (SystemClock.elapsedRealtime() - requestedAtElapsedMs >= config.maxDurationMs) {
            requestStop(StopReason.MAX_DURATION);
            return;
        }
        // Retained for the queue; the worker, or releaseQueuedFrames, balances this with a
        // release.
        frame.retain();
        if (frames.offerLast(frame)) {
            return;
        }

        // When the queue is full, the oldest pending frame is dropped so that the newest one is
        // kept. With capacity 3, a fourth waiting frame evicts the first.
        VideoFrame oldest = frames.pollFirst();
        if (oldest != null) {
            oldest.release();
        }
        // The retry can still fail if another thread filled the slot in the meantime; the frame is
        // released so its reference is not held.
        if (!frames.offerLast(frame)) {
            frame.release();
        }
    }

    /**
     * Requests a USER stop; it does nothing before start() or once a stop is pending, and does not
     * wait for finalization.
     */
    public void stop() {
        requestStop(StopReason.USER);
    }

    public void stop(StopReason reason) {
        if (reason == null) {
            throw new IllegalArgumentException("Stop reason is required");
        }
        requestStop(reason);
    }

    public State getState() {
        return state;
    }

    public boolean isRecording() {
        return state == State.RECORDING;
    }

    /**
     * Ends the recording with SESSION_ENDED unless another reason came first; finalization still
     * finishes on the worker afterward.
     */
    @Override
    public void close() {
        requestStop(StopReason.SESSION_ENDED);
    }

    /**
     * Worker body. It alternates stop checks, frame polling, encoding and draining until a stop is
     * requested and the queue is empty, then finalizes. Any throwable turns the run into a
     * failure.
     */
    private void recordLoop() {
        Throwable failure = null;
        try {
            while (true) {
                // Frames queued before the stop are still encoded before finalizing, because this
                // branch waits until the queue is empty.
                if (stopping.get() && frames.isEmpty()) {
                    state = State.FINALIZING;
                    notifyState(State.FINALIZING, "Finalizing video evidence");
                    // A stop before any frame reached the encoder counts as a failure, so a stop
                    // with no frames never reports completion with an empty file. Frames already
                    // submitted but not yet drained are finalized below.
                    if (codec == null || firstFrameCaptureNs == 0L) {
                        throw new IOException("No camera frames were recorded");
                    }
                    // Taken before the end-of-stream drain, so the time spent finalizing is not
                    // part of the reported duration.
                    captureStoppedWallMs = System.currentTimeMillis();
                    finishEncoder();
                    RecordingResult result = buildResult();
                    state = State.COMPLETE;
                    notifyState(State.COMPLETE, "Recording finalized");
                    // The result is built before the callback is posted, so the listener receives
                    // data that is already complete and hashed.
                    mainHandler.post(() -> {
                        try {
                            listener.onCompleted(result, requestedStopReason);
                        } catch (RuntimeException ignored) {
                            // Listener failures cannot alter the completed recording.
                        }
                    });
                    return;
                }

                // Checked before each poll so a stop found here is seen at the top of the next
                // iteration.
                checkStopConditions();
                VideoFrame frame = frames.poll(HEALTH_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
                if (frame != null) {
                    try {
                        encode(frame);
                    } finally {
                        // Released even when encode throws, so each frame's retain from onFrame is
                        // matched.
                        frame.release();
                    }
                }
                // Pulls out any output the codec finished while the worker waited, even when no
                // new frame arrived.
                if (codec != null) {
                    drainEncoder(false);
                }
            }
        } catch (Throwable error) {
            // Records ERROR only if no other stop was pending, so onFailure may report an earlier
            // reason such as USER or THERMAL.
            requestStop(StopReason.ERROR);
            failure = error;
            state = State.FAILED;
            notifyState(State.FAILED, error.getMessage() == null ? "Recording failed" : error.getMessage());
            final String message = error.getMessage() == null
                    ? error.getClass().getSimpleName()
                    : error.getMessage();
            mainHandler.post(() -> {
                try {
                    listener.onFailure(message, requestedStopReason);
                } catch (RuntimeException ignored) {
                    // Preserve the original codec/storage failure.
                }
            });
        } finally {
            // Runs on success and on failure. After finishEncoder has already released everything,
            // releaseEncoder finds every field null and does nothing.
            releaseQueuedFrames();
            releaseEncoder();
            unregisterThermalStop();
            // Removes the unfinished file, and also the destination if the move had already
            // happened before the failure.
            if (failure != null) {
                partialFile.delete();
                if (filePublished) {
                    destination.delete();
                }
            }
        }
    }

    /**
     * Requests stops for the duration limit on every call, and for lost camera permission or low
     * storage at most once per second.
     */
    private void checkStopConditions() {
        long now = SystemClock.elapsedRealtime();
        if (now - requestedAtElapsedMs >= config.maxDurationMs) {
            requestStop(StopReason.MAX_DURATION);
        }
        if (now - lastHealthCheckElapsedMs >= 1_000L) {
            lastHealthCheckElapsedMs = now;
            if (context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestStop(StopReason.PERMISSION_LOST);
            }
            if (!hasStorageHeadroom()) {
                requestStop(StopReason.LOW_STORAGE);
            }
        }
    }

    /**
     * Called on the worker for every queued frame. It checks the frame against the encoder's size,
     * builds the encoder if needed, limits the frame rate, computes a presentation time relative
     * to the first recorded frame, and draws the frame into the encoder surface.
     */
    private void encode(VideoFrame frame) throws IOException {
        int frameWidth = frame.getRotatedWidth();
        int frameHeight = frame.getRotatedHeight();
        if (codec != null) {
            // After setup, a frame smaller than the output or off its aspect ratio by more than 1%
            // ends the recording. With a 1920×1072 output, a 1280×720 frame stops it, while a
            // 2560×1440 frame, about 0.7% off, is drawn scaled down.
            if (frameWidth < outputWidth
                    || frameHeight < outputHeight
                    || !aspectClose(outputWidth, outputHeight, frameWidth, frameHeight)) {
                requestStop(StopReason.SOURCE_CHANGED);
                return;
            }
        }
        if (codec == null) {
            initializeEncoder(frame);
        }
        // Only the first frame that gets this far starts the wall-clock timer and switches the
        // state to RECORDING.
        if (captureStartedWallMs == 0L) {
            captureStartedWallMs = System.currentTimeMillis();
            sourceWidth = frame.getRotatedWidth();
            sourceHeight = frame.getRotatedHeight();
            state = State.RECORDING;
            notifyState(
                    State.RECORDING,
                    outputWidth + "×" + outputHeight + " · video only"
            );
        }

        // A missing or non-increasing camera timestamp is replaced by System.nanoTime(), and if
        // that is still not later, by one nanosecond past the last one seen, so capture times
        // always increase.
        long captureNs = frame.getTimestampNs();
        if (captureNs <= 0L || (lastObservedCaptureNs > 0L && captureNs <= lastObservedCaptureNs)) {
            captureNs = System.nanoTime();
            if (lastObservedCaptureNs > 0L && captureNs <= lastObservedCaptureNs) {
                captureNs = lastObservedCaptureNs + 1L;
            }
        }
        lastObservedCaptureNs = captureNs;

        // Frames closer together than one output interval to the last drawn frame are skipped. At
        // 30 fps the interval is 33,333,333 ns, so from a 60 fps source arriving every 16.7 ms,
        // the frames at 0 and 33.4 ms are drawn and the one at 16.7 ms is skipped.
        long frameIntervalNs = TimeUnit.SECONDS.toNanos(1L) / Math.max(1, configuredFps);
        if (lastFrameCaptureNs > 0L && captureNs - lastFrameCaptureNs < frameIntervalNs) {
            return;
        }

        if (firstFrameCaptureNs == 0L) {
            firstFrameCaptureNs = captureNs;
        }
        // The first drawn frame gets presentation time 0, and later frames get their capture
        // offset from it.
        long presentationNs = captureNs - firstFrameCaptureNs;
        if (presentationNs <= 0L && encodedFrames > 0L) {
            presentationNs = (lastFrameCaptureNs - firstFrameCaptureNs) + 1L;
        }
        lastFrameCaptureNs = captureNs;

        // The encoder's EGL surface must be current on this thread before drawing. The identity
        // matrix and a viewport of the output size stretch the frame, rotation included, to fill
        // the encoder surface.
        encoderEgl.makeCurrent();
        GLES20.glViewport(0, 0, outputWidth, outputHeight);
        frameDrawer.drawFrame(
                frame,
                drawer,
                new Matrix(),
                0,
                0,
                outputWidth,
                outputHeight
        );
        // The relative time passed with the swap becomes the frame's presentation time on the
        // encoder surface; draining right away keeps codec output from backing up.
        encoderEgl.swapBuffers(presentationNs);
        drainEncoder(false);
    }

    /**
     * Tries each hardware AVC encoder that takes surface input and can hold the first frame's size
     * without upscaling. The first candidate that configures successfully is kept, and its output
     * size and source size are recorded.
     */
    private void initializeEncoder(VideoFrame firstFrame) throws IOException {
        int frameWidth = firstFrame.getRotatedWidth();
        int frameHeight = firstFrame.getRotatedHeight();
        if (frameWidth <= 0 || frameHeight <= 0) {
            throw new IOException("Camera produced invalid frame dimensions");
        }

        IOException lastError = null;
        List<MediaCodecInfo> candidates = new ArrayList<>();
        // Keeps only hardware encoders that list video/avc, in the order MediaCodecList reports
        // them.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : codecList.getCodecInfos()) {
            if (!info.isEncoder() || !isHardwareEncoder(info)) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (AVC.equalsIgnoreCase(type)) {
                    candidates.add(info);
                    break;
                }
            }
        }

        // A candidate is skipped when it lacks surface input, a usable size or a usable frame
        // rate.
        for (MediaCodecInfo candidate : candidates) {
            try {
                MediaCodecInfo.CodecCapabilities capabilities =
                        candidate.getCapabilitiesForType(AVC);
                if (!supportsSurfaceInput(capabilities)) {
                    continue;
                }
                MediaCodecInfo.VideoCapabilities videoCapabilities =
                        capabilities.getVideoCapabilities();
                int[] size = chooseSupportedSize(
                        videoCapabilities,
                        frameWidth,
                        frameHeight
                );
                if (size == null) {
                    continue;
                }
                int supportedFps = chooseSupportedRate(
                        videoCapabilities,
                        size[0],
                        size[1]
                );
                if (supportedFps < 1) {
                    continue;
                }
                configureEncoder(
                        candidate,
                        size[0],
                        size[1],
                        supportedFps
                );
                outputWidth = size[0];
                outputHeight = size[1];
                sourceWidth = frameWidth;
                sourceHeight = frameHeight;
                return;
            } catch (Exception error) {
                // Anything left half-built by the failed candidate is released before the next
                // attempt; only the most recent error is kept.
                lastError = new IOException("Hardware AVC encoder setup failed", error);
                releaseEncoder();
            }
        }
        // The error from the last failed setup takes priority over the generic message about
        // having no usable encoder.
        if (lastError != null) {
            throw lastError;
        }
        throw new IOException(
                "No supported hardware AVC surface encoder can record the source dimensions " +
                        "without upscaling"
        );
    }

    /**
     * Creates, configures and starts the codec, then builds an EGL context that shares the source
     * context so frame textures can be drawn onto the codec's input surface, and opens the muxer
     * on the partial file.
     */
    private void configureEncoder(
            MediaCodecInfo info,
            int width,
            int height,
            int supportedFps
    ) throws IOException {
        codec = MediaCodec.createByCodecName(info.getName());
        configuredFps = supportedFps;
        MediaFormat format = MediaFormat.createVideoFormat(AVC, width, height);
        format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        );
        // Allows width×height×fps/8 bits per second, clamped to 1.5–12 Mbit/s. For example,
        // 1920×1080×30/8 gives 7,776,000, while 640×480×30/8 gives 1,152,000 and is raised to
        // 1,500,000. At the 1920×1080×30 maximum the product stays within int range.
        int bitrate = Math.min(12_000_000, Math.max(1_500_000, width * height * supportedFps / 8));
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, supportedFps);
        // Requests a key frame every 2 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        try {
            format.setInteger(
                    MediaFormat.KEY_BITRATE_MODE,
                    MediaCodecInfo.EncoderCapabilities
                            .BITRATE_MODE_VBR
            );
        } catch (RuntimeException ignored) {
            // The bitrate mode is optional; the encoder default is used otherwise.
        }

        // MediaCodec permits createInputSurface only between configure and start, so the order of
        // these three calls is required.
        codec.configure(
                format,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE
        );
        encoderSurface = codec.createInputSurface();
        codec.start();

        // Uses a recordable EGL config sharing the source context, and must be current before the
        // drawers create their GL objects.
        encoderEgl = EglBase.create(sourceEglContext, EglBase.CONFIG_RECORDABLE);
        encoderEgl.createSurface(encoderSurface);
        encoderEgl.makeCurrent();
        drawer = new GlRectDrawer();
        frameDrawer = new VideoFrameDrawer();
        // Creating the muxer creates the partial file; nothing is written to it until the output
        // format arrives and the muxer starts.
        muxer = new MediaMuxer(partialFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Moves every available encoded buffer into the muxer. Without endOfStream it returns at the
     * first empty wait of up to 10 ms. With endOfStream it keeps waiting until the end-of-stream
     * buffer arrives, or throws after 5 seconds.
     */
    private void drainEncoder(boolean endOfStream) throws IOException {
        if (codec == null) {
            return;
        }
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        long deadlineNs = endOfStream
                ? System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(FINALIZE_TIMEOUT_MS)
                : 0L;

        while (true) {
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_DRAIN_TIMEOUT_US);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // The deadline is checked only after an empty wait, so finalizing can run a little
                // past 5 seconds.
                if (!endOfStream || System.nanoTime() >= deadlineNs) {
                    break;
                }
                continue;
            }
            // The muxer track can only be added from the codec's output format, and the muxer
            // cannot be started a second time.
            if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new IOException("Encoder changed output format more than once");
                }
                videoTrack = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
                continue;
            }
            if (outputIndex < 0) {
                continue;
            }
            ByteBuffer encoded = codec.getOutputBuffer(outputIndex);
            if (encoded == null) {
                codec.releaseOutputBuffer(outputIndex, false);
                throw new IOException("Encoder returned an empty output buffer");
            }
            // Codec configuration data is carried by the output format passed to addTrack, so such
            // buffers are not written as samples.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                bufferInfo.size = 0;
            }
            if (bufferInfo.size > 0) {
                // Writing a sample before the muxer has started is treated as a fatal encoder
                // error.
                if (!muxerStarted) {
                    codec.releaseOutputBuffer(outputIndex, false);
                    throw new IOException("Encoder emitted video before its output format");
                }
                // Limits the buffer to the valid bytes described by bufferInfo before passing it
                // to the muxer.
                encoded.position(bufferInfo.offset);
                encoded.limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(videoTrack, encoded, bufferInfo);
                encodedFrames++;
                if (firstOutputPresentationUs < 0L) {
                    firstOutputPresentationUs = bufferInfo.presentationTimeUs;
                }
                lastOutputPresentationUs = bufferInfo.presentationTimeUs;
            }
            // The flag is read before the buffer is released, and a buffer carrying it ends the
            // drain even if it is empty.
            boolean outputEnded = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            codec.releaseOutputBuffer(outputIndex, false);
            if (outputEnded) {
                return;
            }
        }
        // Reached only when the deadline expired without an end-of-stream buffer.
        if (endOfStream) {
            throw new IOException("Timed out while finalizing MP4 encoder output");
        }
    }

    /**
     * Ends input, drains the rest of the output, finalizes the muxer, releases the encoder, checks
     * the file, and then moves it to the destination, which must not already exist.
     */
    private void finishEncoder() throws IOException {
        // signalEndOfInputStream is called with the encoder's EGL context current on the worker
        // thread.
        encoderEgl.makeCurrent();
        codec.signalEndOfInputStream();
        drainEncoder(true);
        // Saved before the call, because both finishMuxerStrictly and releaseEncoder reset
        // muxerStarted.
        boolean startedMuxer = muxerStarted;
        if (startedMuxer) {
            finishMuxerStrictly();
        }
        releaseEncoder();
        if (!startedMuxer) {
            throw new IOException("MP4 muxer did not receive an encoded video track");
        }
        // A missing or zero-length partial file fails the recording before anything is published.
        if (!partialFile.isFile() || partialFile.length() <= 0L) {
            throw new IOException("Finalized MP4 is empty");
        }
        try {
            // Files.move without REPLACE_EXISTING fails if the destination appeared during
            // recording, rather than overwriting it.
            Files.move(partialFile.toPath(), destination.toPath());
        } catch (IOException error) {
            throw new IOException("Could not publish finalized MP4 without replacing another file", error);
        }
        filePublished = true;
    }

    /**
     * Average fps comes from encoded presentation times, duration from wall-clock times, and size
     * and hash from the published file.
     */
    private RecordingResult buildResult() throws IOException {
        long encodedSpanUs = Math.max(
                1L,
                lastOutputPresentationUs - firstOutputPresentationUs
        );
        // Frames minus one, divided by the span between the first and last samples. For example,
        // 151 samples over 5,000,000 µs give 150 × 1,000,000 / 5,000,000 = 30.0. One or zero
        // samples give 0.0.
        double averageFps = encodedFrames <= 1L
                ? 0.0
                : ((double) (encodedFrames - 1L) * 1_000_000.0) / encodedSpanUs;
        // Clamped to at least 1 ms, so a result never reports zero duration.
        long wallDurationMs = Math.max(1L, captureStoppedWallMs - captureStartedWallMs);
        return new RecordingResult(
                destination,
                outputWidth,
                outputHeight,
                sourceWidth,
                sourceHeight,
                averageFps,
                encodedFrames,
                wallDurationMs,
                utc(captureStartedWallMs),
                utc(captureStoppedWallMs),
                provenance,
                destination.length(),
                sha256(destination)
        );
    }

    /**
     * Finalizes the muxer and reports its errors rather than swallowing them. The MP4 is only
     * complete after stop() succeeds, and release is attempted even when stop fails.
     */
    private void finishMuxerStrictly() throws IOException {
        MediaMuxer finishingMuxer = muxer;
        if (finishingMuxer == null || !muxerStarted) {
            throw new IOException("MP4 muxer was not started");
        }

        IOException failure = null;
        try {
            finishingMuxer.stop();
        } catch (RuntimeException error) {
            failure = new IOException("MP4 muxer could not finalize the recording", error);
        }
        try {
            finishingMuxer.release();
        } catch (RuntimeException error) {
            if (failure == null) {
                failure = new IOException("MP4 muxer could not release the recording", error);
            }
        }
        // Clearing the fields keeps releaseEncoder from stopping or releasing this muxer a second
        // time.
        muxer = null;
        muxerStarted = false;
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Tears down the renderer, EGL, codec, input surface and muxer, in that order, ignoring errors
     * and nulling each field. It runs after a failed candidate, after finalizing and in the
     * worker's finally block, and repeated calls do nothing.
     */
    private void releaseEncoder() {
        if (frameDrawer != null) {
            try {
                frameDrawer.release();
            } catch (RuntimeException ignored) {
                // Best-effort renderer cleanup.
            }
            frameDrawer = null;
        }
        if (drawer != null) {
            try {
                drawer.release();
            } catch (RuntimeException ignored) {
                // Best-effort renderer cleanup.
            }
            drawer = null;
        }
        if (encoderEgl != null) {
            try {
                if (encoderEgl.hasSurface()) {
                    encoderEgl.releaseSurface();
                }
            } catch (RuntimeException ignored) {
                // Best-effort GL cleanup.
            }
            try {
                encoderEgl.release();
            } catch (RuntimeException ignored) {
                // Best-effort GL cleanup.
            }
            encoderEgl = null;
        }
        if (codec != null) {
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
                // Codec failed before normal stop; destroy best effort.
            }
            try {
                codec.release();
            } catch (RuntimeException ignored) {
                // Best-effort codec cleanup.
            }
            codec = null;
        }
        if (encoderSurface != null) {
            try {
                encoderSurface.release();
            } catch (RuntimeException ignored) {
                // Best-effort surface cleanup.
            }
            encoderSurface = null;
        }
        // Reached only when finishMuxerStrictly did not run, such as on failure, where the partial
        // file is deleted afterward anyway.
        if (muxer != null) {
            try {
                if (muxerStarted) {
                    muxer.stop();
                }
            } catch (RuntimeException ignored) {
                // Partial output is removed by the caller.
            }
            try {
                muxer.release();
            } catch (RuntimeException ignored) {
                // Best-effort muxer cleanup.
            }
            muxer = null;
            muxerStarted = false;
        }
    }

    /**
     * Picks the largest output size that keeps the source aspect within 1%, fits the configured
     * box and the 1920×1080 cap, never exceeds the source, matches the codec's alignments and
     * supported sizes, and has at least one supported frame rate. Returns null if none qualifies.
     */
    private int[] chooseSupportedSize(
            MediaCodecInfo.VideoCapabilities capabilities,
            int sourceWidth,
            int sourceHeight
    ) {
        // The configured box's longer side is the landscape width limit and its shorter side the
        // height limit.
        int maxAreaWidth = Math.min(
                Math.max(config.maxWidth, config.maxHeight),
                MAX_OUTPUT_WIDTH
        );
        int maxAreaHeight = Math.min(
                Math.min(config.maxWidth, config.maxHeight),
                MAX_OUTPUT_HEIGHT
        );
        // For a portrait source the limits swap. With defaults, a 1080×1920 source gets a width
        // limit of 1080 and a height limit of 1920.
        boolean portrait = sourceHeight > sourceWidth;
        int widthLimit = portrait ? maxAreaHeight : maxAreaWidth;
        int heightLimit = portrait ? maxAreaWidth : maxAreaHeight;
        // One scale fits the source inside both limits, so the capped size keeps the source's
        // aspect ratio: a 1600×1200 source is capped to 1440×1080.
        double fit = Math.min(1.0, Math.min(
                Math.min(widthLimit, portrait ? MAX_OUTPUT_HEIGHT : MAX_OUTPUT_WIDTH) / (double) sourceWidth,
                Math.min(heightLimit, portrait ? MAX_OUTPUT_WIDTH : MAX_OUTPUT_HEIGHT) / (double) sourceHeight
        ));
        int widthCap = (int) Math.floor(sourceWidth * fit);
        int heightCap = (int) Math.floor(sourceHeight * fit);
        int widthStep = capabilities.getWidthAlignment();
        int heightStep = capabilities.getHeightAlignment();
        // Tries 81 scales from 1.0 down to 0.0 in steps of 0.0125, each floored to the codec's
        // alignment. With a 1920×1080 cap and a height alignment of 16, the first step gives
        // 1920×1072, which is 0.75% off 16:9 and is accepted if the codec supports it.
        for (int step = 0; step <= 80; step++) {
            double scale = 1.0 - (0.0125 * step);
            int width = floorAligned((int) Math.floor(widthCap * scale), widthStep);
            int height = floorAligned((int) Math.floor(heightCap * scale), heightStep);
            if (width < widthStep || height < heightStep) {
                continue;
            }
            // Rejects any size larger than the source in either dimension.
            if (width > sourceWidth || height > sourceHeight) {
                continue;
            }
            if (!capabilities.getSupportedWidths().contains(width)
                    || !capabilities.getSupportedHeights().contains(height)) {
                continue;
            }
            // Alignment flooring is the step most likely to push the aspect ratio past the 1%
            // tolerance.
            if (!aspectClose(width, height, sourceWidth, sourceHeight)) {
                continue;
            }
            // The size is accepted only if some frame rate is supported for it, which is the same
            // condition initializeEncoder checks next.
            int fps = chooseSupportedRate(capabilities, width, height);
            if (fps > 0
                    && capabilities.areSizeAndRateSupported(
                    width,
                    height,
                    fps
            )
            ) {
                return new int[]{width, height};
            }
        }
        return null;
    }

    /**
     * Returns the highest whole frame rate from the configured maximum downward that the codec
     * supports at this size, or 0. For example, with a maximum of 30 and a reported upper rate of
     * 24.7, the search starts at 24.
     */
    private int chooseSupportedRate(
            MediaCodecInfo.VideoCapabilities capabilities,
            int width,
            int height
    ) {
        int requestedFps = Math.min(config.maxFps, MAX_OUTPUT_FPS);
        Range<Double> range;
        try {
            // getSupportedFrameRatesFor throws IllegalArgumentException for a size the codec does
            // not support, which is treated here as no usable rate.
            range = capabilities.getSupportedFrameRatesFor(width, height);
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
        int upperFps = Math.min(
                requestedFps,
                (int) Math.floor(range.getUpper())
        );
        // Walks down one frame per second at a time, since the reported range can include rates
        // that areSizeAndRateSupported rejects.
        for (int fps = upperFps; fps >= 1; fps--) {
            if (capabilities.areSizeAndRateSupported(
                    width,
                    height,
                    fps
            )) {
                return fps;
            }
        }
        return 0;
    }

    /**
     * Relative aspect-ratio difference of at most 1%. For a 1920×1080 source (1.7778), 1920×1072
     * (1.7910) is about 0.75% off and passes.
     */
    private static boolean aspectClose(
            int encodedWidth,
            int encodedHeight,
            int sourceWidth,
            int sourceHeight
    ) {
        double sourceRatio = (double) sourceWidth / (double) sourceHeight;
        double encodedRatio = (double) encodedWidth / (double) encodedHeight;
        return Math.abs(sourceRatio - encodedRatio) / sourceRatio <= 0.01;
    }

    /**
     * Rounds down to a multiple of the alignment: 1080 with 16 gives 1072. An alignment below 1 is
     * treated as 1.
     */
    private static int floorAligned(int value, int alignment) {
        int safeAlignment = Math.max(1, alignment);
        return value - (value % safeAlignment);
    }

    /**
     * Surface input is required because frames are drawn with EGL rather than copied into codec
     * input buffers.
     */
    private static boolean supportsSurfaceInput(MediaCodecInfo.CodecCapabilities capabilities) {
        for (int colorFormat : capabilities.colorFormats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }

    /**
     * From Android Q the platform's own flag decides. Before that, names containing the listed
     * software markers are excluded.
     */
    private static boolean isHardwareEncoder(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName().toLowerCase(Locale.ROOT);
        return !name.contains("google")
                && !name.contains("software")
                && !name.startsWith("c2.android.");
    }

    /**
     * Synchronized so that concurrent callers, such as the frame thread, the worker and the
     * main-thread thermal listener, keep only the first reason. It does nothing before start().
     */
    private synchronized void requestStop(StopReason reason) {
        if (!started.get() || stopping.get()) {
            return;
        }
        requestedStopReason = reason;
        stopping.set(true);
    }

    /**
     * Requires strictly more usable space than the configured minimum; a missing parent directory
     * counts as having no headroom.
     */
    private boolean hasStorageHeadroom() {
        File directory = destination.getParentFile();
        return directory != null
                && directory.isDirectory()
                && directory.getUsableSpace() > config.minimumFreeBytes;
    }

    /**
     * On Android Q and later, thermal status SEVERE or worse requests a THERMAL stop. The listener
     * runs on the main executor, and a failed registration leaves thermalListener null so there is
     * nothing to unregister.
     */
    private void registerThermalStop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        thermalListener = status -> {
            if (status >= PowerManager.THERMAL_STATUS_SEVERE) {
                requestStop(StopReason.THERMAL);
            }
        };
        try {
            powerManager.addThermalStatusListener(context.getMainExecutor(), thermalListener);
        } catch (RuntimeException ignored) {
            thermalListener = null;
        }
        try {
            // The current status is also read directly, so a device that is already hot stops even
            // if the listener could not be registered.
            if (powerManager.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE) {
                requestStop(StopReason.THERMAL);
            }
        } catch (RuntimeException ignored) {
            // The listener remains active where available.
        }
    }

    /**
     * Called from the worker's finally block and clears the fields whether or not removal
     * succeeded.
     */
    private void unregisterThermalStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && powerManager != null
                && thermalListener != null) {
            try {
                powerManager.removeThermalStatusListener(thermalListener);
            } catch (RuntimeException ignored) {
                // Listener cleanup must never mask recording completion.
            }
        }
        thermalListener = null;
        powerManager = null;
    }

    /**
     * Releases each frame still queued, balancing the retain done in onFrame.
     */
    private void releaseQueuedFrames() {
        while (true) {
            VideoFrame frame = frames.pollFirst();
            if (frame == null) {
                return;
            }
            frame.release();
        }
    }

    /**
     * The state and message are captured when the task is posted, so the listener sees each
     * transition in order even if the field has since moved on.
     */
    private void notifyState(State state, String message) {
        mainHandler.post(() -> {
            try {
                listener.onState(state, message);
            } catch (RuntimeException ignored) {
                // Keep recording independent of listener failures.
            }
        });
    }

    /**
     * Formats epoch milliseconds as ISO-8601 UTC with milliseconds. A new formatter is created for
     * each call, so no SimpleDateFormat instance is ever shared.
     */
    private static String utc(long wallMs) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.ROOT
        );
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(wallMs));
    }

    /**
     * Rejects null, empty or whitespace-only values and returns the trimmed text.
     */
    private static String requireText(String value, String fieldName) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(fieldName + " is required");
        }
        return value.trim();
    }

    /**
     * Streams the file through SHA-256 in 64 KiB reads and returns the digest as 64 lowercase
     * hexadecimal characters.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte value : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
    }
}
