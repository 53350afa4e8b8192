/*
 * Runs one WebRTC live session with HTTP signaling, in one of three roles: OWNER and VIEWER make
 * the offer and receive video, while SENSOR answers and sends its camera video and microphone
 * audio. Outgoing SDP and ICE are POSTed with retries, and incoming signals are polled every 700
 * ms from a sequence cursor. All of this runs on the single-thread executor `io`, which also
 * orders camera-switch and recording state changes. One process-wide factory, EGL context and
 * audio device module are shared by all sessions, and an ordered data channel carries JSON
 * camera-control messages. On the sensor, incident recording steps the capturer through supported
 * formats until a frame of the requested size arrives, attaches a recorder as a video sink, and
 * restores the earlier format afterwards. finish runs once, lets an attached recorder finalize
 * first, then releases everything and reports onEnded.
 */
package eu.jaldeza.security.live;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Public methods may be called from any thread; most of them only queue work on `io`, and once the
 * session has closed the rejected call is ignored or, for the recording methods, reported as a
 * failure.
 */
public final class ValveLiveSession {
    /**
     * OWNER and VIEWER send the offer and get receive-only video; OWNER also sends its microphone,
     * while VIEWER adds an empty send-receive audio transceiver and mutes received audio. SENSOR
     * answers, streams its camera and microphone, and is the only role that records or serves
     * camera-control requests.
     */
    public enum Role { OWNER, VIEWER, SENSOR }

    /**
     * Receives each recording_status message an OWNER gets over the camera channel, on the main
     * thread and only while the session is still open.
     */
    public interface RecordingStatusObserver { void onRecordingStatus(JSONObject status); }

    /**
     * Every callback is posted to the main looper; onConnected can arrive more than once, since
     * both the CONNECTED and COMPLETED ICE states post it.
     */
    public interface Listener {
        void onState(String message);
        void onConnected();
        default void onFirstFrame() {}
        default void onOwnerSignal() {}
        default void onRemoteAudioTrack() {}
        default void onCameraChannels(JSONObject report) {}
        default void onCameraChannelResult(JSONObject result) {}
        void onEnded(String reason);
    }

    /**
     * Outcome of incident recording: onReady after a recorder has started on a confirmed source
     * format, then onStopped or onFailed once the recorder is finalized and the camera format
     * restore has settled. Calls arrive on the main thread, except the timeout fallback in
     * deliverSessionRecordingOutcome, which calls onFailed from the finalizer thread.
     */
    public interface RecordingCaptureCallback {
        void onReady(AndurSourceVideoRecorder recorder, int sourceWidth,
                int sourceHeight, int sourceFramerate);
        void onStopped(AndurSourceVideoRecorder.State state, String detail);
        void onFailed(String reason);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Guards the lazy, once-per-process creation of the shared WebRTC objects below; none of them
     * is disposed when a session ends, so later sessions reuse them.
     */
    private static final Object INIT_LOCK = new Object();
    /**
     * Holds sessions from initializeWebRtc until releaseSessionResources; the shared audio
     * module's error callbacks cannot tell sessions apart, so they report to every session in this
     * set.
     */
    private static final Set<ValveLiveSession> ACTIVE_SESSIONS = ConcurrentHashMap.newKeySet();
    private static boolean initialized;
    private static EglBase sharedEgl;
    private static PeerConnectionFactory sharedFactory;
    private static JavaAudioDeviceModule sharedAudioDeviceModule;

    private final Context context;
    private final String baseUrl;
    private final String token;
    private final String sessionId;
    private final Role role;
    private final JSONArray iceJson;
    private final SurfaceViewRenderer renderer;
    private final Listener listener;
    private final boolean cameraChannelControlEnabled;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread: signaling, camera-control handling, format probing and recording steps
     * run here one at a time, and scheduled timeouts land here too. A blocking poll holds it for
     * up to the 12-second call timeout, delaying the other tasks. After finish calls shutdownNow,
     * execute throws RejectedExecutionException, which callers catch.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    /**
     * callTimeout bounds the whole call, from connecting through reading the body, for both the
     * polls and the posts.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().callTimeout(12, TimeUnit.SECONDS).build();
    /**
     * Flipped once by finish; loops, retries and callbacks check it before doing work.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Fed to the sensor's watchdog check in pollSignals.
     */
    private final AtomicBoolean mediaConnected = new AtomicBoolean();
    /**
     * Remote candidates that arrive before the remote description is set; addIceCandidate needs
     * that description, so they are added in remoteDescriptionApplied.
     */
    private final List<IceCandidate> pendingIce = new ArrayList<>();
    /**
     * Local candidates gathered by an offering role before the answer is applied; a SENSOR sends
     * its own at once.
     */
    private final List<IceCandidate> pendingOwnerIce = new ArrayList<>();
    private final AtomicBoolean remoteAudioSeen = new AtomicBoolean();
    private final AtomicBoolean firstVideoFrameSeen = new AtomicBoolean();
    /**
     * Sequence cursor sent as after_seq; it only moves forward, taking next_seq from each poll.
     */
    private long afterSeq;
    private long startedAtElapsed;
    /**
     * Starts at zero, so the first eligible poll sends a keepalive unless the device booted less
     * than 15 s earlier.
     */
    private long lastKeepalive;
    /**
     * Set on io once the remote SDP is applied; gates both candidate queues.
     */
    private boolean remoteDescriptionSet;
    /**
     * Created in start from the start time; a SENSOR consults it on each poll and refreshes it on
     * every owner signal or camera-channel message.
     */
    private LiveWatchdog watchdog;

    private EglBase egl;
    private PeerConnectionFactory factory;
    private PeerConnection peer;
    private JavaAudioDeviceModule audioDeviceModule;
    private AudioManager audioManager;
    /**
     * Audio route as it was before routeAudioToSpeaker changed it, put back by restoreAudioRoute;
     * selectedCommunicationSpeaker tells whether setCommunicationDevice succeeded.
     */
    private int previousAudioMode;
    private boolean previousSpeaker;
    private AudioDeviceInfo previousCommunicationDevice;
    private boolean selectedCommunicationSpeaker;
    /**
     * Created by an offering role in buildPeer or received by the SENSOR in onDataChannel; stays
     * null when camera control is off.
     */
    private DataChannel cameraDataChannel;
    /**
     * Filled by sendCameraChannelReport with at most one camera per facing; facing is "front" or
     * "back", and the id map sends each device name to itself.
     */
    private final Map<String, String> cameraFacingByName = new LinkedHashMap<>();
    private final Map<String, String> cameraIdByName = new LinkedHashMap<>();
    /**
     * Empty strings mean no known camera and no switch in progress; volatile because the WebRTC
     * frame thread reads them.
     */
    private volatile String activeCameraName = "";
    private volatile String pendingCameraRequestId = "";
    private volatile String pendingCameraName = "";
    /**
     * True once the capturer reports it reached the target facing; the switch still completes only
     * when a later frame arrives.
     */
    private volatile boolean pendingCameraSwitchDone;
    /**
     * Timestamp of the last frame before the switch began; only newer frames can confirm the
     * switch.
     */
    private volatile long pendingSwitchStartedNs;
    /**
     * Same kind of baseline for a pending format change: frames at or before this timestamp never
     * confirm awaitingCaptureProfile.
     */
    private volatile long awaitingCaptureSinceNs;
    private volatile RecordingStatusObserver recordingStatusObserver;
    /**
     * Format the capturer is known to deliver; it matches the initial startCapture call, is
     * replaced when a frame confirms a new profile, and is saved as the format to restore after
     * recording.
     */
    private CaptureProfile activeCaptureProfile = new CaptureProfile(960, 540, 20);
    /**
     * WebRTC calls these on its own threads; work that touches signaling state is moved to io
     * through runSignaling.
     */
    private final class PeerObserver implements PeerConnection.Observer {
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            // CONNECTED and COMPLETED both count as media flowing, and the status text depends on
            // whether remote audio was already seen. FAILED ends the session, while DISCONNECTED
            // and the other states are left alone.
            if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
                mediaConnected.set(true); postState(remoteAudioSeen.get() ? "Live · remote audio track received" : "Live · media connected; waiting for audio"); main.post(listener::onConnected);
            } else if (state == PeerConnection.IceConnectionState.FAILED) fail("Media connection failed");
        }
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
        /**
         * A SENSOR sends candidates as they come; an offering role holds them until the answer is
         * applied, and remoteDescriptionApplied then sends them.
         */
        @Override public void onIceCandidate(IceCandidate c) { runSignaling(() -> { if (role == Role.SENSOR || remoteDescriptionSet) sendIce(c); else pendingOwnerIce.add(c); }); }
        @Override public void onIceCandidatesRemoved(IceCandidate[] c) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        @Override public void onDataChannel(DataChannel channel) {
            // Only a SENSOR adopts a remotely opened channel, and only the one with the
            // camera-control label; other channels are left unregistered.
            if (role == Role.SENSOR && "valve-camera-control-v1".equals(channel.label())) registerCameraDataChannel(channel);
        }
        @Override public void onRenegotiationNeeded() {}
        /**
         * Both callbacks can hand over the same track; acceptRemoteTrack tolerates the repeat
         * through its first-track and compare-and-set checks.
         */
        @Override public void onAddTrack(RtpReceiver r, MediaStream[] s) { acceptRemoteTrack(r.track()); }
        @Override public void onTrack(RtpTransceiver t) { acceptRemoteTrack(t.getReceiver().track()); }
    }

    public ValveLiveSession(Context context, String baseUrl, String token, String sessionId,
                            Role role, JSONArray iceServers, SurfaceViewRenderer renderer, Listener listener) {
        this(context, baseUrl, token, sessionId, role, iceServers, renderer, listener, false);
    }

    public ValveLiveSession(Context context, String baseUrl, String token, String sessionId,
                            Role role, JSONArray iceServers, SurfaceViewRenderer renderer,
                            Listener listener, boolean cameraChannelControlEnabled) {
        // The application context is kept so the session never holds a caller's Activity.
        this.context = context.getApplicationContext();
        // Paths are appended with a leading slash, so one trailing slash is dropped: "base/"
        // becomes "base".
        this.baseUrl = withoutTrailingSlash(baseUrl);
        this.token = token;
        this.sessionId = sessionId;
        this.role = role;
        this.iceJson = iceServers == null ? new JSONArray() : iceServers;
        this.renderer = renderer;
        this.listener = listener;
        this.cameraChannelControlEnabled = cameraChannelControlEnabled;
    }

    /**
     * The start time seeds the watchdog; setup then runs on io in order: shared WebRTC objects,
     * the peer, and for offering roles the offer. Polling begins only after that and uses a fixed
     * delay, so a slow poll is never overlapped by the next one. Any throw during setup fails the
     * session.
     */
    public void start() {
        startedAtElapsed = SystemClock.elapsedRealtime();
        watchdog = new LiveWatchdog(startedAtElapsed);
        io.execute(() -> {
            try {
                initializeWebRtc(); buildPeer();
                postState(role == Role.SENSOR ? "Valve live view requested…" : "Calling Andur…");
                if (role != Role.SENSOR) createOffer();
                io.scheduleWithFixedDelay(this::pollSignals, 0, 700, TimeUnit.MILLISECONDS);
            } catch (Throwable t) { fail(message(t)); }
        });
    }

    /**
     * Runs on io so it is ordered after buildPeer; a VIEWER has no local audio track, so for it
     * this does nothing.
     */
    public void setMicrophoneEnabled(boolean enabled) {
        try { io.execute(() -> { if (audioTrack != null) audioTrack.setEnabled(enabled); }); }
        catch (RejectedExecutionException ignored) {}
    }

    /**
     * OWNER only: asks the sensor for its channel list. If the channel is not open the request is
     * dropped and a reconnecting state is posted instead.
     */
    public void requestCameraChannels() {
        if (role != Role.OWNER) return;
        try {
            io.execute(() -> {
                try { sendCameraMessage(new JSONObject().put("type", "list_request")); }
                catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    public void selectCameraChannel(String cameraId) {
        selectCameraChannel(UUID.randomUUID().toString(), cameraId);
    }

    public void selectCameraChannel(String requestId, String cameraId) {
        // The sensor refuses a blank request id and echoes the id in its select_result, so callers
        // can pair results with requests.
        if (role != Role.OWNER || cameraId == null || cameraId.isBlank()) return;
        try {
            io.execute(() -> {
                try {
                    sendCameraMessage(new JSONObject().put("type", "select")
                        .put("request_id", requestId).put("camera_id", cameraId));
                } catch (Exception ignored) {}
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Stored in a volatile field and read as each status message is delivered, so it can be
     * swapped or cleared at any time.
     */
    public void setRecordingStatusObserver(RecordingStatusObserver observer) {
        recordingStatusObserver = observer;
    }

    /**
     * SENSOR only, and both ids must be non-blank. A null state is sent as "failed", detail is cut
     * to its first 500 characters, and negative sizes or rates are sent as 0, so width -1 becomes
     * 0. JSON errors and a rejected task after close are both swallowed.
     */
    public void publishRecordingStatus(String eventId, String recordingId,
                                       String state, String detail,
                                       int width, int height, int fps) {
        if (role != Role.SENSOR || eventId == null || recordingId == null ||
                eventId.isBlank() || recordingId.isBlank()) return;
        try {
            JSONObject message = new JSONObject().put("type", "recording_status")
                .put("event_id", eventId).put("recording_id", recordingId)
                .put("state", state == null ? "failed" : state)
                .put("detail", detail == null ? "" : detail.substring(0, Math.min(500, detail.length())))
                .put("width", Math.max(0, width)).put("height", Math.max(0, height))
                .put("fps", Math.max(0, fps));
            io.execute(() -> sendCameraMessage(message));
        } catch (Exception ignored) {}
    }

    /**
     * Now only asks for the channel list, which does nothing unless the role is OWNER.
     */
    @Deprecated
    public void switchCamera() { requestCameraChannels(); }

    /**
     * The work runs on io; if the session is already closed the callback gets onFailed at once.
     */
    public void startIncidentRecording(
            File destination,
            AndurSourceVideoRecorder.Provenance provenance,
            AndurSourceVideoRecorder.Config config,
            AndurSourceVideoRecorder.Listener listener,
            RecordingCaptureCallback callback
    ) {
        try {
            io.execute(() -> beginIncidentRecording(destination, provenance, config, listener, callback));
        } catch (RejectedExecutionException exception) {
            notifyRecordingFailure(callback, "Live session is closed");
        }
    }

    /**
     * Fails if nothing is recording, the role is not SENSOR, or a stop is already under way. The
     * callback given here replaces the start callback for the final outcome.
     */
    public void stopIncidentRecording(RecordingCaptureCallback callback) {
        try {
            io.execute(() -> {
                RecordingOperation operation = recordingOperation;
                if (operation == null || role != Role.SENSOR || operation.stopping) {
                    notifyRecordingFailure(callback, "No active incident recording"); return;
                }
                operation.stopping = true;
                operation.stopCallback = callback;
                // No recorder yet means formats are still being probed: the stop becomes a failure
                // outcome and the original format is restored at once. The restore request takes a
                // new generation, which turns the running probe's 4-second timeout into a no-op,
                // and stopping keeps applyNextRecordingProfile from trying more candidates.
                if (attachedRecorder == null) {
                    operation.failureDetail = "Recording stopped before a source format was confirmed";
                    requestCaptureProfile(operation.originalProfile, operation, true);
                    return;
                }
                // Otherwise the recorder is stopped as a user stop and pollRecorderFinalization
                // waits for it before the format is restored.
                attachedRecorder.stop(AndurSourceVideoRecorder.StopReason.USER);
                pollRecorderFinalization(operation, 0);
            });
        } catch (RejectedExecutionException exception) {
            notifyRecordingFailure(callback, "Live session is closed");
        }
    }

    /**
     * Checks run in this order: camera pipeline ready, nothing else using the camera (an
     * operation, an attached recorder or a pending switch), required inputs present, then at least
     * one usable format. The new operation snapshots the current profile as the one to restore and
     * starts probing the first candidate.
     */
    private void beginIncidentRecording(
            File destination,
            AndurSourceVideoRecorder.Provenance provenance,
            AndurSourceVideoRecorder.Config config,
            AndurSourceVideoRecorder.Listener listener,
            RecordingCaptureCallback callback
    ) {
        if (role != Role.SENSOR || closed.get() || capturer == null ||
                videoTrack == null || egl == null) {
            notifyRecordingFailure(callback, "Andur live camera is not ready"); return;
        }
        if (recordingOperation != null || attachedRecorder != null ||
                !pendingCameraRequestId.isBlank()) {
            notifyRecordingFailure(callback, "Camera is busy; finish the current camera operation first"); return;
        }
        if (destination == null || provenance == null || config == null) {
            notifyRecordingFailure(callback, "Recording destination, provenance and limits are required"); return;
        }
        final List<CaptureProfile> candidates;
        try {
            // Reading formats can throw from the camera stack; that becomes a failure outcome for
            // the callback.
            candidates = supportedRecordingProfiles(activeCameraName, config);
        } catch (Exception exception) {
            notifyRecordingFailure(callback, "Could not read supported Andur camera formats"); return;
        }
        if (candidates.isEmpty()) {
            notifyRecordingFailure(callback, "Andur has no supported camera format within 1920×1080 at 30 fps"); return;
        }
        recordingOperation = new RecordingOperation(destination, provenance, config,
                listener, callback, activeCaptureProfile, candidates);
        applyNextRecordingProfile(recordingOperation);
    }

    /**
     * Lists the active camera's formats that fit both the config limits and a 1920×1080, 30 fps
     * cap, one per width-by-height pair, largest first. Limits apply to long and short edges, so
     * orientation does not matter: config 1280×720 gives limits 1280 and 720, keeping 1280×720 and
     * 720×1280 but dropping 1920×1080.
     */
    private List<CaptureProfile> supportedRecordingProfiles(
            String activeCameraName,
            AndurSourceVideoRecorder.Config config
    ) {
        if (activeCameraName == null || activeCameraName.isBlank()) return Collections.emptyList();
        List<CameraEnumerationAndroid.CaptureFormat> supportedFormats =
                new Camera2Enumerator(context).getSupportedFormats(activeCameraName);
        if (supportedFormats == null || supportedFormats.isEmpty()) return Collections.emptyList();
        Map<String, CaptureProfile> modes = new LinkedHashMap<>();
        int maximumLong = Math.min(1920, Math.max(config.maxWidth, config.maxHeight));
        int maximumShort = Math.min(1080, Math.min(config.maxWidth, config.maxHeight));
        for (CameraEnumerationAndroid.CaptureFormat format : supportedFormats) {
            if (format == null || format.width <= 0 || format.height <= 0 ||
                    format.framerate == null) continue;
            int long_edge = Math.max(format.width, format.height);
            int short_edge = Math.min(format.width, format.height);
            if (long_edge > maximumLong || short_edge > maximumShort) continue;
            // Framerate ranges are in thousandths of a frame per second. A range of 15000–30000
            // gives fps 30 and is kept; 60000–60000 is capped to 30, but its minimum of 60000
            // exceeds 30000, so the camera cannot run that slowly and the format is skipped. A
            // maximum below 1000 gives fps 0 and is skipped.
            int reportedFps = format.framerate.max / 1000;
            int fps = Math.min(30, reportedFps);
            if (fps < 1 || format.framerate.min > fps * 1000) continue;
            CaptureProfile profile = new CaptureProfile(format.width, format.height, fps);
            // Within one width-by-height key the highest fps wins; on a tie the first one seen
            // stays.
            String key = format.width + "x" + format.height;
            CaptureProfile previous = modes.get(key);
            if (previous == null || profile.fps > previous.fps) modes.put(key, profile);
        }
        List<CaptureProfile> candidates = new ArrayList<>(modes.values());
        // Sorted by pixel count, largest first, then by fps, highest first, so probing starts with
        // the richest format.
        candidates.sort(Comparator.comparingLong(CaptureProfile::pixels).reversed()
            .thenComparing(Comparator.comparingInt((CaptureProfile profile) -> profile.fps).reversed()));
        return candidates;
    }

    /**
     * A replaced operation, a stop or a closed session ends the chain silently; running out of
     * candidates becomes a start failure that restores the original format.
     */
    private void applyNextRecordingProfile(RecordingOperation operation) {
        if (recordingOperation != operation || operation.stopping || closed.get()) return;
        if (operation.candidateIndex >= operation.candidates.size()) {
            restoreAfterRecordingStartFailure(operation,
                "No reported camera format produced matching source frames");
            return;
        }
        // The index moves past this candidate before the request, so a timeout or exception that
        // calls back here tries the next one.
        requestCaptureProfile(operation.candidates.get(operation.candidateIndex++), operation, false);
    }

    /**
     * Asks the capturer for a format, then waits for a frame to confirm it in
     * onCaptureFrameObserved or for the 4-second timeout. finalRestore marks a request that
     * returns the camera to the saved profile, whose outcome goes to finishRecordingRestore,
     * whereas a failed probe moves on to the next candidate.
     */
    private void requestCaptureProfile(
            CaptureProfile profile,
            RecordingOperation operation,
            boolean finalRestore
    ) {
        if (capturer == null || profile == null || closed.get()) {
            if (operation != null && finalRestore) finishRecordingRestore(operation, "Camera could not be restored");
            else if (operation != null) applyNextRecordingProfile(operation);
            return;
        }
        operation.restoring = finalRestore;
        // Each request takes a new generation, which the timeout below compares: when probe 3 is
        // superseded by restore 4, the probe's timeout finds generation 4 on the operation and
        // does nothing.
        long generationValue = captureTransitionGeneration + 1L;
        captureTransitionGeneration = generationValue;
        operation.transitionGeneration = generationValue;
        awaitingCaptureProfile = profile;
        // Only frames newer than the last one seen before the change can confirm it.
        awaitingCaptureSinceNs = lastSourceFrameTimestampNs;
        try {
            // A synchronous failure clears the wait and is handled like a timeout, without waiting
            // the 4 seconds.
            capturer.changeCaptureFormat(profile.width, profile.height, profile.fps);
        } catch (RuntimeException exception) {
            awaitingCaptureProfile = null;
            if (finalRestore) finishRecordingRestore(operation, "Camera format restore failed");
            else applyNextRecordingProfile(operation);
            return;
        }
        io.schedule(() -> {
            // The identity check also ignores this timeout once a frame has confirmed the profile,
            // since confirmation clears awaitingCaptureProfile.
            if (operation.transitionGeneration != generationValue ||
                    awaitingCaptureProfile != profile) return;
            awaitingCaptureProfile = null;
            if (finalRestore) {
                finishRecordingRestore(operation, "Recording finalized, but prior camera format was not confirmed");
            } else {
                applyNextRecordingProfile(operation);
            }
        }, 4, TimeUnit.SECONDS);
    }

    /**
     * Marks the operation failed and stopping, then restores the saved profile; the failure is
     * reported by finishRecordingRestore once that restore is confirmed or times out. Calls for an
     * operation that is no longer current do nothing.
     */
    private void restoreAfterRecordingStartFailure(
            RecordingOperation operation,
            String detail
    ) {
        if (recordingOperation != operation) return;
        operation.failureDetail = detail;
        operation.stopping = true;
        requestCaptureProfile(operation.originalProfile, operation, true);
    }

    /**
     * Checks once a second whether the recorder ended by itself; if so, the start callback
     * receives the outcome through the same finalization path a user stop takes. Checking stops
     * when the operation is replaced or the recorder detached.
     */
    private void monitorRecorder(RecordingOperation operation) {
        if (recordingOperation != operation || attachedRecorder == null) return;
        AndurSourceVideoRecorder.State state = attachedRecorder.getState();
        if (state == AndurSourceVideoRecorder.State.COMPLETE ||
                state == AndurSourceVideoRecorder.State.FAILED) {
            operation.finalState = state;
            operation.stopping = true;
            operation.stopCallback = operation.callback;
            pollRecorderFinalization(operation, 0);
            return;
        }
        io.schedule(() -> monitorRecorder(operation), 1, TimeUnit.SECONDS);
    }

    /**
     * Polls every 100 ms, with one budget of 300 attempts, about 30 s, for two events: the
     * recorder reaching COMPLETE or FAILED, then its listener callback counting down the latch.
     * For example, COMPLETE at attempt 20 and the callback at attempt 25 lead to the restore at
     * attempt 25; a callback still missing at attempt 300 is recorded as a failure, and the
     * restore still follows.
     */
    private void pollRecorderFinalization(RecordingOperation operation, int attempt) {
        if (recordingOperation != operation || attachedRecorder == null) return;
        AndurSourceVideoRecorder.State state = attachedRecorder.getState();
        boolean finalized = state == AndurSourceVideoRecorder.State.COMPLETE ||
            state == AndurSourceVideoRecorder.State.FAILED;
        if (finalized) {
            operation.finalState = state;
            if (operation.recorderCallbackDelivered.getCount() > 0L &&
                    attempt < 300) {
                io.schedule(
                    () -> pollRecorderFinalization(operation, attempt + 1),
                    100, TimeUnit.MILLISECONDS
                );
                return;
            }
            if (operation.recorderCallbackDelivered.getCount() > 0L) {
                operation.failureDetail =
                    "Recorder reached " + state + " but its evidence callback was not delivered";
            }
            // The sink comes off before the format change, so the finished recorder gets no frames
            // in the restored format.
            videoTrack.removeSink(attachedRecorder);
            attachedRecorder = null;
            requestCaptureProfile(operation.originalProfile, operation, true);
            return;
        }
        // The recorder never finished: it is detached and the outcome reported without restoring
        // the camera format.
        if (attempt >= 300) {
            if (attachedRecorder != null) videoTrack.removeSink(attachedRecorder);
            attachedRecorder = null;
            finishRecordingRestore(operation,
                "Recorder finalization timed out; camera session is stopping safely");
            return;
        }
        io.schedule(() -> pollRecorderFinalization(operation, attempt + 1), 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Ends the operation and clears any pending profile wait, so later frames and timeouts find
     * nothing. A recorded failure detail wins over finalDetail and produces onFailed; otherwise
     * onStopped gets finalState with finalDetail, which is empty after a confirmed restore and a
     * warning text after an unconfirmed one. The stop callback is used when one was set, else the
     * start callback.
     */
    private void finishRecordingRestore(RecordingOperation operation, String finalDetail) {
        if (recordingOperation != operation) return;
        recordingOperation = null;
        awaitingCaptureProfile = null;
        String detail = operation.failureDetail.isBlank() ? finalDetail : operation.failureDetail;
        if (!operation.failureDetail.isBlank()) {
            notifyRecordingFailure(operation.stopCallback == null
                ? operation.callback : operation.stopCallback, detail);
        } else {
            RecordingCaptureCallback callback = operation.stopCallback == null
                ? operation.callback : operation.stopCallback;
            if (callback != null) main.post(() -> callback.onStopped(operation.finalState, detail));
        }
    }

    private void notifyRecordingReady(RecordingCaptureCallback callback,
                                      AndurSourceVideoRecorder recorder,
                                      int width, int height, int fps) {
        if (callback != null) main.post(() -> callback.onReady(recorder, width, height, fps));
    }

    private void notifyRecordingFailure(RecordingCaptureCallback callback, String reason) {
        if (callback != null) main.post(() -> callback.onFailed(reason));
    }

    /**
     * Sends one JSON text frame. With no open channel or a closed session the message is dropped,
     * not queued, and only a reconnecting state is shown; when send returns false a retry state is
     * shown.
     */
    private void sendCameraMessage(JSONObject message) {
        DataChannel channel = cameraDataChannel;
        if (channel == null || channel.state() != DataChannel.State.OPEN || closed.get()) {
            postState("Camera controls are reconnecting…");
            return;
        }
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        if (!channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), false))) {
            postState("Camera request could not be sent · retry");
        }
    }

    /**
     * Shared by both ends of the camera channel. Observer callbacks come on a WebRTC thread, so
     * their work moves to io. On opening, a SENSOR reports its cameras and an offering side asks
     * for them; the check after registration covers a channel that was already open, since
     * onStateChange does not replay a state reached earlier.
     */
    private void registerCameraDataChannel(DataChannel channel) {
        if (channel == null) return;
        cameraDataChannel = channel;
        channel.registerObserver(new DataChannel.Observer() {
            @Override public void onBufferedAmountChange(long previous) {}
            @Override public void onStateChange() {
                if (channel.state() == DataChannel.State.OPEN) {
                    try {
                        io.execute(() -> {
                            if (role == Role.SENSOR) sendCameraChannelReport();
                            else requestCameraChannels();
                        });
                    } catch (RejectedExecutionException ignored) {}
                }
            }
            @Override public void onMessage(DataChannel.Buffer buffer) {
                // Binary frames and text over 16 KiB are dropped unparsed; text that is not a JSON
                // object is dropped too.
                if (buffer.binary || buffer.data.remaining() > 16_384) return;
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                try {
                    JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    io.execute(() -> {
                        // Every valid message counts as owner activity for the sensor's watchdog,
                        // so the keepalives the owner sends every 15 s reach it.
                        if (role == Role.SENSOR) { noteOwnerSignal(); handleSensorCameraMessage(message); }
                        else if (role == Role.OWNER) handleOwnerCameraMessage(message);
                    });
                } catch (Exception ignored) {}
            }
        });
        if (channel.state() == DataChannel.State.OPEN) {
            try {
                io.execute(() -> {
                    if (role == Role.SENSOR) sendCameraChannelReport();
                    else requestCameraChannels();
                });
            } catch (RejectedExecutionException ignored) {}
        }
    }

    /**
     * Dispatches by type on the main thread; keepalive and unknown types are ignored.
     */
    private void handleOwnerCameraMessage(JSONObject message) {
        String type = message.optString("type");
        if ("channels".equals(type)) main.post(() -> listener.onCameraChannels(message));
        else if ("select_result".equals(type)) main.post(() -> listener.onCameraChannelResult(message));
        else if ("recording_status".equals(type)) {
            main.post(() -> {
                RecordingStatusObserver observer = recordingStatusObserver;
                if (observer != null && !closed.get()) observer.onRecordingStatus(message);
            });
        }
    }

    /**
     * A select names a camera by the id from the last channel report, which is mapped back to its
     * device name.
     */
    private void handleSensorCameraMessage(JSONObject message) {
        String type = message.optString("type");
        if ("list_request".equals(type)) { sendCameraChannelReport(); return; }
        if (!"select".equals(type) || role != Role.SENSOR || capturer == null) return;
        String requestId = message.optString("request_id", "");
        String cameraId = message.optString("camera_id", "");
        String cameraName = null;
        for (Map.Entry<String, String> entry : cameraIdByName.entrySet())
            if (entry.getValue().equals(cameraId)) { cameraName = entry.getKey(); break; }
        // Checks run in order: unknown camera or blank request id, camera already active (success
        // flagged already_active), recording in progress, another switch pending.
        if (requestId.isBlank() || cameraName == null) {
            sendCameraSwitchResult(requestId, false, "Camera is not available on Andur"); return;
        }
        if (cameraName.equals(activeCameraName)) { sendCameraSwitchResult(requestId, true, "", true); return; }
        if (recordingOperation != null || attachedRecorder != null) {
            sendCameraSwitchResult(requestId, false,
                "Stop incident recording before switching cameras");
            return;
        }
        if (!pendingCameraRequestId.isBlank()) {
            sendCameraSwitchResult(requestId, false, "Another camera switch is in progress"); return;
        }
        // Pending state is set before switchCamera so the frame thread can match the request once
        // the capturer reports back.
        pendingCameraRequestId = requestId;
        pendingCameraName = cameraName;
        pendingCameraSwitchDone = false;
        pendingSwitchStartedNs = lastSourceFrameTimestampNs;
        postState("Switching camera…");
        // The capturer picks the next camera itself, so the done callback checks the new facing
        // against the target's; with at most one listed camera per facing, a facing match means
        // the target was reached. A match still waits for a fresh frame in onSensorVideoFrame.
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override public void onCameraSwitchDone(boolean nowFrontFacing) {
                try {
                    io.execute(() -> {
                        if (pendingCameraRequestId.isBlank()) return;
                        String target = cameraFacingByName.get(pendingCameraName);
                        if ((nowFrontFacing && "front".equals(target)) ||
                                (!nowFrontFacing && "back".equals(target))) pendingCameraSwitchDone = true;
                        else failPendingCameraSwitch("Andur switched to a different camera");
                    });
                } catch (RejectedExecutionException ignored) {}
            }
            @Override public void onCameraSwitchError(String detail) {
                try { io.execute(() -> failPendingCameraSwitch("Camera switch failed")); }
                catch (RejectedExecutionException ignored) {}
            }
        });
        // If the same request is still pending after 8 s it fails; a newer request with another id
        // is left alone.
        io.schedule(() -> {
            if (!pendingCameraRequestId.isBlank() && pendingCameraRequestId.equals(requestId))
                failPendingCameraSwitch("No fresh camera frame arrived");
        }, 8, TimeUnit.SECONDS);
    }

    /** WebRTC delivery thread: records the frame timestamp and hands only frames that settle a pending format change or camera switch to the io executor. */
    private void onSensorVideoFrame(VideoFrame frame) {
        // Volatile, read on io as the baseline when a switch or format change begins.
        lastSourceFrameTimestampNs = frame.getTimestampNs();
        // These checks run on the frame thread for every frame, so most frames end here without
        // queuing work.
        boolean observesCapture = awaitingCaptureProfile != null &&
            frame.getTimestampNs() > awaitingCaptureSinceNs;
        boolean observesSwitch = !pendingCameraRequestId.isBlank() &&
            pendingCameraSwitchDone && frame.getTimestampNs() > pendingSwitchStartedNs;
        if (!observesCapture && !observesSwitch) return;
        long timestampNs = frame.getTimestampNs();
        // Rotated sizes go to matches, which accepts either orientation.
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        try {
            io.execute(() -> {
                onCaptureFrameObserved(width, height, timestampNs);
                // Re-checked on io, since the switch may have failed or timed out after the
                // frame-thread check.
                if (pendingCameraRequestId.isBlank() || !pendingCameraSwitchDone ||
                        timestampNs <= pendingSwitchStartedNs) return;
                // The switch commits only here: active name set and pending state cleared, then an
                // updated report and a success result, both naming the new camera.
                activeCameraName = pendingCameraName;
                String requestId = pendingCameraRequestId;
                pendingCameraName = "";
                pendingCameraRequestId = "";
                pendingCameraSwitchDone = false;
                sendCameraChannelReport();
                sendCameraSwitchResult(requestId, true, "", false);
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Confirms a pending format from a frame: an operation must exist, the frame must be newer
     * than the request, and its size must match in either orientation, so 720×1280 confirms a
     * 1280×720 request. The profile then becomes active; a restore ends the operation, while a
     * probe starts the recorder.
     */
    private void onCaptureFrameObserved(int width, int height, long timestampNs) {
        CaptureProfile expected = awaitingCaptureProfile;
        RecordingOperation operation = recordingOperation;
        if (expected == null || operation == null ||
                timestampNs <= awaitingCaptureSinceNs ||
                !expected.matches(width, height)) return;
        awaitingCaptureProfile = null;
        activeCaptureProfile = expected;
        if (operation.restoring) {
            finishRecordingRestore(operation, "");
            return;
        }
        try {
            // The recorder shares the session's EGL context. It is added as a sink before start
            // and removed again if start throws, so a failed start leaves no sink behind.
            AndurSourceVideoRecorder recorder = new AndurSourceVideoRecorder(
                context, operation.destination, egl.getEglBaseContext(),
                operation.provenance, operation.config,
                forwardingRecorderListener(operation));
            videoTrack.addSink(recorder);
            try { recorder.start(); }
            catch (Exception startupFailure) {
                videoTrack.removeSink(recorder);
                throw startupFailure;
            }
            attachedRecorder = recorder;
            // onReady reports the confirmed frame size and the profile's fps; monitoring starts
            // one second later.
            notifyRecordingReady(operation.callback, recorder, width, height, expected.fps);
            io.schedule(() -> monitorRecorder(operation), 1, TimeUnit.SECONDS);
        } catch (Exception exception) {
            // Any start failure ends probing and restores the saved format; an exception without a
            // message gets a fixed text.
            restoreAfterRecordingStartFailure(operation,
                exception.getMessage() == null
                    ? "Incident recording could not start" : exception.getMessage());
        }
    }

    /**
     * Wraps the caller's listener so the operation's latch is counted down after onCompleted or
     * onFailure, even when the downstream listener is null or throws. pollRecorderFinalization and
     * finish wait on that latch to learn the callback has run.
     */
    private AndurSourceVideoRecorder.Listener forwardingRecorderListener(
            RecordingOperation operation
    ) {
        AndurSourceVideoRecorder.Listener downstream = operation.recorderListener;
        return new AndurSourceVideoRecorder.Listener() {
            @Override
            public void onState(AndurSourceVideoRecorder.State state, String detail) {
                if (downstream != null) downstream.onState(state, detail);
            }

            @Override
            public void onCompleted(
                AndurSourceVideoRecorder.RecordingResult result,
                AndurSourceVideoRecorder.StopReason reason
            ) {
                try {
                    if (downstream != null) downstream.onCompleted(result, reason);
                } finally {
                    operation.recorderCallbackDelivered.countDown();
                }
            }

            @Override
            public void onFailure(
                String reason,
                AndurSourceVideoRecorder.StopReason stopReason
            ) {
                try {
                    if (downstream != null) downstream.onFailure(reason, stopReason);
                } finally {
                    operation.recorderCallbackDelivered.countDown();
                }
            }
        };
    }

    /**
     * Pending state is cleared before the result is sent, so a late done callback, error or
     * timeout finds nothing pending; of several calls only the first sends a result.
     */
    private void failPendingCameraSwitch(String detail) {
        String requestId = pendingCameraRequestId;
        pendingCameraRequestId = "";
        pendingCameraName = "";
        pendingCameraSwitchDone = false;
        if (!requestId.isBlank()) sendCameraSwitchResult(requestId, false, detail);
    }

    private void sendCameraSwitchResult(String requestId, boolean ok, String detail) {
        sendCameraSwitchResult(requestId, ok, detail, false);
    }

    /**
     * camera_id and facing come from activeCameraName at send time, which the success path updates
     * first; on failure both are empty. If the active name is missing from the maps, put with a
     * null value removes the key, so it is left out.
     */
    private void sendCameraSwitchResult(String requestId, boolean ok, String detail, boolean currentActive) {
        try {
            sendCameraMessage(new JSONObject().put("type", "select_result").put("request_id", requestId)
                .put("success", ok).put("camera_id", ok ? cameraIdByName.get(activeCameraName) : "")
                .put("facing", ok ? cameraFacingByName.get(activeCameraName) : "")
                .put("detail", detail == null ? "" : detail).put("already_active", currentActive));
        } catch (Exception ignored) {}
    }

    /**
     * SENSOR only. Rebuilds the camera maps by crossing two lists: CameraManager ids with a front
     * or back lens, and Camera2Enumerator names. A name is listed only if it is also an id with
     * the same facing, and only the first camera of each facing is kept: with back "0", front "1"
     * and back "2", the report lists "0" and "1". The report goes to the owner and to the local
     * listener; a camera error shows a state message instead.
     */
    private void sendCameraChannelReport() {
        if (role != Role.SENSOR) return;
        try {
            CameraManager manager = context.getSystemService(CameraManager.class);
            Map<String, String> idFacing = new LinkedHashMap<>();
            if (manager != null) for (String id : manager.getCameraIdList()) {
                Integer lens = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                String f = lens != null && lens == CameraCharacteristics.LENS_FACING_FRONT ? "front" :
                    lens != null && lens == CameraCharacteristics.LENS_FACING_BACK ? "back" : "";
                if (!f.isBlank()) idFacing.putIfAbsent(id, f);
            }
            CameraEnumerator enumerator = new Camera2Enumerator(context);
            cameraFacingByName.clear(); cameraIdByName.clear();
            JSONArray channels = new JSONArray();
            for (String name : enumerator.getDeviceNames()) {
                String facing = enumerator.isFrontFacing(name) ? "front" :
                    enumerator.isBackFacing(name) ? "back" : "";
                if (facing.isBlank() || !idFacing.containsKey(name) || !facing.equals(idFacing.get(name)) ||
                        cameraFacingByName.containsValue(facing)) continue;
                cameraFacingByName.put(name, facing); cameraIdByName.put(name, name);
                channels.put(new JSONObject().put("camera_id", name).put("facing", facing));
            }
            // An active camera left out of the list is still reported by its name, with an empty
            // facing.
            String activeId = cameraIdByName.get(activeCameraName); if (activeId == null && !activeCameraName.isBlank()) activeId = activeCameraName;
            JSONObject report = new JSONObject().put("type", "channels").put("channels", channels)
                .put("active_camera_id", activeId == null ? "" : activeId)
                .put("active_facing", cameraFacingByName.getOrDefault(activeCameraName, ""));
            sendCameraMessage(report);
            main.post(() -> listener.onCameraChannels(report));
        } catch (Exception ignored) { postState("Andur camera channels could not be read"); }
    }

    /**
     * Tells the server the session ended on its own daemon thread, because the POST blocks for up
     * to 12 s, then finishes locally even if the POST failed.
     */
    public void hangUp() {
        if (closed.get()) return;
        Thread thread = new Thread(() -> {
            try { postJson("/v2/valve/live/sessions/" + sessionId + "/end", new JSONObject()); } catch (Exception ignored) {}
            finish("Live view ended");
        }, "valve-live-end");
        thread.setDaemon(true);
        thread.start();
    }

    public void closeWithoutSignal() { finish("Live view closed"); }

    /**
     * Creates the shared objects on first use under INIT_LOCK, then binds this session to them.
     * The encoder factory is built with the Intel VP8 and H.264 High profile flags on. Registering
     * in ACTIVE_SESSIONS lets microphone and speaker errors reach this session's listener.
     */
    private void initializeWebRtc() {
        synchronized (INIT_LOCK) {
            if (!initialized) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                    .setEnableInternalTracer(false).createInitializationOptions());
                initialized = true;
            }
            if (sharedEgl == null) sharedEgl = EglBase.create();
            if (sharedAudioDeviceModule == null) {
                sharedAudioDeviceModule = JavaAudioDeviceModule.builder(context)
                    .setAudioRecordErrorCallback(new JavaAudioDeviceModule.AudioRecordErrorCallback() {
                        @Override public void onWebRtcAudioRecordInitError(String errorMessage) {
                            broadcastRuntimeState("Live microphone could not start · " + errorMessage);
                        }
                        @Override public void onWebRtcAudioRecordStartError(
                                JavaAudioDeviceModule.AudioRecordStartErrorCode error,
                                String errorMessage) {
                            broadcastRuntimeState("Live microphone could not start · " + errorMessage);
                        }
                        @Override public void onWebRtcAudioRecordError(String errorMessage) {
                            broadcastRuntimeState("Live microphone failed · " + errorMessage);
                        }
                    })
                    .setAudioTrackErrorCallback(new JavaAudioDeviceModule.AudioTrackErrorCallback() {
                        @Override public void onWebRtcAudioTrackInitError(String errorMessage) {
                            broadcastRuntimeState("Live speaker could not start · " + errorMessage);
                        }
                        @Override public void onWebRtcAudioTrackStartError(
                                JavaAudioDeviceModule.AudioTrackStartErrorCode error,
                                String errorMessage) {
                            broadcastRuntimeState("Live speaker could not start · " + errorMessage);
                        }
                        @Override public void onWebRtcAudioTrackError(String errorMessage) {
                            broadcastRuntimeState("Live speaker failed · " + errorMessage);
                        }
                    })
                    .createAudioDeviceModule();
            }
            if (sharedFactory == null) sharedFactory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(sharedAudioDeviceModule)
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(sharedEgl.getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(sharedEgl.getEglBaseContext()))
                .createPeerConnectionFactory();
        }
        egl = sharedEgl; factory = sharedFactory; audioDeviceModule = sharedAudioDeviceModule;
        ACTIVE_SESSIONS.add(this);
        // Renderer setup is posted to the main thread and may finish after buildPeer has started.
        if (renderer != null) main.post(() -> {
            renderer.init(egl.getEglBaseContext(), null); renderer.setMirror(false);
            renderer.setEnableHardwareScaler(true); renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        });
        // A VIEWER keeps the current audio route; other roles switch output to the speaker.
        if (role != Role.VIEWER) routeAudioToSpeaker();
    }

    /**
     * The module is shared, so an error is shown in every registered session.
     */
    private static void broadcastRuntimeState(String message) {
        for (ValveLiveSession session : ACTIVE_SESSIONS) session.postState(message);
    }

    /**
     * Builds the peer: ICE servers from JSON, the camera channel for an offering role, then audio
     * and video by role.
     */
    private void buildPeer() throws Exception {
        List<PeerConnection.IceServer> servers = new ArrayList<>();
        boolean hasTurn = false;
        for (int i = 0; i < iceJson.length(); i++) {
            JSONObject server = iceJson.optJSONObject(i); if (server == null) continue;
            // Only a urls array is read; an entry without one, or with no non-blank URLs, is
            // skipped. A URL starting with "turn:" sets hasTurn for the whole configuration.
            JSONArray urlsArray = server.optJSONArray("urls"); List<String> urls = new ArrayList<>();
            if (urlsArray != null) for (int u = 0; u < urlsArray.length(); u++) {
                String url = urlsArray.optString(u, ""); if (!url.isBlank()) urls.add(url);
                if (url.startsWith("turn:")) hasTurn = true;
            }
            if (urls.isEmpty()) continue;
            PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
            String user = server.optString("username", ""), credential = server.optString("credential", "");
            // Username and credential are set only when non-blank.
            if (!user.isBlank()) builder.setUsername(user); if (!credential.isBlank()) builder.setPassword(credential);
            servers.add(builder.createIceServer());
        }
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Continual gathering keeps collecting candidates after the first round, so new ones keep
        // coming through onIceCandidate.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // With a TURN server configured, only relayed candidates are used.
        if (hasTurn) config.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        peer = factory.createPeerConnection(config, new PeerObserver());
        if (peer == null) throw new IllegalStateException("Could not create secure live connection");
        // The offering side creates the channel, so it is negotiated in the offer and reaches the
        // SENSOR through onDataChannel; ordered delivery keeps control messages in send order.
        if (role != Role.SENSOR && cameraChannelControlEnabled) {
            DataChannel.Init channelInit = new DataChannel.Init();
            channelInit.ordered = true;
            cameraDataChannel = peer.createDataChannel("valve-camera-control-v1", channelInit);
            if (cameraDataChannel == null) throw new IllegalStateException("Secure camera control channel could not start");
            registerCameraDataChannel(cameraDataChannel);
        }
        // A VIEWER adds audio in both directions with no local track, so it sends none; other
        // roles send the microphone under stream id "valve-live".
        if (role == Role.VIEWER) peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV));
        else {
            audioSource = factory.createAudioSource(new MediaConstraints());
            audioTrack = factory.createAudioTrack("valve-audio", audioSource);
            peer.addTrack(audioTrack, List.of("valve-live"));
        }
        // A SENSOR sends its camera; offering roles ask for receive-only video.
        if (role == Role.SENSOR) startSensorCamera();
        else peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
    }

    /**
     * Prefers the first back camera, else the first listed, and fails when there is none. Capture
     * starts at 960×540, 20 fps, recorded as the active profile so recording can restore it. The
     * local sink watches frames for switches and format changes, and the track joins the audio in
     * stream "valve-live".
     */
    private void startSensorCamera() throws Exception {
        CameraEnumerator enumerator = new Camera2Enumerator(context); String cameraName = null;
        for (String name : enumerator.getDeviceNames()) if (enumerator.isBackFacing(name)) { cameraName = name; break; }
        if (cameraName == null && enumerator.getDeviceNames().length > 0) cameraName = enumerator.getDeviceNames()[0];
        if (cameraName == null) throw new IllegalStateException("Andur camera is unavailable");
        activeCameraName = cameraName;
        capturer = enumerator.createCapturer(cameraName, null);
        if (capturer == null) throw new IllegalStateException("Andur camera could not start");
        videoSource = factory.createVideoSource(false);
        textureHelper = SurfaceTextureHelper.create("ValveLiveCamera", egl.getEglBaseContext());
        capturer.initialize(textureHelper, context, videoSource.getCapturerObserver());
        capturer.startCapture(960, 540, 20);
        activeCaptureProfile = new CaptureProfile(960, 540, 20);
        videoTrack = factory.createVideoTrack("valve-video", videoSource);
        localFrameSink = this::onSensorVideoFrame;
        videoTrack.addSink(localFrameSink); peer.addTrack(videoTrack, List.of("valve-live"));
    }

    /**
     * The SDP is sent only after it is set locally; any create or set failure ends the session
     * through BaseSdpObserver.
     */
    private void createOffer() {
        peer.createOffer(new BaseSdpObserver() { @Override public void onCreateSuccess(SessionDescription description) {
            peer.setLocalDescription(new BaseSdpObserver() { @Override public void onSetSuccess() { sendSdp("offer", description); }}, description);
        }}, new MediaConstraints());
    }

    /**
     * Run by the SENSOR after the owner's offer is applied.
     */
    private void createAnswer() {
        peer.createAnswer(new BaseSdpObserver() { @Override public void onCreateSuccess(SessionDescription description) {
            peer.setLocalDescription(new BaseSdpObserver() { @Override public void onSetSuccess() { sendSdp("answer", description); }}, description);
        }}, new MediaConstraints());
    }

    private void sendSdp(String type, SessionDescription description) {
        try { sendSignal(type, new JSONObject().put("type", type).put("sdp", description.description)); }
        catch (Exception exception) { fail(message(exception)); }
    }

    /**
     * Wraps data with its type and a random message_id; every retry reuses this same body and id.
     */
    private void sendSignal(String type, JSONObject data) {
        try {
            JSONObject body = new JSONObject().put("type", type).put("data", data)
                .put("message_id", UUID.randomUUID().toString());
            io.execute(() -> sendSignalAttempt(body, 0));
        } catch (Exception exception) { if (!closed.get()) fail(message(exception)); }
    }

    /**
     * Up to four attempts, with waits of 500 << attempt ms between them: 500, 1000 and 2000 ms. A
     * fourth failure ends the session.
     */
    private void sendSignalAttempt(JSONObject body, int attempt) {
        if (closed.get()) return;
        try { postJson("/v2/valve/live/sessions/" + sessionId + "/signals", body); }
        catch (Exception exception) {
            if (closed.get()) return;
            if (attempt >= 3) { fail("Signaling failed · retry live view"); return; }
            postState("Signaling delayed · retrying");
            io.schedule(() -> sendSignalAttempt(body, attempt + 1), 500L << attempt, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs 700 ms after the previous poll finished. A SENSOR first asks its watchdog whether to
     * stop; an offering role sends a keepalive at most every 15 s while the channel is open. One
     * GET then fetches the signals after the cursor.
     */
    private void pollSignals() {
        if (closed.get()) return; long nowElapsed = SystemClock.elapsedRealtime();
        if (role == Role.SENSOR && watchdog.shouldStop(nowElapsed, mediaConnected.get())) { fail("Live session timed out"); return; }
        if (role != Role.SENSOR && nowElapsed - lastKeepalive >= 15_000 && cameraDataChannel != null &&
                cameraDataChannel.state() == DataChannel.State.OPEN) {
            lastKeepalive = nowElapsed;
            sendCameraMessage(new JSONObject(Map.of("type", "keepalive")));
        }
        try (Response response = http.newCall(new Request.Builder()
            .url(baseUrl + "/v2/valve/live/sessions/" + sessionId + "/signals?after_seq=" + afterSeq)
            .header("Authorization", "Bearer " + token).header("Accept", "application/json").build()).execute()) {
            String raw = response.body() == null ? "{}" : response.body().string();
            // 401, 403 and 404 end the session; other errors, network failures included, show a
            // reconnecting state and the next poll tries again.
            if (response.code() == 401 || response.code() == 403 || response.code() == 404) { fail("Live session unavailable · retry live view"); return; }
            if (!response.isSuccessful()) throw new IllegalStateException(new JSONObject(raw).optString("message", "HTTP " + response.code()));
            // The cursor moves before the signals are handled, and never backwards.
            JSONObject body = new JSONObject(raw); afterSeq = Math.max(afterSeq, body.optLong("next_seq", afterSeq));
            JSONObject session = body.optJSONObject("session"); String status = session == null ? "" : session.optString("status");
            // A session the server marks ended or expired finishes without a failure state.
            if ("ended".equals(status) || "expired".equals(status)) { finish("Live view " + status); return; }
            JSONArray signals = body.optJSONArray("signals"); if (signals != null) for (int i = 0; i < signals.length(); i++) handleSignal(signals.optJSONObject(i));
        } catch (Exception exception) { if (!closed.get()) postState("Reconnecting live view…"); }
    }

    private void noteOwnerSignal() {
        watchdog.ownerSignal(SystemClock.elapsedRealtime());
        main.post(listener::onOwnerSignal);
    }

    /**
     * A SENSOR counts every signal as owner activity, even one without data. Offers are used only
     * by the SENSOR and answers only by offering roles, while ICE candidates wait in pendingIce
     * until the remote description is set. A missing sdpMLineIndex becomes 0; a missing sdp or
     * candidate throws and is caught in pollSignals.
     */
    private void handleSignal(JSONObject signal) throws Exception {
        if (signal == null) return; if (role == Role.SENSOR) noteOwnerSignal(); String type = signal.optString("type");
        JSONObject data = signal.optJSONObject("data"); if (data == null) return;
        if ("offer".equals(type) && role == Role.SENSOR) {
            SessionDescription description = new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp"));
            peer.setRemoteDescription(new BaseSdpObserver() { @Override public void onSetSuccess() { remoteDescriptionApplied(true); }}, description);
        } else if ("answer".equals(type) && role != Role.SENSOR) {
            SessionDescription description = new SessionDescription(SessionDescription.Type.ANSWER, data.getString("sdp"));
            peer.setRemoteDescription(new BaseSdpObserver() { @Override public void onSetSuccess() { remoteDescriptionApplied(false); }}, description);
        } else if ("ice".equals(type)) {
            IceCandidate candidate = new IceCandidate(data.optString("sdpMid", null), data.optInt("sdpMLineIndex"), data.getString("candidate"));
            if (remoteDescriptionSet) peer.addIceCandidate(candidate); else pendingIce.add(candidate);
        }
    }

    /**
     * Runs on io after the remote SDP is set. The SENSOR creates its answer, an offering role
     * sends the local candidates it held back, and queued remote candidates are added last in both
     * cases.
     */
    private void remoteDescriptionApplied(boolean answersOwner) {
        runSignaling(() -> {
            remoteDescriptionSet = true;
            if (answersOwner) createAnswer();
            else {
                for (IceCandidate candidate : pendingOwnerIce) sendIce(candidate);
                pendingOwnerIce.clear();
                postState("Connecting media…");
            }
            for (IceCandidate candidate : pendingIce) peer.addIceCandidate(candidate); pendingIce.clear();
        });
    }

    private void sendIce(IceCandidate candidate) {
        try { sendSignal("ice", new JSONObject().put("sdpMid", candidate.sdpMid).put("sdpMLineIndex", candidate.sdpMLineIndex).put("candidate", candidate.sdp)); }
        catch (Exception ignored) {}
    }

    /**
     * Moves a WebRTC callback's work to io, skips it if the session closed meanwhile, and drops it
     * once io has shut down.
     */
    private void runSignaling(Runnable task) { try { io.execute(() -> { if (!closed.get()) task.run(); }); } catch (RejectedExecutionException ignored) {} }

    /**
     * POSTs JSON with the bearer token. A non-2xx reply throws with the server's message, or with
     * "HTTP" and the code when there is none.
     */
    private JSONObject postJson(String path, JSONObject body) throws Exception {
        try (Response response = http.newCall(new Request.Builder().url(baseUrl + path).header("Authorization", "Bearer " + token)
            .header("Accept", "application/json").post(RequestBody.create(body.toString(), JSON)).build()).execute()) {
            String raw = response.body() == null ? "{}" : response.body().string();
            if (!response.isSuccessful()) throw new IllegalStateException(new JSONObject(raw).optString("message", "HTTP " + response.code()));
            return new JSONObject(raw);
        }
    }

    /**
     * Saves the current mode and speaker state, switches to communication mode, and on Android 12
     * and later selects the built-in speaker as communication device. Where that is unavailable or
     * refused, speakerphone is turned on instead.
     */
    private void routeAudioToSpeaker() {
        audioManager = context.getSystemService(AudioManager.class);
        if (audioManager == null) return;
        previousAudioMode = audioManager.getMode(); previousSpeaker = audioManager.isSpeakerphoneOn();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            previousCommunicationDevice = audioManager.getCommunicationDevice();
            for (AudioDeviceInfo device : audioManager.getAvailableCommunicationDevices())
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) { selectedCommunicationSpeaker = audioManager.setCommunicationDevice(device); break; }
        }
        if (!selectedCommunicationSpeaker) audioManager.setSpeakerphoneOn(true);
    }

    /**
     * The communication device is cleared, and the earlier one set back, only if this session
     * chose the speaker; speakerphone and mode are always put back.
     */
    private void restoreAudioRoute() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && selectedCommunicationSpeaker) {
            audioManager.clearCommunicationDevice();
            if (previousCommunicationDevice != null) audioManager.setCommunicationDevice(previousCommunicationDevice);
        }
        audioManager.setSpeakerphoneOn(previousSpeaker); audioManager.setMode(previousAudioMode);
    }

    /**
     * Shows the failure, then passes the bare reason to finish for onEnded.
     */
    private void fail(String reason) { postState("Live view failed · " + reason); finish(reason); }

    /**
     * Runs once; later calls return at once. Both frame sinks come off first, so no frame reaches
     * the renderer, switch or format logic during teardown.
     */
    private void finish(String reason) {
        if (!closed.compareAndSet(false, true)) return;
        if (remoteVideoTrack != null && remoteVideoSink != null) {
            remoteVideoTrack.removeSink(remoteVideoSink);
        }
        if (videoTrack != null && localFrameSink != null) {
            videoTrack.removeSink(localFrameSink);
        }
        RecordingOperation operation = recordingOperation;
        AndurSourceVideoRecorder recorder = attachedRecorder;
        // The outcome goes to the stop callback when a stop was requested, else to the start
        // callback.
        RecordingCaptureCallback pendingCallback = operation == null
            ? null : operation.stopCallback != null
                ? operation.stopCallback : operation.callback;
        // With a recorder attached, it is stopped as a session end and io is shut down, dropping
        // queued tasks. A daemon thread then waits up to 30 s for the recorder to finish and its
        // callback to run, reports the outcome, and only then releases resources.
        if (recorder != null) {
            try { recorder.stop(AndurSourceVideoRecorder.StopReason.SESSION_ENDED); }
            catch (RuntimeException ignored) {}
            if (videoTrack != null) videoTrack.removeSink(recorder);
            attachedRecorder = null;
            if (operation != null) { operation.stopping = true; operation.stopCallback = pendingCallback; }
            io.shutdownNow();
            Thread finalizer = new Thread(() -> {
                long deadlineMs = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(30);
                AndurSourceVideoRecorder.State state = recorder.getState();
                while (state != AndurSourceVideoRecorder.State.COMPLETE &&
                        state != AndurSourceVideoRecorder.State.FAILED &&
                        SystemClock.elapsedRealtime() < deadlineMs) {
                    try { Thread.sleep(100); }
                    catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
                    state = recorder.getState();
                }
                boolean callbackDelivered =
                    state == AndurSourceVideoRecorder.State.COMPLETE ||
                    state == AndurSourceVideoRecorder.State.FAILED;
                // Whatever remains of the 30 s deadline is spent waiting for the latch: COMPLETE
                // after 2 s leaves about 28 s.
                if (callbackDelivered && operation != null) {
                    long waitMs = Math.max(0L, deadlineMs - SystemClock.elapsedRealtime());
                    try {
                        callbackDelivered =
                            operation.recorderCallbackDelivered.await(
                                waitMs, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException interrupted) {
                        callbackDelivered = false;
                        Thread.currentThread().interrupt();
                    }
                }
                if (pendingCallback != null) {
                    if (callbackDelivered) {
                        deliverSessionRecordingOutcome(
                            pendingCallback, state, "Live session ended", deadlineMs);
                    }
                    else deliverSessionRecordingOutcome(
                        pendingCallback, state,
                        "Recorder finalization or evidence callback did not finish before timeout; state="
                            + state,
                        deadlineMs
                    );
                }
                releaseSessionResources(reason);
            }, "ValveLiveRecorderFinalizer");
            finalizer.setDaemon(true);
            finalizer.start();
            return;
        }
        // Without a recorder, an operation still probing formats is reported as failed, and
        // resources are released on the calling thread.
        if (operation != null && pendingCallback != null) {
            main.post(() -> pendingCallback.onFailed("Live session ended before recording finalized"));
        }
        io.shutdownNow();
        releaseSessionResources(reason);
    }

    /**
     * Runs the callback on main and waits at most 5 s, or less when the 30 s deadline is nearer:
     * with 1.2 s left, it waits 1.2 s. A terminal state goes to onStopped, anything else to
     * onFailed, and exceptions from the callback are ignored. If main has not finished in time,
     * the posted task is removed and onFailed is called directly on this thread.
     */
    private void deliverSessionRecordingOutcome(
        RecordingCaptureCallback callback,
        AndurSourceVideoRecorder.State state,
        String detail,
        long finalizationDeadlineMs
    ) {
        CountDownLatch callbackFinished = new CountDownLatch(1);
        Runnable deliver = () -> {
            try {
                if (state == AndurSourceVideoRecorder.State.COMPLETE ||
                        state == AndurSourceVideoRecorder.State.FAILED) {
                    callback.onStopped(state, detail);
                } else {
                    callback.onFailed(detail);
                }
            } catch (RuntimeException ignored) {
            } finally {
                callbackFinished.countDown();
            }
        };
        main.post(deliver);
        long uiGraceMs = Math.min(
            TimeUnit.SECONDS.toMillis(5),
            Math.max(0L, finalizationDeadlineMs - SystemClock.elapsedRealtime())
        );
        try {
            if (callbackFinished.await(uiGraceMs, TimeUnit.MILLISECONDS)) return;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        main.removeCallbacks(deliver);
        try {
            callback.onFailed("Recording outcome callback timed out; final state=" + state);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Releases in order: camera channel, capture chain, peer, tracks and sources, then the
     * renderer on main. The shared factory, EGL context and audio module stay for later sessions;
     * the audio route is restored and onEnded posted last.
     */
    private void releaseSessionResources(String reason) {
        if (cameraDataChannel != null) {
            try { cameraDataChannel.unregisterObserver(); cameraDataChannel.close();
                cameraDataChannel.dispose(); } catch (RuntimeException ignored) {}
            cameraDataChannel = null;
        }
        try { if (capturer != null) capturer.stopCapture(); } catch (Exception ignored) {}
        if (capturer != null) capturer.dispose(); if (textureHelper != null) textureHelper.dispose();
        if (peer != null) { peer.close(); peer.dispose(); } if (videoTrack != null) videoTrack.dispose();
        if (videoSource != null) videoSource.dispose(); if (audioTrack != null) audioTrack.dispose();
        if (audioSource != null) audioSource.dispose(); if (renderer != null) main.post(renderer::release);
        ACTIVE_SESSIONS.remove(this);
        restoreAudioRoute(); main.post(() -> listener.onEnded(reason));
    }

    private void postState(String message) { main.post(() -> listener.onState(message)); }
    private static String withoutTrailingSlash(String v) { return v != null && v.endsWith("/") ? v.substring(0, v.length() - 1) : v; }
    /**
     * An exception without a message is named by its class, as in "NullPointerException".
     */
    private static String message(Throwable t) { return t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage(); }

    /**
     * Only the first remote video track is shown, and only when a renderer exists; its sink
     * renders each frame and reports the first one once. Remote audio plays for every role but
     * VIEWER, and its arrival is reported once.
     */
    private void acceptRemoteTrack(MediaStreamTrack track) {
        if (renderer != null && track instanceof VideoTrack && remoteVideoTrack == null) {
            remoteVideoTrack = (VideoTrack) track; remoteVideoSink = frame -> {
                renderer.onFrame(frame);
                if (firstVideoFrameSeen.compareAndSet(false, true)) main.post(listener::onFirstFrame);
            };
            remoteVideoTrack.addSink(remoteVideoSink);
        }
        if (track instanceof AudioTrack) {
            ((AudioTrack) track).setEnabled(role != Role.VIEWER);
            if (remoteAudioSeen.compareAndSet(false, true)) {
                postState("Live · remote audio track received");
                main.post(listener::onRemoteAudioTrack);
            }
        }
    }

    /**
     * Local audio exists for every role but VIEWER; the capture chain on the next lines exists
     * only for a SENSOR.
     */
    private AudioSource audioSource; private AudioTrack audioTrack;
    private CameraVideoCapturer capturer; private SurfaceTextureHelper textureHelper;
    private VideoSource videoSource; private VideoTrack videoTrack, remoteVideoTrack;
    private VideoSink localFrameSink;
    private VideoSink remoteVideoSink;
    /**
     * Non-null while a requested format waits for a confirming frame; volatile because the frame
     * thread reads it.
     */
    private volatile CaptureProfile awaitingCaptureProfile;
    /**
     * The recorder receiving frames, set once it has started and cleared when it is detached.
     */
    private volatile AndurSourceVideoRecorder attachedRecorder;
    /**
     * At most one at a time; tasks compare against it by identity to ignore an operation that has
     * ended.
     */
    private RecordingOperation recordingOperation;
    /**
     * Timestamp of the latest local frame, the baseline for switches and format changes.
     */
    private volatile long lastSourceFrameTimestampNs;
    private long captureTransitionGeneration;

    /**
     * Success methods do nothing by default; any SDP create or set failure ends the session.
     */
    private abstract class BaseSdpObserver implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription sessionDescription) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { fail(error); }
        @Override public void onSetFailure(String error) { fail(error); }
    }

    private static final class CaptureProfile {
        final int width;
        final int height;
        final int fps;
        CaptureProfile(int width, int height, int fps) {
            this.width = width; this.height = height; this.fps = fps;
        }
        /**
         * Orientation-free: a 1280×720 profile matches both 1280×720 and 720×1280.
         */
        boolean matches(int reportedWidth, int reportedHeight) {
            return (width == reportedWidth && height == reportedHeight) ||
                (width == reportedHeight && height == reportedWidth);
        }
        long pixels() { return (long) width * height; }
    }

    /**
     * State of one incident recording, from format probing through the recording itself to
     * restoring the camera. Its fields are changed on io, and finish also sets stopping and
     * stopCallback.
     */
    private static final class RecordingOperation {
        final File destination;
        final AndurSourceVideoRecorder.Provenance provenance;
        final AndurSourceVideoRecorder.Config config;
        final AndurSourceVideoRecorder.Listener recorderListener;
        final RecordingCaptureCallback callback;
        final CaptureProfile originalProfile;
        final List<CaptureProfile> candidates;
        /**
         * Released by the forwarding listener once the recorder's completion or failure callback
         * has run.
         */
        final CountDownLatch recorderCallbackDelivered = new CountDownLatch(1);
        int candidateIndex;
        long transitionGeneration;
        /**
         * True while the request in flight is the final restore, so a confirming frame ends the
         * operation instead of starting a recorder.
         */
        boolean restoring;
        boolean stopping;
        RecordingCaptureCallback stopCallback;
        /**
         * Empty means success; any text makes the final outcome onFailed with that text.
         */
        String failureDetail = "";
        /**
         * Reported by onStopped; replaced by the recorder's final state once it finishes.
         */
        AndurSourceVideoRecorder.State finalState = AndurSourceVideoRecorder.State.COMPLETE;

        RecordingOperation(File destination,
                AndurSourceVideoRecorder.Provenance provenance,
                AndurSourceVideoRecorder.Config config,
                AndurSourceVideoRecorder.Listener recorderListener,
                RecordingCaptureCallback callback,
                CaptureProfile originalProfile,
                List<CaptureProfile> candidates) {
            this.destination = destination;
            this.provenance = provenance;
            this.config = config;
            this.recorderListener = recorderListener;
            this.callback = callback;
            this.originalProfile = originalProfile;
            this.candidates = candidates;
        }
    }
}
