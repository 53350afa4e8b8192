/*
 * Runs the phone as an armed sensor. It analyses microphone windows and camera frames on one
 * worker HandlerThread, turns alerts into events that are queued locally and flushed upstream, and
 * polls a command channel for remote actions such as arming, live view, siren, snapshots and
 * settings. Most mutable fields are touched only on the worker, while volatile flags and two locks
 * cover values shared with camera callbacks, the broadcast receiver and the single-thread
 * executors. onStartCommand must enter the foreground and create the worker before monitoring or
 * the background loops start, and a main-looper thermal check feeds mode changes into the worker.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleService;

import eu.jaldeza.security.detection.AudioFeatureExtractor;
import eu.jaldeza.security.detection.AudioFeatures;
import eu.jaldeza.security.detection.EnvironmentalBaseline;
import eu.jaldeza.security.detection.EventClass;
import eu.jaldeza.security.detection.EventDecision;
import eu.jaldeza.security.detection.MotionZone;
import eu.jaldeza.security.detection.NoiseEventDetector;
import eu.jaldeza.security.detection.VisualMotionDetector;
import eu.jaldeza.security.live.LiveWatchdog;
import eu.jaldeza.security.sensor.MainActivity;
import eu.jaldeza.security.sensor.ValveLanguage;
import eu.jaldeza.security.sensor.config.MonitoringStartPolicy;
import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.sensor.emergency.EmergencyDrillEventFactory;
import eu.jaldeza.security.sensor.emergency.EmergencyLockActivity;
import eu.jaldeza.security.sensor.emergency.EmergencyStateStore;
import eu.jaldeza.security.sensor.location.AlertLocation;
import eu.jaldeza.security.sensor.model.SecurityEvent;
import eu.jaldeza.security.sensor.net.AudioClassificationClient;
import eu.jaldeza.security.sensor.net.CommandClient;
import eu.jaldeza.security.sensor.net.EventUploader;
import eu.jaldeza.security.sensor.net.ValveVideoUploader;
import eu.jaldeza.security.sensor.store.LocalEventStore;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MonitoringService extends LifecycleService {

    /**
     * Intent actions read in onStartCommand. ARM and RECONFIGURE_CAMERA go through the
     * permission-checked foreground start, and DISARM goes through a plain startService.
     */
    public static final String ACTION_ARM = "eu.jaldeza.security.sensor.ARM";
    public static final String ACTION_DISARM = "eu.jaldeza.security.sensor.DISARM";
    public static final String ACTION_RECONFIGURE_CAMERA = "eu.jaldeza.security.sensor.RECONFIGURE_CAMERA";
    private static final String CHANNEL = "valve_monitoring";
    private static final int NOTIFICATION_ID = 4101;
    /**
     * Period of the self-rescheduling heartbeat, which also tries to restore monitoring while
     * armed and not live.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 60_000L;
    /**
     * Delay between live watchdog checks while a live session is active.
     */
    private static final long LIVE_WATCHDOG_INTERVAL_MS = 5_000L;
    /**
     * Normal command poll period. During the emergency window below it drops to 1 s.
     */
    private static final long COMMAND_POLL_INTERVAL_MS = 3_000L;
    private static final long EMERGENCY_FAST_POLL_INTERVAL_MS = 1_000L;
    /**
     * Length of fast polling after PREPARE_LIVE: 5 × 60,000 = 300,000 ms of 1 s polls instead of 3
     * s polls.
     */
    private static final long EMERGENCY_FAST_POLL_WINDOW_MS = 5L * 60_000L;
    /**
     * Key in "valve_runtime" holding the wall-clock end of fast polling, so a restarted service
     * can resume it within the window.
     */
    private static final String KEY_EMERGENCY_FAST_POLL_UNTIL = "emergency_fast_poll_until_ms";
    /**
     * Minimum elapsed-realtime gap between photos attached to audio events, enforced by
     * reserveEventPhoto.
     */
    private static final long EVENT_PHOTO_INTERVAL_MS = 10_000L;
    /**
     * After a motion candidate, person recognition scans stay due for this long, counted in frame
     * capture time.
     */
    private static final long PERSON_FOLLOW_UP_MS = 10_000L;
    /**
     * Minimum spacing between person recognition scans within the follow-up window.
     */
    private static final long PERSON_SCAN_INTERVAL_MS = 1_250L;

    /**
     * Returns false when ForegroundStart refuses to start, in which case the launcher only records
     * a refusal status.
     */
    public static boolean arm(Context context) {
        return startIfPermitted(context, ACTION_ARM);
    }

    /**
     * Sends DISARM without the permission checks that arm uses. onStartCommand still runs the
     * foreground entry before it handles the action.
     */
    public static void disarm(Context context) {
        context.startService(new Intent(context, MonitoringService.class).setAction(ACTION_DISARM));
    }

    public static boolean reconfigureCamera(Context context) {
        return startIfPermitted(context, ACTION_RECONFIGURE_CAMERA);
    }

    /**
     * Passes the manifest foreground types and the microphone and camera grants to
     * ForegroundStart, which either calls the launcher to start the service in the foreground or
     * asks it to record a status.
     */
    private static boolean startIfPermitted(Context context, String action) {
        return ForegroundStart.startOrRefuse(
                declaredForegroundTypes(context),
                granted(context, Manifest.permission.RECORD_AUDIO),
                granted(context, Manifest.permission.CAMERA),
                new ForegroundStart.Launcher() {
                    @Override public void startForegroundService() {
                        ContextCompat.startForegroundService(
                                context, new Intent(context, MonitoringService.class).setAction(action));
                    }

                    // Whatever status ForegroundStart records here is saved together with
                    // service_armed=false, so readers of "valve_runtime" see the service as not
                    // armed.
                    @Override public void recordState(String status) {
                        context.getSharedPreferences("valve_runtime", MODE_PRIVATE)
                                .edit()
                                .putString("status", status)
                                .putLong("status_at", System.currentTimeMillis())
                                .putBoolean("service_armed", false)
                                .apply();
                    }
                });
    }

    private final AudioFeatureExtractor extractor = new AudioFeatureExtractor();
    private final VisualMotionDetector motionDetector = new VisualMotionDetector();
    private final ThermalPolicy thermalPolicy = new ThermalPolicy();
    private final RecognitionBudget recognitionBudget = new RecognitionBudget();
    /**
     * One background thread for deferred object recognition. Together with
     * deferredRecognitionRunning it allows at most one deferred recognition at a time, and
     * onDestroy also closes the recognizer here.
     */
    private final ExecutorService deferredRecognitionIo = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that drives thermalCheck independently of the worker. onDestroy removes
     * all of its callbacks.
     */
    private final Handler thermalHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced by RELEARN_ENVIRONMENT and by applySettings, so it is not final. Both run on the
     * worker, like evaluate.
     */
    private NoiseEventDetector detector;
    private SensorConfigStore configStore;
    private LocalEventStore eventStore;
    private EventUploader uploader;
    private ValveVideoUploader videoUploader;
    private CommandClient commands;
    private AudioClassificationClient audioClassifier;
    private QuickReplySpeaker quickReplies;
    private DogBarkPlayer dogBark;
    private AudioMonitor audio;
    private SirenController siren;
    private EvidenceCamera camera;
    private VisualObjectRecognizer objectRecognizer;
    private NearbyBluetoothMonitor nearbyBluetooth;
    private final AlertLocation.Tracking gpsTracking = new AlertLocation.Tracking();
    /**
     * Created lazily by startWorkerOnce. Until then worker is null, which is why callbacks and the
     * receiver test it before posting.
     */
    private HandlerThread workerThread;
    private Handler worker;
    /**
     * False until the first audio window is evaluated after a (re)start. That first window
     * triggers one heartbeat so the backend learns that sound is ready.
     */
    private boolean soundReadyReported;
    /**
     * Written from the camera state callback and read by heartbeats and setState on other threads.
     */
    private volatile boolean cameraReady;
    /**
     * Capture time of the last person recognition, in frame milliseconds. resetMotionDetection
     * sets it back to 0.
     */
    private long lastPersonScanMs;
    /**
     * Frame-time deadline for follow-up person scans. Each motion candidate extends it by
     * PERSON_FOLLOW_UP_MS.
     */
    private long personFollowUpUntilMs;
    /**
     * Wall-clock end of fast polling. The value 0 means fast polling is off.
     */
    private long emergencyFastPollUntilMs;
    /**
     * Set while a still capture is outstanding, so audio-event photos and requested snapshots
     * never overlap on the camera.
     */
    private volatile boolean captureBusy;
    /**
     * Local armed state, read off the worker by the Bluetooth gate, the deferred recognizer and
     * camera callbacks, hence volatile.
     */
    private volatile boolean armed;
    /**
     * Guards startBackgroundLoops so the heartbeat, poll and flush chains are each started only
     * once.
     */
    private volatile boolean backgroundLoopsStarted;
    /**
     * True from beginAudioClassification until the classification result is posted back. Alerts
     * that arrive meanwhile are captured with their local decision.
     */
    private boolean classifyingAudio;
    /**
     * Worker-only flag that blocks new recognition while a deferred recognition is in flight.
     */
    private boolean deferredRecognitionRunning;
    /**
     * Elapsed-realtime time before which no new audio-event photo may be reserved.
     */
    private long nextEventPhotoElapsedMs;
    /**
     * motionFrameLock guards latestMotionFrame and motionFrameScheduled, which together form a
     * one-slot mailbox between the camera thread and the worker.
     */
    private final Object motionFrameLock = new Object();
    private EvidenceCamera.Frame latestMotionFrame;
    private boolean motionFrameScheduled;
    /**
     * Counters used to save the audio baseline every 30 windows and the visual baseline every 240
     * frames.
     */
    private long analysisWindows;
    private long visualFrames;
    /**
     * Recognition timing totals reported in each heartbeat and updated by recordRecognitionTiming.
     */
    private long recognitionTotalMs;
    private long recognitionCalls;
    private long recognitionLastMs;
    /**
     * Set in onDestroy under livePreparationLock. Background jobs check it before touching live
     * preparation or evidence.
     */
    private volatile boolean serviceDestroyed;
    /**
     * At most one audio alert waiting for the next window before classification. It is only read
     * and written on the worker.
     */
    private PendingAudioEvent pendingAudioEvent;
    /**
     * Copy of the last analysed window, used as the leading part of a classification clip.
     */
    private short[] previousAudioWindow;
    /**
     * Placeholder until the first thermal check: NaN temperatures and a status of -1.
     */
    private volatile DeviceHealth.ThermalReading thermalReading =
            new DeviceHealth.ThermalReading(Double.NaN, -1, Double.NaN);
    private final StopGuard stopGuard = new StopGuard();
    /**
     * Runs on the main looper every 10 s. It reads the thermal sensors, advances the policy with
     * elapsed realtime and posts the old and new modes to the worker. It keeps rescheduling
     * itself, with or without a worker, until stopGuard reports a stop.
     */
    private final Runnable thermalCheck = new Runnable() {
        @Override public void run() {
            if (stopGuard.isStopped()) return;
            thermalReading = DeviceHealth.readThermal(MonitoringService.this);
            // Captured before update so applyThermalMode can tell when the phone leaves COOLING.
            ThermalPolicy.Mode previous = thermalPolicy.mode();
            ThermalPolicy.Mode current = thermalPolicy.update(
                    thermalReading.batteryC(),
                    thermalReading.status(),
                    thermalReading.headroom(),
                    SystemClock.elapsedRealtime());
            if (worker != null) {
                worker.post(() -> applyThermalMode(previous, current));
            }
            thermalHandler.postDelayed(this, 10_000L);
        }
    };

    /**
     * Snapshot of an alert awaiting classification. prefix holds the previous window plus the
     * triggering window.
     */
    private record PendingAudioEvent(
            String id,
            SensorConfig config,
            AudioFeatures features,
            EventDecision decision,
            short[] prefix,
            int sampleRate) {
    }

    /**
     * Human-readable camera state, written by camera callbacks and included in heartbeats and
     * CHECK_DEVICE replies.
     */
    private volatile String cameraDetail = "Camera has not started";
    /**
     * Kept as a field so finishLiveSession can remove exactly this instance from the worker queue.
     */
    private final Runnable checkLiveWatchdog = this::checkLiveWatchdog;
    private LiveWatchdog liveWatchdog;
    /**
     * livePreparationLock guards livePreparedInstance and livePreparationGeneration. Each new
     * preparation, release or destroy bumps the generation, so a preparation that finishes later
     * sees the mismatch and closes its instance.
     */
    private final Object livePreparationLock = new Object();
    private volatile SensorLiveService.PreparedInstance livePreparedInstance;
    private long livePreparationGeneration;
    /**
     * Live session state is set in startLive and cleared in finishLiveSession. An empty string
     * means no session.
     */
    private volatile boolean liveSessionActive;
    private volatile String liveSessionId = "";
    private volatile String liveCommandId = "";
    private volatile String liveEventId = "";
    private volatile String liveIncidentId = "";
    private volatile String liveCameraChannel = "";
    private volatile boolean liveMediaConnected;
    /**
     * Single thread shared by queued video retries and RETRY_VIDEO_UPLOAD. videoUploadRunning
     * keeps at most one periodic retry pending.
     */
    private final ExecutorService videoUploadIo = Executors.newSingleThreadExecutor();
    private final AtomicBoolean videoUploadRunning = new AtomicBoolean();
    /**
     * Receives each camera frame while image capture is enabled. beginBurst draws on it when a
     * motion alarm needs evidence.
     */
    private final VisualEvidenceBuffer visualEvidenceBuffer = new VisualEvidenceBuffer();
    /**
     * Open evidence bursts keyed by alarm event id. The camera thread reads the map while
     * visualEvidenceIo and the worker add and remove entries, hence the concurrent map.
     */
    private final ConcurrentHashMap<String, ActiveVisualBurst> activeVisualBursts =
            new ConcurrentHashMap<>();
    private final ExecutorService visualEvidenceIo = Executors.newSingleThreadExecutor();
    /**
     * Two permits bound motion evidence jobs in flight. Each permit is released by
     * attachMotionEvidence or by the error path that ends the job.
     */
    private final Semaphore visualEvidenceSlots = new Semaphore(2);

    /**
     * Links a motion alarm to its open burst capture and remembers when it last accepted a
     * post-alarm frame.
     */
    private static final class ActiveVisualBurst {
        final SensorConfig config;
        final SecurityEvent alarm;
        final VisualEvidenceBuffer.BurstCapture capture;
        long lastQueuedAtMs;

        ActiveVisualBurst(
                SensorConfig config,
                SecurityEvent alarm,
                VisualEvidenceBuffer.BurstCapture capture) {
            this.config = config;
            this.alarm = alarm;
            this.capture = capture;
            // Starting the mark at the alarm's first-seen time means the first post frame must be
            // at least 280 ms after the alarm.
            lastQueuedAtMs = alarm.firstSeenMs();
        }

        /**
         * Called from the camera thread for each frame. It accepts a frame only if the capture
         * still wants post frames at that time and 280 ms have passed since the last one accepted.
         * For example, with a mark of 1,000, a frame at 1,100 is refused and a frame at 1,300 is
         * accepted and becomes the new mark.
         */
        synchronized boolean reserveFrame(long capturedAtMs) {
            if (!capture.needsPostFrame(capturedAtMs) || capturedAtMs - lastQueuedAtMs < 280L) {
                return false;
            }
            lastQueuedAtMs = capturedAtMs;
            return true;
        }
    }

    /**
     * Runnable fields let each periodic task re-post the same instance of itself.
     */
    private final Runnable heartbeat = this::heartbeat;
    private final Runnable pollCommands = this::pollCommands;
    private final ExecutorService commandIo = Executors.newSingleThreadExecutor();
    private final ExecutorService livePreparationIo = Executors.newSingleThreadExecutor();
    private final ExecutorService audioClassificationIo = Executors.newSingleThreadExecutor();

    /**
     * Runs on the main thread. It copies the extras and moves handling to the worker, and it drops
     * broadcasts that arrive before the worker exists. Recording results pass the whole intent
     * because they carry their own extras.
     */
    private final BroadcastReceiver liveEvents = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (intent == null || worker == null) return;
            String sessionId = intent.getStringExtra("session_id");
            String detail = intent.getStringExtra("detail");
            if ("eu.jaldeza.security.sensor.LIVE_RECORDING_RESULT".equals(intent.getAction())) {
                worker.post(() -> handleRecordingResult(intent));
                return;
            }
            worker.post(() -> handleLiveEvent(intent.getAction(), sessionId, detail));
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // The channel must exist before enterForeground builds a notification on it.
        createChannel();
        // The result is not checked here. onStartCommand repeats the foreground entry through
        // ForegroundStart.enterThenStart.
        enterForeground("Starting protection…");
        configStore = new SensorConfigStore(this);
        android.content.SharedPreferences runtimeState =
                getSharedPreferences("valve_runtime", MODE_PRIVATE);
        // Restores the saved fast-poll deadline. It is dropped if it has passed or lies more than
        // the 5-minute window ahead, for example after the wall clock moved backwards.
        emergencyFastPollUntilMs = runtimeState.getLong(KEY_EMERGENCY_FAST_POLL_UNTIL, 0);
        long now = System.currentTimeMillis();
        if (emergencyFastPollUntilMs <= now
                || emergencyFastPollUntilMs - now > EMERGENCY_FAST_POLL_WINDOW_MS) {
            clearEmergencyFastPolling();
        }
        // A new service instance starts with no live session, so the streaming flag is reset.
        getSharedPreferences("valve_runtime", MODE_PRIVATE)
                .edit()
                        .putBoolean("live_streaming", false)
                        .apply();
        SensorConfig initialConfig = configStore.load();
        // The detector gets the configured cooldown in milliseconds, for example 60 s gives
        // 60,000. Unlike applySettings, this path does not clamp the cooldown to 15–300 s.
        detector = new NoiseEventDetector(300, initialConfig.alertCooldownSeconds() * 1_000L);
        try {
            EnvironmentalBaseline.Snapshot previous =
                    configStore.loadBaseline(initialConfig.environmentMode());
            if (previous != null) detector.restoreBaseline(previous);
        } catch (Exception ignored) {
            // A stale adaptive baseline must never prevent an immediate safe relearning.
        }
        eventStore = new LocalEventStore(this);
        uploader = new EventUploader(this);
        videoUploader = new ValveVideoUploader(this);
        // Startup recovery of recordings left from an interrupted run. Only the count is logged.
        List<ValveVideoUploader.UploadResult> interruptedRecordings =
                videoUploader.recoverInterruptedRecordings();
        if (!interruptedRecordings.isEmpty()) {
            Log.w(
                    "MonitoringService",
                    "Recovered "
                            + interruptedRecordings.size()
                            + " interrupted or locally retained incident recording(s)");
        }
        commands = new CommandClient(this);
        // A pending_live_command that survives into a new instance never reached "connected", so
        // it is reported as failed. acknowledgeFailedLive clears the marker once that report
        // succeeds.
        String interruptedLiveCommand =
                getSharedPreferences("valve_runtime", MODE_PRIVATE)
                        .getString("pending_live_command", "");
        if (!interruptedLiveCommand.isEmpty()) {
            acknowledgeFailedLive(interruptedLiveCommand, "Live service restarted");
        }
        audioClassifier = new AudioClassificationClient(this);
        quickReplies = new QuickReplySpeaker(this);
        siren = new SirenController(this);
        dogBark = new DogBarkPlayer(this);
        camera = new EvidenceCamera(this, this);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these live actions.
        ContextCompat.registerReceiver(
                this,
                liveEvents,
                liveEventIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        objectRecognizer = new VisualObjectRecognizer(this);
        // Both callbacks post into worker, so they rely on startWorkerOnce having created it
        // before the audio monitor starts.
        audio = new AudioMonitor(this, new AudioMonitor.Listener() {
            @Override public void onWindow(short[] samples, int sampleRate, long capturedAtMs) {
                worker.post(() -> evaluate(samples, sampleRate, capturedAtMs));
            }

            @Override public void onFailure(Throwable error) {
                worker.post(() -> {
                    // Failures are ignored when disarmed or during live view, because startLive
                    // deliberately stops the microphone.
                    if (!armed || liveSessionActive) return;
                    setState("Microphone unavailable · camera monitoring remains active");
                    sendHeartbeat();
                });
            }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The last saved status is reused as the foreground notification text, so entering the
        // foreground does not replace what the user already sees.
        String status = getSharedPreferences("valve_runtime", MODE_PRIVATE)
                .getString("status", "Starting protection…");
        // enterThenStart receives startWorkerOnce as its start step. When it returns false,
        // START_NOT_STICKY keeps the system from recreating the service.
        if (!ForegroundStart.enterThenStart(
                Build.VERSION.SDK_INT,
                monitoringForegroundTypes(),
                granted(Manifest.permission.RECORD_AUDIO),
                granted(Manifest.permission.CAMERA),
                foregroundHost(status),
                this::startWorkerOnce)) {
            return START_NOT_STICKY;
        }
        // On a sticky restart the intent is null, so the action is null and the stored armed and
        // paused flags decide below.
        final String action = intent == null ? null : intent.getAction();
        // Disarm still starts the background loops so heartbeats and remote commands keep working
        // while protection is off.
        if (ACTION_DISARM.equals(action)) {
            pauseMonitoring("Connected · Disarmed");
            startBackgroundLoops();
            return START_STICKY;
        }
        SensorConfig config = configStore.load();
        if (!config.isPaired()) {
            setState("Pair this sensor before arming");
            stopSelf();
            return START_NOT_STICKY;
        }
        // The policy combines an explicit ARM or DISARM request with the stored armed and paused
        // flags to decide whether monitoring runs.
        if (!MonitoringStartPolicy.shouldMonitor(
                ACTION_ARM.equals(action),
                ACTION_DISARM.equals(action),
                config.armed(),
                configStore.explicitlyPaused())) {
            setState("Connected · Disarmed");
            startBackgroundLoops();
            return START_STICKY;
        }
        // Arming requires the microphone grant even when monitoring would use only the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            setState("Microphone permission required");
            stopSelf();
            return START_NOT_STICKY;
        }
        // A camera reconfiguration changes nothing while the stored config is disarmed. If the
        // service was not yet armed it performs a full start; otherwise it restarts only the
        // camera, dropping the queued frame and the motion baseline.
        if (ACTION_RECONFIGURE_CAMERA.equals(action)) {
            if (config.armed()) {
                if (!armed) startMonitoring();
                else {
                    camera.stop();
                    clearPendingMotionFrame();
                    resetMotionDetection();
                    startCameraMonitoring();
                    setState("Armed · Camera placement updated");
                }
            }
            startBackgroundLoops();
            return START_STICKY;
        }
        // A repeated arm on an armed service only restarts GPS tracking.
        if (!armed) {
            startMonitoring();
            setState("Learning this location");
        } else {
            gpsTracking.start(this);
        }
        startBackgroundLoops();
        return START_STICKY;
    }

    /**
     * Persists armed, clears the explicit pause and the recovery marker, then starts each sensor.
     * Resetting soundReadyReported makes the next audio window send a heartbeat.
     */
    private void startMonitoring() {
        soundReadyReported = false;
        armed = true;
        configStore.setArmed(true);
        configStore.setExplicitlyPaused(false);
        configStore.markRecoveryPending(false);
        startAudioIfAllowed();
        startCameraMonitoring();
        bluetoothMonitor().start();
        gpsTracking.start(this);
    }

    /**
     * Created lazily. The gate lambda lets the monitor work only while armed, thermally allowed
     * and not stopped, and the alert lambda stamps the wall-clock time before handing the alert to
     * the worker.
     */
    private NearbyBluetoothMonitor bluetoothMonitor() {
        if (nearbyBluetooth == null) {
            nearbyBluetooth = new NearbyBluetoothMonitor(
                    this,
                    () -> armed && thermalPolicy.allowsMonitoring(armed) && !stopGuard.isStopped(),
                    alert -> {
                        long now = System.currentTimeMillis();
                        worker.post(() -> queueBluetoothAlert(alert, now));
                    });
        }
        return nearbyBluetooth;
    }

    /**
     * Clamps the requested duration to 10–30 s, defaulting to 25. For example, 5 becomes 10,000 ms
     * and 60 becomes 30,000 ms. The acknowledgement runs on commandIo once the scan reports.
     */
    private void scanBluetoothNow(CommandClient.Command command) {
        JSONObject arguments = command.arguments() == null
                ? new JSONObject() : command.arguments();
        long windowMs = Math.max(
                10,
                Math.min(30, arguments.optInt("duration_seconds", 25))) * 1_000L;
        bluetoothMonitor().scanNow(windowMs, scan -> commandIo.execute(() -> {
            try {
                // A null scan is reported as failed, with a hint chosen by whether the Nearby
                // devices permission is granted.
                if (scan == null) {
                    commands.acknowledge(
                            command.id(),
                            "failed",
                            NearbyBluetoothMonitor.hasPermission(this)
                                    ? "Turn on Bluetooth on this Andur phone"
                                    : "Allow Nearby devices for Andur");
                    return;
                }
                // A missing bluetooth_devices array counts as zero devices.
                int devices = scan.optJSONArray("bluetooth_devices") == null
                        ? 0 : scan.optJSONArray("bluetooth_devices").length();
                commands.acknowledge(
                        command.id(),
                        "acknowledged",
                        "Found " + devices + " Bluetooth devices",
                        scan);
            } catch (Exception ignored) {
                // Acknowledgement is best effort.
            }
        }));
    }

    /**
     * Exceptions propagate into applyCommands, whose single catch then ends processing of the rest
     * of that command batch.
     */
    private void markBluetoothKnown(CommandClient.Command command) throws Exception {
        JSONObject arguments = command.arguments() == null
                ? new JSONObject() : command.arguments();
        String address = NearbyBluetoothMonitor.normalizeAddress(
                arguments.optString("address", ""));
        if (address.isEmpty()) {
            commands.acknowledge(command.id(), "failed", "Invalid Bluetooth address");
            return;
        }
        // known defaults to true. Only a device marked as known is also pushed to the running
        // monitor.
        boolean known = arguments.optBoolean("known", true);
        NearbyBluetoothMonitor.markKnown(this, address, null, known);
        if (known) bluetoothMonitor().markKnownNow(address);
        commands.acknowledge(
                command.id(),
                "acknowledged",
                known ? "Device marked as known" : "Device marked as unknown");
    }

    /**
     * Builds the Bluetooth alert JSON directly and queues it through enqueueFast, with no
     * attachment, before flushing uploads. Any failure only updates the status text.
     */
    private void queueBluetoothAlert(
            NearbyBluetoothPolicy.Alert alert,
            long observedAtMs) {
        if (!thermalPolicy.allowsMonitoring(armed)
                || stopGuard.isStopped()
                || !NearbyBluetoothMonitor.enabled(this)) return;
        try {
            SensorConfig config = configStore.load();
            String eventId = UUID.randomUUID().toString();
            JSONObject event = new JSONObject()
                    .put("event_type", "security_event")
                    .put("event_id", eventId)
                    .put("sensor_id", config.sensorId())
                    .put("property_id", config.propertyId())
                    .put("event_class", "nearby_bluetooth")
                    .put("bluetooth_rssi_dbm", alert.rssi())
                    .put("bluetooth_address", alert.address())
                    .put("bluetooth_type", alert.type())
                    .put("first_seen_ms", observedAtMs)
                    .put("last_seen_ms", observedAtMs);
            // The name is optional and left out when empty.
            if (!alert.name().isEmpty()) event.put("bluetooth_name", alert.name());
            eventStore.enqueueFast(eventId, event);
            uploader.flush();
        } catch (Exception error) {
            setState("Bluetooth alert could not be queued");
        }
    }

    /**
     * Audio starts only when a monitor exists, the thermal policy allows monitoring and live view
     * is not holding the microphone.
     */
    private void startAudioIfAllowed() {
        if (audio != null && thermalPolicy.allowsMonitoring(armed) && !liveSessionActive) {
            audio.start();
        }
    }

    /**
     * Idempotent. The first call builds the worker and runs thermalCheck at once on the calling
     * thread, so a thermal mode is applied before monitoring begins, and that run schedules the 10
     * s repeats.
     */
    private void startWorkerOnce() {
        if (workerThread != null) return;
        workerThread = new HandlerThread("valve-monitoring");
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        thermalCheck.run();
    }

    /**
     * Runs on the worker. The new frame interval is applied in every mode. COOLING stops live
     * view, response audio, microphone and camera, while a move from COOLING to another mode
     * restarts sensing if armed and not live.
     */
    private void applyThermalMode(ThermalPolicy.Mode previous, ThermalPolicy.Mode current) {
        if (stopGuard.isStopped()) return;
        NearbyBluetoothMonitor bluetooth = nearbyBluetooth;
        if (bluetooth != null) bluetooth.refreshAvailability();
        if (camera != null) camera.setAnalysisIntervalMs(current.frameIntervalMs);
        if (current == ThermalPolicy.Mode.COOLING) {
            if (liveSessionActive) stopLiveSession("Phone cooling");
            if (siren != null) siren.stop();
            if (dogBark != null) dogBark.stop();
            if (quickReplies != null) quickReplies.shutdown();
            if (audio != null) audio.stop();
            if (camera != null) camera.stop();
            cameraReady = false;
            cameraDetail = "Cooling phone · monitoring temporarily stopped";
            clearPendingMotionFrame();
        } else if (previous == ThermalPolicy.Mode.COOLING && armed && !liveSessionActive) {
            soundReadyReported = false;
            startAudioIfAllowed();
            resetMotionDetection();
            startCameraMonitoring();
        }
        // setState swaps this text for the thermal message whenever armed and the mode is not
        // NORMAL.
        setState(armed ? "Armed · Listening" : "Connected · Disarmed");
        // A heartbeat is sent only on a real mode change, once the loops run and the sensor is
        // paired.
        if (previous != current && backgroundLoopsStarted
                && configStore.load().isPaired()) {
            sendHeartbeat();
        }
    }

    /**
     * Status text per thermal mode. NORMAL yields an empty string.
     */
    private String thermalMessage() {
        switch (thermalPolicy.mode()) {
            case WARM:
                return "Phone warm · recognition rate reduced";
            case HOT:
                return "Phone hot · detection rate reduced";
            case COOLING:
                return "Cooling phone · monitoring temporarily stopped";
            case NORMAL:
            default:
                return "";
        }
    }

    /**
     * Starts three self-rescheduling chains on the worker: the heartbeat at once, the first poll
     * after 1 or 3 s, and the first upload flush after 5 s.
     */
    private void startBackgroundLoops() {
        if (backgroundLoopsStarted || worker == null) return;
        backgroundLoopsStarted = true;
        worker.post(heartbeat);
        worker.postDelayed(pollCommands, nextCommandPollDelayMs());
        worker.postDelayed(flushUploads, 5_000L);
    }

    private final Runnable flushUploads = this::flushUploads;

    /**
     * Runs on the worker for each audio window. It first finishes any pending classification with
     * this window, then extracts features and takes the first matching branch: calibrating, no
     * alert, cooldown active, classification needed, or direct capture. During calibration a
     * progress of 0.427 shows as 43%.
     */
    private void evaluate(short[] audioSamples, int sampleRate, long capturedAtMs) {
        if (!thermalPolicy.allowsMonitoring(armed)) return;
        if (pendingAudioEvent != null) completePendingAudioEvent(audioSamples);
        if (!soundReadyReported) {
            soundReadyReported = true;
            sendHeartbeat();
        }
        try {
            AudioFeatures features = extractor.extract(audioSamples, sampleRate, capturedAtMs);
            SensorConfig config = configStore.load();
            EventDecision decision = detector.evaluate(
                    features,
                    config.environmentMode(),
                    config.sensitivity());
            analysisWindows++;
            // The baseline is saved every 30th window, and only after calibration has finished.
            if (analysisWindows % 30L == 0L && !detector.baseline().isCalibrating()) {
                configStore.saveBaseline(config.environmentMode(), detector.baseline().snapshot());
            }
            if (detector.baseline().isCalibrating()) {
                setState("Learning this location · "
                        + (int) Math.round(detector.baseline().calibrationProgress() * 100.0) + "%");
            } else if (!decision.alert()) {
                setState("Armed · Listening");
            } else if (!acquireSimilarEventCooldown(
                    "sound", config.alertCooldownSeconds(), capturedAtMs)) {
                setState("Similar sound ignored · cooldown active");
            } else if (!classifyingAudio && requiresPreciseAudioClassification(decision)) {
                beginAudioClassification(config, features, decision, audioSamples, sampleRate);
            } else {
                captureAudioEvent(config, features, decision);
            }
        } catch (Throwable error) {
            // The local detector must recover from an isolated malformed window without exposing
            // the service process or abandoning subsequent analysis.
        } finally {
            // The copy is kept even when analysis threw, so the next alert's clip still starts
            // with this window.
            previousAudioWindow = audioSamples == null ? null : audioSamples.clone();
        }
    }

    /**
     * Only these four local classes are sent for remote classification. A null decision or any
     * other class is not.
     */
    private static boolean requiresPreciseAudioClassification(EventDecision decision) {
        if (decision == null) return false;
        switch (decision.eventClass()) {
            case IMPACT:
            case REPEATED_IMPACT:
            case SHARP_SOUND:
            case UNUSUAL_SOUND:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the alert with a clip made of the previous and current windows. The next window
     * completes it through completePendingAudioEvent, and otherwise the delayed task sends the
     * clip as it is after 1,300 ms.
     */
    private void beginAudioClassification(
            SensorConfig config,
            AudioFeatures features,
            EventDecision decision,
            short[] current,
            int sampleRate) {
        classifyingAudio = true;
        PendingAudioEvent pending = new PendingAudioEvent(
                java.util.UUID.randomUUID().toString(),
                config,
                features,
                decision,
                concatenate(previousAudioWindow, current),
                sampleRate);
        pendingAudioEvent = pending;
        // The id comparison keeps this timer from dispatching a newer pending event, or one that a
        // later window already completed.
        worker.postDelayed(() -> {
            if (pendingAudioEvent == null
                    || !pending.id().equals(pendingAudioEvent.id())) return;
            pendingAudioEvent = null;
            dispatchAudioClassification(pending, pending.prefix());
        }, 1_300L);
        setState("Unusual sound detected · identifying…");
    }

    /**
     * Appends the window that followed the alert, so the classifier sees previous, triggering and
     * next windows in order.
     */
    private void completePendingAudioEvent(short[] laterWindow) {
        PendingAudioEvent pending = pendingAudioEvent;
        if (pending == null) return;
        pendingAudioEvent = null;
        dispatchAudioClassification(pending, concatenate(pending.prefix(), laterWindow));
    }

    /**
     * Classifies on audioClassificationIo. A thrown error leaves result null, which keeps the
     * local decision. The outcome is posted back to the worker, where classifyingAudio is cleared
     * and the event captured.
     */
    private void dispatchAudioClassification(PendingAudioEvent pending, short[] window) {
        audioClassificationIo.execute(() -> {
            AudioClassificationClient.Result result = null;
            try {
                result = audioClassifier.classify(
                        window,
                        pending.sampleRate(),
                        pending.features());
            } catch (Exception ignored) {
                // Without a classification the local decision is kept.
            }
            Handler worker = this.worker;
            if (worker != null) {
                AudioClassificationClient.Result classified = result;
                worker.post(() -> {
                    classifyingAudio = false;
                    captureAudioEvent(
                            pending.config(),
                            pending.features(),
                            refineAudioDecision(pending.decision(), classified));
                });
            }
        });
    }

    /**
     * Maps a classifier label to an event class and explanation. Unknown labels and a null
     * classification return the local decision unchanged. A mapped result is always an alert and
     * keeps the larger confidence: local 0.55 with "knock" at 0.8 gives KNOCK at 0.8, while
     * anomaly, wind and persistence values stay local.
     */
    static EventDecision refineAudioDecision(
            EventDecision localDecision,
            AudioClassificationClient.Result classification) {
        if (classification == null) return localDecision;
        final EventClass eventClass;
        final String explanation;
        switch (classification.label()) {
            case "human_speech":
            case "human_shout":
                eventClass = EventClass.POSSIBLE_VOICE;
                explanation = "Possible voice detected";
                break;
            case "glass_break":
                eventClass = EventClass.GLASS_BREAK;
                explanation = "Possible glass breaking";
                break;
            case "doorbell":
                eventClass = EventClass.DOORBELL;
                explanation = "Doorbell detected";
                break;
            case "alarm_siren":
                eventClass = EventClass.ALARM_SOUND;
                explanation = "Possible alarm sound";
                break;
            case "vehicle_engine":
                eventClass = EventClass.POSSIBLE_VEHICLE;
                explanation = "Possible nearby vehicle sound";
                break;
            case "door_activity":
                eventClass = EventClass.DOOR_ACTIVITY;
                explanation = "Possible door opening or closing";
                break;
            case "cabinet_activity":
                eventClass = EventClass.CABINET_ACTIVITY;
                explanation = "Possible cupboard or drawer opening or closing";
                break;
            case "impact_break":
                eventClass = EventClass.IMPACT;
                explanation = "Sudden impact-like sound";
                break;
            case "knock":
                eventClass = EventClass.KNOCK;
                explanation = "Knocking detected";
                break;
            default:
                return localDecision;
        }
        return new EventDecision(
                true,
                eventClass,
                Math.max(localDecision.confidence(), classification.confidence()),
                localDecision.anomalyScore(),
                localDecision.windProbability(),
                localDecision.persistentFrames(),
                explanation);
    }

    /**
     * Null arrays count as empty, so two nulls give a zero-length array. For example, 4,800
     * samples followed by null gives a 4,800-sample copy.
     */
    static short[] concatenate(short[] first, short[] second) {
        int firstLength = first == null ? 0 : first.length;
        int secondLength = second == null ? 0 : second.length;
        short[] joined = new short[firstLength + secondLength];
        if (firstLength > 0) {
            System.arraycopy(first, 0, joined, 0, firstLength);
        }
        if (secondLength > 0) {
            System.arraycopy(second, 0, joined, firstLength, secondLength);
        }
        return joined;
    }

    /**
     * Reserves the next photo slot before the capture runs, so a failed capture still uses up the
     * 10 s gap. Reserving at 100,000 ms refuses requests until 110,000 ms.
     */
    private boolean reserveEventPhoto(SensorConfig config) {
        long now = SystemClock.elapsedRealtime();
        if (!config.imageCaptureEnabled()
                || captureBusy
                || liveSessionActive
                || !thermalPolicy.allowsMonitoring(armed)
                || now < nextEventPhotoElapsedMs) return false;
        nextEventPhotoElapsedMs = now + EVENT_PHOTO_INTERVAL_MS;
        return true;
    }

    /**
     * Falls back to an event without a photo unless the camera is available, capture is still
     * enabled, the sensor id is unchanged and the camera is bound to the configured facing.
     * reserveEventPhoto is checked last, so the photo slot is consumed only when every other check
     * passed.
     */
    private void captureAudioEvent(
            SensorConfig config,
            AudioFeatures features,
            EventDecision decision) {
        SensorConfig current = configStore.load();
        if (camera == null
                || !camera.isAvailable()
                || !current.imageCaptureEnabled()
                || !config.sensorId().equals(current.sensorId())
                || !config.evidenceCameraFacing().equals(camera.boundFacing())
                || !reserveEventPhoto(config)) {
            persistEvent(config, features, decision, null);
            return;
        }
        // Cleared by the posted callback or by the synchronous failure path below.
        captureBusy = true;
        try {
            // The callback may run off the worker. If posting fails, the photo file is deleted
            // here because no worker task will own it.
            camera.capture(config.evidenceCameraFacing(), (photo, error) -> {
                if (!worker.post(() -> {
                    captureBusy = false;
                    if (error != null && photo != null) photo.delete();
                    persistEvent(
                            config,
                            features,
                            decision,
                            error == null ? photo : null);
                }) && photo != null) photo.delete();
            });
        } catch (RuntimeException error) {
            captureBusy = false;
            persistEvent(config, features, decision, null);
        }
    }

    /**
     * Builds the event with the current audio baseline energy and queues it with the image. The
     * finally deletes the photo file whether or not queueing succeeded.
     */
    private void persistEvent(
            SensorConfig config,
            AudioFeatures features,
            EventDecision decision,
            File image) {
        try {
            SecurityEvent event = SecurityEvent.from(
                     config,
                     features,
                     decision,
                     image,
                     detector.baseline().meanLogEnergy());
            eventStore.enqueue(event.eventId(), event.toJson(config), image);
            setState(decision.explanation() + " · sending to Valve…");
            uploader.flush((delivered, status) -> setState(delivered
                    ? decision.explanation() + " · delivered to Valve"
                    : decision.explanation() + " · queued · " + status));
        } catch (Throwable persistenceError) {
            setState(decision.explanation() + " · could not save evidence");
        } finally {
            if (image != null) image.delete();
        }
    }

    /**
     * Every 60 s, while armed and not live, it first tries restoreMonitoring to restart stopped
     * audio or camera, then reports health.
     */
    private void heartbeat() {
        if (armed && !liveSessionActive) restoreMonitoring();
        sendHeartbeat();
        worker.postDelayed(heartbeat, HEARTBEAT_INTERVAL_MS);
    }

    /**
     * The monitoring flag is true only when protection is requested and at least one of audio,
     * camera or a live session is active. Any failure is swallowed so a heartbeat can never end
     * the service.
     */
    private void sendHeartbeat() {
        try {
            SensorConfig config = configStore.load();
            JSONObject health = DeviceHealth.snapshot(this, armed, cameraReady)
                            .put("protection_requested", armed)
                            .put("monitoring", armed
                                    && ((audio != null && audio.isRunning())
                                    || cameraReady
                                    || liveSessionActive))
                            .put("sound_ready", audio != null && audio.isRunning())
                            .put("live_view_active", liveSessionActive)
                            .put("live_media_connected", liveMediaConnected)
                            .put("learning", detector != null && detector.baseline().isCalibrating())
                            .put("environment_mode", config.environmentMode().name().toLowerCase(Locale.ROOT))
                            .put("sensitivity", config.sensitivity())
                            .put("motion_detection", config.motionDetectionEnabled())
                            .put("motion_zone", config.motionZone())
                            .put("image_capture", config.imageCaptureEnabled())
                            .put("evidence_camera_facing", config.evidenceCameraFacing())
                            .put("camera_focus_mode", config.cameraFocusMode())
                            .put("camera_detail", cameraDetail)
                            .put("visual_learning", motionDetector.isLearning())
                            .put(
                                    "visual_learning_progress",
                                    motionDetector.learningProgress())
                            .put(
                            		"object_recognition",
                            		objectRecognizer == null
                            				? "unavailable" : objectRecognizer.status())
                            .put("alert_cooldown_seconds", config.alertCooldownSeconds())
                            .put("low_battery_threshold", config.lowBatteryThreshold())
                            .put("app_version", "0.7.6")
                            .put("thermal_mode", thermalPolicy.mode().name().toLowerCase(Locale.ROOT))
                            .put("thermal_message", thermalMessage())
                            .put(
                                    "protection_limited",
                                    armed && thermalPolicy.mode() != ThermalPolicy.Mode.NORMAL)
                            .put("cooling", thermalPolicy.mode() == ThermalPolicy.Mode.COOLING)
                            .put("analysis_interval_ms", thermalPolicy.mode().frameIntervalMs)
                            .put("recognition_min_interval_ms",
                                    thermalPolicy.mode() == ThermalPolicy.Mode.COOLING
                                            ? JSONObject.NULL
                                            : thermalPolicy.mode().recognitionIntervalMs)
                            .put("recognition_calls", recognitionCalls)
                            .put("recognition_total_ms", recognitionTotalMs)
                            .put("recognition_last_ms", recognitionLastMs)
                            .put("camera_requested_max_fps",
                                    camera == null ? 0 : camera.requestedMaxFps());
            JSONObject heartbeat = new JSONObject()
                    .put("event_type", "heartbeat")
                    .put("sensor_id", config.sensorId())
                    .put("property_id", config.propertyId())
                    .put("observed_at_ms", System.currentTimeMillis())
                    .put("health", health);
            // Heartbeats are queued under a time-based id with an empty attachment list, then an
            // upload flush is requested.
            eventStore.enqueue("heartbeat-" + System.currentTimeMillis(), heartbeat, Collections.emptyList());
            uploader.flush();
        } catch (Throwable ignored) { /* The foreground service must remain alive. */ }
    }

    /**
     * The network poll runs on commandIo. A successful poll stamps server_ok_at, and both success
     * and failure schedule the next poll only after this one finishes, so polls never overlap.
     */
    private void pollCommands() {
        commandIo.execute(() -> {
            try {
                List<CommandClient.Command> result = commands.poll();
                getSharedPreferences("valve_runtime", MODE_PRIVATE)
                        .edit()
                        .putLong("server_ok_at", System.currentTimeMillis())
                        .apply();
                worker.post(() -> {
                    applyCommands(result);
                    worker.postDelayed(pollCommands, nextCommandPollDelayMs());
                });
            } catch (Exception ignored) {
                worker.postDelayed(pollCommands, nextCommandPollDelayMs());
            }
        });
    }

    /**
     * With a deadline 120,000 ms ahead the delay is 1,000 ms. The first poll after expiry clears
     * the deadline, which also releases any prepared live instance, and later polls wait 3,000 ms.
     */
    private long nextCommandPollDelayMs() {
        long now = System.currentTimeMillis();
        if (emergencyFastPollUntilMs > now) {
            return EMERGENCY_FAST_POLL_INTERVAL_MS;
        }
        if (emergencyFastPollUntilMs != 0) clearEmergencyFastPolling();
        return COMMAND_POLL_INTERVAL_MS;
    }

    /**
     * The deadline is persisted so a service restart inside the window keeps polling fast.
     */
    private void beginEmergencyFastPolling() {
        emergencyFastPollUntilMs =
                System.currentTimeMillis() + EMERGENCY_FAST_POLL_WINDOW_MS;
        getSharedPreferences("valve_runtime", MODE_PRIVATE)
                .edit()
                .putLong(KEY_EMERGENCY_FAST_POLL_UNTIL, emergencyFastPollUntilMs)
                .apply();
    }

    /**
     * Clearing fast polling also drops any prepared live instance, so a preparation does not
     * outlast its window.
     */
    private void clearEmergencyFastPolling() {
        emergencyFastPollUntilMs = 0;
        getSharedPreferences("valve_runtime", MODE_PRIVATE)
                .edit()
                .remove(KEY_EMERGENCY_FAST_POLL_UNTIL)
                .apply();
        releasePreparedLiveInstance();
    }

    /**
     * Bumps the generation inside the lock so an in-flight preparation will be treated as
     * superseded. The old instance is closed outside the lock.
     */
    private void releasePreparedLiveInstance() {
        SensorLiveService.PreparedInstance stale;
        synchronized (livePreparationLock) {
            livePreparationGeneration++;
            stale = livePreparedInstance;
            livePreparedInstance = null;
        }
        if (stale != null) {
            stale.close();
        }
    }

    /**
     * Runs on the worker. Commands that commands.begin refuses are skipped. Actions are
     * upper-cased with the default locale. A single catch covers the whole loop, so a Throwable
     * from one command silently drops the rest of the batch.
     */
    private void applyCommands(List<CommandClient.Command> list) {
        try {
            for (CommandClient.Command command : list) {
                if (!commands.begin(command.id())) continue;
                final String action = command.action() == null
                        ? "" : command.action().toUpperCase();
                // In COOLING, commands that need the camera or the speaker are refused with the
                // cooling message.
                if (thermalPolicy.mode() == ThermalPolicy.Mode.COOLING
                        && java.util.Set.of(
                        "START_LIVE",
                        "REQUEST_SNAPSHOT",
                        "SOUND_SIREN",
                        "PLAY_DOG_BARK",
                        "PLAY_QUICK_REPLY").contains(action)) {
                    commands.acknowledge(command.id(), "failed", thermalMessage());
                    continue;
                }
                if ("DISARM".equals(action)) {
                    pauseMonitoring("Connected · Disarmed remotely");
                    commands.acknowledge(
                            command.id(),
                            "acknowledged",
                            "Sensor disarmed; command connection remains active");
                } else if ("EMERGENCY_STATE".equals(action)) {
                    JSONObject arguments = command.arguments() == null
                            ? new JSONObject() : command.arguments();
                    // The timestamp falls back from action_at_ms to state_changed_at_ms to
                    // acknowledged_at_ms, then 0. A payload with only acknowledged_at_ms uses that
                    // value.
                    String eventId = arguments.optString("event_id", "").trim();
                    String emergencyState = arguments.optString("state", "")
                            .trim().toLowerCase(Locale.ROOT);
                    String ownerName = arguments.optString(
                            "actor_display_name", "").trim();
                    String ownerRole = arguments.optString(
                            "actor_role", "").trim();
                    long stateChangedAtMs = arguments.optLong(
                            "action_at_ms",
                            arguments.optLong(
                                    "state_changed_at_ms",
                                    arguments.optLong("acknowledged_at_ms", 0)));
                    // A false result is reported as a stale or incomplete state. The three
                    // terminal states also end fast polling.
                    if (new EmergencyStateStore(this).setOwnerState(
                            eventId, emergencyState, ownerName, ownerRole,
                            stateChangedAtMs)) {
                        if (java.util.Set.of(
                                "resolved", "false_alarm", "cancelled")
                                .contains(emergencyState)) {
                            clearEmergencyFastPolling();
                        }
                        commands.acknowledge(
                                command.id(),
                                "acknowledged",
                                "Owner emergency state saved on Andur");
                    } else {
                        commands.acknowledge(
                                command.id(),
                                "failed",
                                "Emergency state was stale or incomplete");
                    }
                } else if ("EMERGENCY_DRILL".equals(action)) {
                    runEmergencyDrill(command);
                } else if ("CHECK_DEVICE".equals(action)) {
                    // The acknowledgement detail is the device health JSON as text, plus the
                    // camera detail.
                    commands.acknowledge(
                            command.id(), "acknowledged",
                            DeviceHealth.snapshot(this, armed, cameraReady)
                                    .put("camera_detail", cameraDetail).toString());
                } else if ("ARM".equals(action)) {
                    // Monitoring starts only if not armed already. The acknowledgement reports the
                    // thermal limit when the mode is not NORMAL.
                    if (!armed) startMonitoring();
                    commands.acknowledge(command.id(), "acknowledged",
                            thermalPolicy.mode() == ThermalPolicy.Mode.NORMAL
                                    ? "Monitoring active" : thermalMessage());
                    setState("Learning this location");
                } else if ("RELEARN_ENVIRONMENT".equals(action)) {
                    // A fresh detector discards the learned audio baseline and clearBaseline
                    // erases the saved copy. Visual learning restarts as well.
                    detector = new NoiseEventDetector(
                            300, configStore.load().alertCooldownSeconds() * 1_000L);
                    resetMotionDetection();
                    clearPendingMotionFrame();
                    configStore.clearBaseline();
                    commands.acknowledge(command.id(), "acknowledged", "Environmental learning restarted");
                    if (armed) setState("Learning this location");
                } else if ("REQUEST_SNAPSHOT".equals(action)) {
                    captureSnapshot(command);
                } else if ("PREPARE_LIVE".equals(action)) {
                    // Turns on fast polling, supersedes any earlier preparation and prepares the
                    // live process off the worker. The result goes to finishLivePreparation with
                    // this generation, and it is closed directly if the service is gone or the
                    // post fails.
                    beginEmergencyFastPolling();
                    releasePreparedLiveInstance();
                    final long generation;
                    synchronized (livePreparationLock) {
                        generation = ++livePreparationGeneration;
                    }
                    livePreparationIo.execute(() -> {
                        SensorLiveService.PreparedInstance prepared =
                                SensorLiveService.prepare(this);
                        if (serviceDestroyed || worker == null) {
                            if (prepared != null) prepared.close();
                            return;
                        }
                        if (!worker.post(() -> finishLivePreparation(
                                command, prepared, generation))
                                && prepared != null) {
                            prepared.close();
                        }
                    });
                } else if ("START_LIVE".equals(action)) {
                    startLive(command);
                } else if ("START_RECORDING".equals(action)) {
                    startIncidentRecording(command);
                } else if ("STOP_RECORDING".equals(action)) {
                    stopIncidentRecording(command);
                } else if ("RETRY_VIDEO_UPLOAD".equals(action)) {
                    retryVideoUpload(command);
                } else if ("RESTART_MONITORING".equals(action)) {
                    // Audio is always stopped but is restarted, together with a clean camera
                    // restart, only when armed.
                    if (audio != null) audio.stop();
                    if (armed) {
                        startAudioIfAllowed();
                        camera.stop();
                        clearPendingMotionFrame();
                        resetMotionDetection();
                        startCameraMonitoring();
                    }
                    commands.acknowledge(
                            command.id(), "acknowledged",
                            armed ? "Monitoring restarted" : "Sensor is disarmed");
                } else if ("SET_SENSITIVITY".equals(action)) {
                    applySettings(command, true);
                } else if ("UPDATE_SETTINGS".equals(action)) {
                    applySettings(command, false);
                } else if ("SOUND_SIREN".equals(action)) {
                    soundSiren(command);
                } else if ("STOP_SIREN".equals(action)) {
                    // Stops both response sounds and lets the microphone listen again if allowed.
                    siren.stop();
                    dogBark.stop();
                    startAudioIfAllowed();
                    commands.acknowledge(command.id(), "acknowledged", "Response audio stopped");
                    setState(armed ? "Armed · Listening" : "Connected · Disarmed");
                } else if ("PLAY_DOG_BARK".equals(action)) {
                    playDogBark(command);
                } else if ("PLAY_QUICK_REPLY".equals(action)) {
                    playQuickReply(command);
                } else if ("SCAN_BLUETOOTH".equals(action)) {
                    scanBluetoothNow(command);
                } else if ("MARK_BLUETOOTH_KNOWN".equals(action)) {
                    markBluetoothKnown(command);
                } else if ("SWITCH_CAMERA".equals(action)) {
                    // Camera switching is refused here and left to the live view.
                    commands.acknowledge(
                            command.id(), "failed",
                            "Choose a camera from the active Valve live view");
                } else {
                    commands.acknowledge(command.id(), "failed", "Unsupported command");
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs on the worker. A result whose generation no longer matches, or that arrives after
     * destroy, is closed and reported as superseded. A ready instance replaces any stored one, and
     * a not-ready instance is closed before the acknowledgement.
     */
    private void finishLivePreparation(
            CommandClient.Command command,
            SensorLiveService.PreparedInstance prepared,
            long generation) {
        final boolean superseded;
        final boolean ready = prepared != null && prepared.isReady();
        final SensorLiveService.PreparedInstance stale;
        synchronized (livePreparationLock) {
            superseded = serviceDestroyed || generation != livePreparationGeneration;
            if (!superseded && ready) {
                stale = livePreparedInstance;
                livePreparedInstance = prepared;
            } else {
                stale = null;
            }
        }
        if (superseded) {
            if (prepared != null) prepared.close();
            if (!serviceDestroyed) {
                try {
                    commands.acknowledge(
                            command.id(),
                            "failed",
                            "Live preparation was superseded");
                } catch (Exception ignored) {
                    // Acknowledgement is best effort.
                }
            }
            return;
        }
        // The identity check avoids closing the instance that was just stored.
        if (stale != null && stale != prepared) {
            stale.close();
        }
        if (!ready && prepared != null) prepared.close();
        try {
            commands.acknowledge(
                    command.id(),
                    ready ? "acknowledged" : "failed",
                    ready
                            ? "Live process is bound and ready"
                            : "Live process did not become ready");
        } catch (Exception ignored) {
            // If the acknowledgement cannot be sent, the prepared instance is released instead of
            // being kept.
            releasePreparedLiveInstance();
        }
    }

    /**
     * A drill needs an explicit test flag set to true in the arguments. The drill event is queued
     * through enqueueFast and flushed like a real alert.
     */
    private void runEmergencyDrill(CommandClient.Command command) {
        JSONObject arguments = command.arguments() == null
                ? new JSONObject() : command.arguments();
        if (!arguments.optBoolean("test", false)) {
            try {
                commands.acknowledge(
                        command.id(), "failed", "Test flag is required");
            } catch (Exception ignored) {
                // Acknowledgement is best effort.
            }
            return;
        }
        try {
            SensorConfig config = configStore.load();
            JSONObject event = EmergencyDrillEventFactory.build(
                    config.sensorId(),
                    config.sensorName(),
                    config.propertyId(),
                    System.currentTimeMillis());
            String eventId = event.getString("event_id");
            eventStore.enqueueFast(eventId, event);
            uploader.flush();
            commands.acknowledge(
                    command.id(), "acknowledged", "Test alert queued for Valve");
        } catch (Exception failed) {
            try {
                commands.acknowledge(
                        command.id(), "failed", "Test alert could not be queued");
            } catch (Exception ignored) {
                // Acknowledgement is best effort.
            }
        }
    }

    /**
     * Every 30 s it flushes queued events and schedules one background retry of pending videos.
     */
    private void flushUploads() {
        uploader.flush();
        scheduleVideoUploadRetry();
        worker.postDelayed(flushUploads, 30_000L);
    }

    private IntentFilter liveEventIntentFilter() {
        IntentFilter filter = new IntentFilter("eu.jaldeza.security.sensor.LIVE_EVENT");
        filter.addAction("eu.jaldeza.security.sensor.LIVE_RECORDING_RESULT");
        return filter;
    }

    /**
     * Recording needs a connected live session, and the event and incident ids must match the live
     * session's ids. Both incident ids may be empty. The command id goes to the live service, and
     * the later LIVE_RECORDING_RESULT broadcast carrying it is acknowledged in
     * handleRecordingResult.
     */
    private void startIncidentRecording(CommandClient.Command command) {
        JSONObject arguments = command.arguments() == null
                ? new JSONObject() : command.arguments();
        String recordingId = arguments.optString("recording_id", "").trim();
        String eventId = arguments.optString("event_id", "").trim();
        String incidentId = arguments.optString("incident_id", "").trim();
        if (!liveSessionActive || !liveMediaConnected || liveSessionId.isBlank()) {
            acknowledgeRecordingCommand(
                    command.id(),
                    "failed",
                    "Recording requires an active live camera and media session");
            return;
        }
        if (eventId.isBlank() || !eventId.equals(liveEventId) || !incidentId.equals(liveIncidentId)) {
            acknowledgeRecordingCommand(
                    command.id(), "failed", "Recording event does not match this live session");
            return;
        }
        try {
            SensorLiveService.startRecording(
                    this, liveSessionId, command.id(), recordingId, eventId, incidentId);
        } catch (RuntimeException error) {
            acknowledgeRecordingCommand(
                    command.id(),
                    "failed",
                    "Andur could not start incident recording");
        }
    }

    /**
     * Stopping needs a recording id and ids that match the live session. It does not check that
     * the session is still connected.
     */
    private void stopIncidentRecording(CommandClient.Command command) {
        JSONObject arguments = command.arguments() == null
                ? new JSONObject() : command.arguments();
        String recordingId = arguments.optString("recording_id", "").trim();
        String eventId = arguments.optString("event_id", "").trim();
        String incidentId = arguments.optString("incident_id", "").trim();
        if (recordingId.isBlank() || eventId.isBlank()
                || !eventId.equals(liveEventId) || !incidentId.equals(liveIncidentId)) {
            acknowledgeRecordingCommand(
                    command.id(), "failed", "Stop request does not match the active live recording");
            return;
        }
        try {
            SensorLiveService.stopRecording(
                    this, liveSessionId, command.id(), recordingId, eventId, incidentId);
        } catch (RuntimeException error) {
            acknowledgeRecordingCommand(
                    command.id(), "failed", "Andur could not stop incident recording");
        }
    }

    /**
     * Runs on videoUploadIo. It first tries to recover an interrupted recording with that id,
     * which is reported as failed with its detail. Otherwise it runs all pending uploads and
     * reports the matching one, or that none matched.
     */
    private void retryVideoUpload(CommandClient.Command command) {
        JSONObject arguments = command.arguments() == null
                ? new JSONObject() : command.arguments();
        String recordingId = arguments.optString("recording_id", "").trim();
        if (recordingId.isBlank()) {
            acknowledgeRecordingCommand(
                    command.id(), "failed", "Recording ID is required to retry upload");
            return;
        }
        try {
            // The acknowledgement is posted back to the worker. A shut-down executor is reported
            // as failed at once.
            videoUploadIo.execute(() -> {
                String status = "failed";
                String detail;
                try {
                    ValveVideoUploader.UploadResult interrupted =
                            videoUploader.recoverInterrupted(recordingId);
                    if (interrupted != null) {
                        detail = interrupted.detail;
                    } else {
                        detail = "No queued recording matched this ID";
                        for (ValveVideoUploader.UploadResult result : videoUploader.uploadPending()) {
                            if (recordingId.equals(result.recordingId)) {
                                status = result.completed ? "acknowledged" : "failed";
                                detail = result.completed
                                        ? "Valve confirmed video upload completion"
                                        : result.interrupted
                                                ? result.detail
                                                : "Video upload is still pending: " + result.detail;
                                break;
                            }
                        }
                    }
                } catch (Exception error) {
                    detail = "Video upload retry failed: " + safeError(error);
                }
                if (worker != null) {
                    String finalStatus = status;
                    String finalDetail = detail;
                    worker.post(() -> acknowledgeRecordingCommand(
                            command.id(), finalStatus, finalDetail));
                }
            });
        } catch (RejectedExecutionException error) {
            acknowledgeRecordingCommand(
                    command.id(), "failed", "Video upload worker is stopping");
        }
    }

    /**
     * compareAndSet lets at most one periodic retry be queued, and the finally frees the flag for
     * the next flush cycle.
     */
    private void scheduleVideoUploadRetry() {
        if (videoUploader == null || serviceDestroyed
                || !videoUploadRunning.compareAndSet(false, true)) return;
        try {
            videoUploadIo.execute(() -> {
                try {
                    videoUploader.uploadPending();
                } catch (RuntimeException error) {
                    // Pending uploads are retried on the next flush cycle.
                    Log.w("MonitoringService", "Queued video retry failed", error);
                } finally {
                    videoUploadRunning.set(false);
                }
            });
        } catch (RejectedExecutionException error) {
            videoUploadRunning.set(false);
        }
    }

    /**
     * Only an "acknowledged" status is passed on; any other value, including null, becomes
     * "failed". A result without a command id is shown as status and sent in a heartbeat.
     */
    private void handleRecordingResult(Intent intent) {
        String commandId = intent.getStringExtra("recording_command_id");
        String status = intent.getStringExtra("recording_result_status");
        String detail = intent.getStringExtra("recording_result_detail");
        if (commandId != null && !commandId.isBlank()) {
            acknowledgeRecordingCommand(commandId,
                    "acknowledged".equals(status)
                            ? "acknowledged" : "failed",
                    detail == null || detail.isBlank()
                            ? "Recording command failed" : detail);
        } else if (detail != null && !detail.isBlank()) {
            setState(detail);
            sendHeartbeat();
        }
    }

    private void acknowledgeRecordingCommand(
            String commandId, String status, String detail) {
        try {
            commands.acknowledge(commandId, status, detail);
        } catch (Exception ignored) {
            // Acknowledgement is best effort.
        }
    }

    /**
     * Uses the message when present. A NullPointerException with no message yields
     * "NullPointerException".
     */
    private static String safeError(Throwable error) {
        String message = error.getMessage();
        return message == null || message.isBlank()
                ? error.getClass().getSimpleName() : message;
    }

    /**
     * Does nothing when thermally blocked, live or without a camera, and stops the camera when
     * both motion and image capture are off. The saved visual baseline for this facing and focus
     * mode is restored only while the detector is still learning. The listener keeps the config
     * read here.
     */
    private void startCameraMonitoring() {
        if (!thermalPolicy.allowsMonitoring(armed)) return;
        if (liveSessionActive || camera == null) return;
        SensorConfig config = configStore.load();
        if (!config.motionDetectionEnabled() && !config.imageCaptureEnabled()) {
            camera.stop();
            visualEvidenceBuffer.clear();
            cameraReady = false;
            cameraDetail = "Camera monitoring disabled";
            return;
        }
        if (motionDetector.isLearning()) {
            VisualMotionDetector.Snapshot previous = configStore.loadVisualBaseline(
                    config.evidenceCameraFacing(), config.cameraFocusMode());
            if (previous != null) motionDetector.restore(previous);
        }
        camera.start(config.evidenceCameraFacing(), config.cameraFocusMode(), new EvidenceCamera.StreamListener() {
            // Runs on the camera's callback thread. The frame is offered to the evidence buffer
            // and to open bursts, then handed to the motion mailbox, which takes ownership of it.
            @Override public void onFrame(EvidenceCamera.Frame frame) {
                if (worker == null) {
                    frame.recycle();
                    return;
                }
                if (config.imageCaptureEnabled()) {
                    // Raw frames are buffered with a zero score and no region, since motion has
                    // not been evaluated yet.
                    visualEvidenceBuffer.add(frame, 0.0, VisualMotionDetector.Region.NONE);
                }
                appendActiveBurstFrame(frame);
                enqueueLatestMotionFrame(frame);
            }

            // Updates camera state for heartbeats. A not-ready camera while armed is also shown in
            // the status.
            @Override public void onState(boolean ready, String state) {
                cameraReady = ready;
                cameraDetail = state;
                if (worker != null) worker.post(() -> sendHeartbeat());
                if (!ready && armed) setState("Armed · " + state);
            }
        });
    }

    /**
     * Keeps only the newest frame and recycles an unprocessed older one. For example, frames A, B
     * and C arriving while the worker is busy leave only C to analyse. At most one drain task is
     * posted at a time.
     */
    private void enqueueLatestMotionFrame(EvidenceCamera.Frame frame) {
        synchronized (motionFrameLock) {
            if (latestMotionFrame != null) latestMotionFrame.recycle();
            latestMotionFrame = frame;
            if (motionFrameScheduled || worker == null) return;
            motionFrameScheduled = true;
            worker.post(this::drainLatestMotionFrame);
        }
    }

    /**
     * Takes the frame under the lock but analyses it outside, so the camera thread is not blocked.
     * Afterwards it re-posts only if a newer frame arrived, otherwise it marks the mailbox idle.
     */
    private void drainLatestMotionFrame() {
        EvidenceCamera.Frame frame;
        synchronized (motionFrameLock) {
            frame = latestMotionFrame;
            latestMotionFrame = null;
            if (frame == null) {
                motionFrameScheduled = false;
                return;
            }
        }
        evaluateMotionFrame(frame);
        synchronized (motionFrameLock) {
            if (latestMotionFrame != null && worker != null) {
                worker.post(this::drainLatestMotionFrame);
            } else {
                motionFrameScheduled = false;
            }
        }
    }

    /**
     * Leaves motionFrameScheduled alone. An already posted drain finds the empty slot and clears
     * the flag itself.
     */
    private void clearPendingMotionFrame() {
        synchronized (motionFrameLock) {
            if (latestMotionFrame != null) latestMotionFrame.recycle();
            latestMotionFrame = null;
        }
    }

    /**
     * Restarts visual learning and forgets the person scan timing.
     */
    private void resetMotionDetection() {
        motionDetector.reset();
        lastPersonScanMs = 0;
        personFollowUpUntilMs = 0;
    }

    /**
     * Owns the frame and recycles it on every path except a successful deferral. It runs one
     * observation, decides whether recognition is due, and then either recognizes synchronously or
     * lets the detector alert at once and recognizes later in the background.
     */
    private void evaluateMotionFrame(EvidenceCamera.Frame frame) {
        if (stopGuard.isStopped()
                || !thermalPolicy.allowsMonitoring(armed) || liveSessionActive) {
            frame.recycle();
            return;
        }
        SensorConfig config = configStore.load();
        if (!config.motionDetectionEnabled()) {
            frame.recycle();
            return;
        }
        boolean deferred = false;
        try {
            VisualMotionDetector.Observation observation = motionDetector.observe(
                    frame.luma(),
                    frame.gridWidth(),
                    frame.gridHeight(),
                    MotionZone.from(config.motionZone()),
                    config.sensitivity());
            if (observation.candidate()) {
                personFollowUpUntilMs = frame.capturedAtMs() + PERSON_FOLLOW_UP_MS;
            }
            visualFrames++;
            // Every 240th frame after learning, the visual baseline is saved for this facing and
            // focus mode.
            if (visualFrames % 240L == 0L && !motionDetector.isLearning()) {
                configStore.saveVisualBaseline(
                        config.evidenceCameraFacing(),
                        config.cameraFocusMode(),
                        motionDetector.snapshot());
            }
            boolean detectorNeedsRecognition = motionDetector.hasActivePersonPresence();
            // With a follow-up deadline of 20,000 and a last scan at 18,500, a frame at 19,800 is
            // due because 1,300 ≥ 1,250, while one at 19,700 is not.
            boolean personScanDue = (detectorNeedsRecognition
                    || frame.capturedAtMs() <= personFollowUpUntilMs)
                    && frame.capturedAtMs() - lastPersonScanMs >= PERSON_SCAN_INTERVAL_MS;
            long now = SystemClock.elapsedRealtime();
            ThermalPolicy.Mode observedThermalMode = thermalPolicy.mode();
            // Recognition is not started while a deferred one runs, and otherwise the budget for
            // the thermal mode decides.
            boolean recognitionDue = !deferredRecognitionRunning
                    && recognitionBudget.due(
                            now,
                            observedThermalMode,
                            observation.shouldClassify() || personScanDue);
            long alertCooldownMs = config.alertCooldownSeconds() * 1_000L;
            // When the detector may alert on generic motion without recognition, recognition is
            // deferred to the background instead of blocking this frame.
            boolean recognitionForGeneralMotion =
                    recognitionDue && motionDetector.canAlertGenericWithoutRecognition(
                            observation,
                            frame.capturedAtMs(),
                            alertCooldownMs);
            List<VisualMotionDetector.DetectedObject> candidates =
                    recognitionDue && !recognitionForGeneralMotion
                            ? objectRecognizer.recognize(frame.bitmap())
                            : null;
            // Only the synchronous path records timing here; the deferred path records it when it
            // finishes.
            if (recognitionDue && !recognitionForGeneralMotion) {
                recordRecognitionTiming(now, SystemClock.elapsedRealtime(), observedThermalMode);
                lastPersonScanMs = frame.capturedAtMs();
            }
            VisualMotionDetector.Decision decision = motionDetector.decide(
                    observation,
                    candidates,
                    frame.capturedAtMs(),
                    alertCooldownMs);
            // Until the detector is ready, only its explanation is shown and no alert is
            // considered.
            if (!observation.ready()) {
                setState(observation.explanation());
                return;
            }
            if (!decision.alert()) {
                return;
            }
            // Visual cooldowns use the key "visual_" plus the event class, separate from the
            // shared "sound" key.
            if (acquireSimilarEventCooldown(
                    "visual_" + decision.eventClass(),
                    config.alertCooldownSeconds(),
                    frame.capturedAtMs())) {
                persistMotionEvent(config, decision, frame);
            } else {
                setState("Similar motion ignored · cooldown active");
            }
            // Deferral comes after persistMotionEvent, which has already copied the bitmap if
            // evidence was needed.
            if (recognitionForGeneralMotion
                    && deferRecognition(frame, observation, observedThermalMode)) {
                // The deferred worker owns and recycles this frame.
                deferred = true;
            }
        } catch (Throwable error) {
            setState("Armed · Motion analysis recovering");
        } finally {
            if (!deferred) frame.recycle();
        }
    }

    /**
     * Marks recognition running, then recognizes on the background thread unless stopped, cooling
     * or live. The frame is recycled there, and timing and results are posted back to the worker.
     * If the executor rejects the task, the flag is reset and false tells the caller to recycle
     * the frame.
     */
    private boolean deferRecognition(
            EvidenceCamera.Frame frame,
            VisualMotionDetector.Observation observation,
            ThermalPolicy.Mode thermalMode) {
        deferredRecognitionRunning = true;
        try {
            deferredRecognitionIo.execute(() -> {
                long started = SystemClock.elapsedRealtime();
                List<VisualMotionDetector.DetectedObject> recognized = null;
                try {
                    recognized = stopGuard.isStopped()
                            || !thermalPolicy.allowsMonitoring(armed)
                            || liveSessionActive
                            ? null
                            : objectRecognizer.recognize(frame.bitmap());
                } catch (RuntimeException error) {
                    // A failed recognition is treated as no result.
                } finally {
                    long finished = SystemClock.elapsedRealtime();
                    frame.recycle();
                    List<VisualMotionDetector.DetectedObject> candidates = recognized;
                    worker.post(() -> {
                        recordRecognitionTiming(started, finished, thermalMode);
                        deferredRecognitionRunning = false;
                        if (candidates == null || stopGuard.isStopped()
                                || !thermalPolicy.allowsMonitoring(armed)
                                || liveSessionActive) return;
                        motionDetector.recordRecognitionForGenericFrame(
                                observation,
                                candidates,
                                frame.capturedAtMs());
                    });
                }
            });
            lastPersonScanMs = frame.capturedAtMs();
            return true;
        } catch (RejectedExecutionException error) {
            deferredRecognitionRunning = false;
            return false;
        }
    }

    /**
     * Negative durations are clamped to 0 before they are added to the totals.
     */
    private void recordRecognitionTiming(long started, long finished, ThermalPolicy.Mode mode) {
        recognitionBudget.finished(started, finished, mode);
        recognitionLastMs = Math.max(0L, finished - started);
        recognitionTotalMs += recognitionLastMs;
        recognitionCalls++;
    }
    /**
     * The alarm is queued through enqueueFast without images so it can be sent at once. Delivery
     * status is posted back to the worker, and evidence is scheduled only if queueing succeeded.
     */
    private void persistMotionEvent(
            SensorConfig config,
            VisualMotionDetector.Decision decision,
            EvidenceCamera.Frame frame) {
        SecurityEvent event = SecurityEvent.motion(
                config, frame.capturedAtMs(), decision, null);
        try {
            eventStore.enqueueFast(event.eventId(), event.toJson(config));
            setState(decision.explanation() + " · sending to Valve…");
            uploader.flush((delivered, status) -> worker.post(() -> setState(delivered
                    ? decision.explanation() + " · delivered to Valve"
                    : decision.explanation() + " · queued · " + status)));
        } catch (Exception error) {
            setState("Motion detected · could not save alarm");
            return;
        }
        if (config.imageCaptureEnabled()) scheduleMotionEvidence(config, event, frame);
    }

    /**
     * Takes an evidence permit and copies the bitmap, because the caller recycles the camera
     * frame. The job either saves a single snapshot when no burst can begin, or registers a burst
     * that collects later frames and is finished 1,800 ms later. Each path ends by releasing the
     * permit once.
     */
    private void scheduleMotionEvidence(
            SensorConfig config,
            SecurityEvent alarm,
            EvidenceCamera.Frame frame) {
        if (serviceDestroyed || !visualEvidenceSlots.tryAcquire()) return;
        Bitmap reserved = null;
        try {
            reserved = frame.bitmap().copy(Bitmap.Config.ARGB_8888, false);
            if (reserved == null) {
                visualEvidenceSlots.release();
                return;
            }
            EvidenceCamera.Frame reservedFrame = new EvidenceCamera.Frame(
                    reserved,
                    frame.luma(),
                    frame.gridWidth(),
                    frame.gridHeight(),
                    frame.capturedAtMs());
            visualEvidenceIo.execute(() -> {
                VisualEvidenceBuffer.BurstCapture capture = null;
                try {
                    if (serviceDestroyed) {
                        visualEvidenceSlots.release();
                        return;
                    }
                    capture = visualEvidenceBuffer.beginBurst(
                            this,
                            reservedFrame.capturedAtMs(),
                            alarm.visualRegion());
                    // attachMotionEvidence releases the permit on this path.
                    if (capture == null) {
                        VisualEvidenceBuffer.SavedBurst snapshotOnly =
                                VisualEvidenceBuffer.saveSnapshot(
                                        this, reservedFrame, alarm.visualRegion());
                        attachMotionEvidence(config, alarm, snapshotOnly);
                        return;
                    }
                    if (serviceDestroyed) {
                        capture.cancel();
                        visualEvidenceSlots.release();
                        return;
                    }
                    ActiveVisualBurst active = new ActiveVisualBurst(
                            config, alarm, capture);
                    // Registration lets appendActiveBurstFrame feed frames from the camera thread
                    // into this burst.
                    activeVisualBursts.put(alarm.eventId(), active);
                    if (worker != null) {
                        worker.postDelayed(
                                () -> finishActiveVisualBurst(active), 1_800L);
                    } else {
                        finishActiveVisualBurst(active);
                    }
                } catch (Exception error) {
                    if (capture != null) capture.cancel();
                    visualEvidenceSlots.release();
                } finally {
                    reservedFrame.recycle();
                }
            });
        } catch (RuntimeException error) {
            // A rejected submission frees the copy and the permit here, since no job will.
            if (reserved != null && !reserved.isRecycled()) reserved.recycle();
            visualEvidenceSlots.release();
        }
    }

    /**
     * Runs on the camera thread. Each burst that accepts the frame gets its own bitmap copy. The
     * single evidence thread runs addPostFrame after the beginBurst job that registered the burst.
     */
    private void appendActiveBurstFrame(EvidenceCamera.Frame frame) {
        for (ActiveVisualBurst active : activeVisualBursts.values()) {
            if (!active.reserveFrame(frame.capturedAtMs())) continue;
            Bitmap reserved = null;
            try {
                reserved = frame.bitmap().copy(Bitmap.Config.ARGB_8888, false);
                if (reserved == null) continue;
                EvidenceCamera.Frame reservedFrame = new EvidenceCamera.Frame(
                        reserved,
                        frame.luma(),
                        frame.gridWidth(),
                        frame.gridHeight(),
                        frame.capturedAtMs());
                try {
                    visualEvidenceIo.execute(() -> {
                        try {
                            active.capture.addPostFrame(
                                    reservedFrame, VisualMotionDetector.Region.NONE);
                        } catch (Exception ignored) {
                            // Normal recording and motion detection must continue.
                        } finally {
                            reservedFrame.recycle();
                        }
                    });
                } catch (RejectedExecutionException error) {
                    reservedFrame.recycle();
                }
            } catch (RuntimeException error) {
                if (reserved != null && !reserved.isRecycled()) reserved.recycle();
            }
        }
    }

    /**
     * The two-argument remove finishes a burst only once, and only the instance that was
     * scheduled. The saved files are then attached on the evidence thread, or deleted if that
     * thread has shut down.
     */
    private void finishActiveVisualBurst(ActiveVisualBurst active) {
        if (active == null || !activeVisualBursts.remove(active.alarm.eventId(), active)) {
            return;
        }
        VisualEvidenceBuffer.SavedBurst saved = active.capture.finish();
        try {
            visualEvidenceIo.execute(() -> attachMotionEvidence(active.config, active.alarm, saved));
        } catch (RejectedExecutionException error) {
            for (File file : saved.files()) file.delete();
            visualEvidenceSlots.release();
        }
    }

    /**
     * An empty burst attaches nothing. Either way, the temporary files are deleted and the
     * evidence permit is released in finally.
     */
    private void attachMotionEvidence(
            SensorConfig config,
            SecurityEvent alarm,
            VisualEvidenceBuffer.SavedBurst evidence) {
        try {
            if (evidence.frames().isEmpty()) return;
            SecurityEvent enriched = alarm.withMotionEvidence(evidence);
            eventStore.attachEvidence(
                    alarm.eventId(),
                    enriched.toJson(config).getJSONObject("evidence"),
                    enriched.imageFiles());
            uploader.flush();
        } catch (Exception error) {
            // The alarm stays queued without the extra evidence.
        } finally {
            for (File file : evidence.files()) file.delete();
            visualEvidenceSlots.release();
        }
    }

    /**
     * SET_SENSITIVITY changes only sensitivity and keeps every other stored value. The detector is
     * rebuilt with the learned audio baseline carried over and a clamped cooldown. The camera
     * restarts only when armed, not live, and the camera is unavailable or its facing or focus
     * changed.
     */
    private void applySettings(CommandClient.Command command, boolean sensitivityOnly) {
        try {
            JSONObject arguments = command.arguments() == null ? new JSONObject() : command.arguments();
            SensorConfig current = configStore.load();
            int sensitivity = arguments.optInt("sensitivity", current.sensitivity());
            boolean motionDetection = sensitivityOnly
                    ? current.motionDetectionEnabled()
                    : arguments.optBoolean("motion_detection", current.motionDetectionEnabled());
            boolean imageCapture = sensitivityOnly
                    ? current.imageCaptureEnabled()
                    : arguments.optBoolean("image_capture", current.imageCaptureEnabled());
            String motionZone = sensitivityOnly
                    ? current.motionZone()
                    : arguments.optString("motion_zone", current.motionZone());
            String cameraFacing = sensitivityOnly
                    ? current.evidenceCameraFacing()
                    : arguments.optString("camera_facing", current.evidenceCameraFacing());
            String focusMode = sensitivityOnly
                    ? current.cameraFocusMode()
                    : arguments.optString("camera_focus_mode", current.cameraFocusMode());
            int cooldown = sensitivityOnly
                    ? current.alertCooldownSeconds()
                    : arguments.optInt("alert_cooldown_seconds", current.alertCooldownSeconds());
            configStore.saveDetectionSettings(
                    motionDetection,
                    motionZone,
                    imageCapture,
                    cameraFacing,
                    focusMode,
                    sensitivity,
                    cooldown);
            // The low-battery threshold is changed only by a full update that includes it.
            if (!sensitivityOnly && arguments.has("low_battery_threshold")) {
                configStore.setLowBatteryThreshold(
                        arguments.optInt("low_battery_threshold", current.lowBatteryThreshold()));
            }
            EnvironmentalBaseline.Snapshot baseline = detector.baseline().snapshot();
            // Cooldown clamping: 5 s becomes 15,000 ms and 600 s becomes 300,000 ms.
            detector = new NoiseEventDetector(300, Math.max(15, Math.min(300, cooldown)) * 1_000L);
            detector.restoreBaseline(baseline);
            resetMotionDetection();
            clearPendingMotionFrame();
            if (armed
                    && !liveSessionActive
                    && (!camera.isAvailable()
                    || !cameraFacing.equalsIgnoreCase(camera.boundFacing())
                    || !focusMode.equalsIgnoreCase(camera.boundFocusMode()))) {
                camera.stop();
                startCameraMonitoring();
            }
            sendHeartbeat();
            // Any facing other than "front" is described as the back camera.
            commands.acknowledge(
                    command.id(),
                    "acknowledged",
                    "Sensor settings updated · photos use the "
                            + ("front".equals(cameraFacing) ? "front" : "back")
                            + " camera · "
                            + ("window".equals(focusMode)
                            ? "distant focus locked at 1×" : "automatic focus"));
            setState(armed ? "Armed · Settings updated" : "Connected · Settings updated");
        } catch (Exception error) {
            try {
                commands.acknowledge(command.id(), "failed", "Settings could not be applied");
            } catch (Exception ignored) { /* Acknowledgement is best effort. */ }
        }
    }

    /**
     * The microphone and the dog bark stop before the siren. After 30.5 s the microphone restarts
     * if armed and the siren has ended, otherwise the heartbeat's restoreMonitoring can restart it
     * later.
     */
    private void soundSiren(CommandClient.Command command) {
        try {
            if (audio != null) audio.stop();
            dogBark.stop();
            siren.start();
            if (!siren.isPlaying()) throw new IllegalStateException("Siren audio did not start");
            setState("Warning siren sounding · stops in 30 seconds");
            commands.acknowledge(
                    command.id(), "acknowledged", "Siren sounding for up to 30 seconds");
            worker.postDelayed(() -> {
                if (!siren.isPlaying() && armed) {
                    startAudioIfAllowed();
                    setState("Armed · Listening");
                }
            }, 30_500L);
        } catch (Exception error) {
            try {
                commands.acknowledge(command.id(), "failed", "Siren could not start");
            } catch (Exception ignored) { /* Acknowledgement is best effort. */ }
            startAudioIfAllowed();
        }
    }

    /**
     * Same pattern with a 15.5 s check, but audio is not restarted while the siren is playing.
     */
    private void playDogBark(CommandClient.Command command) {
        try {
            if (audio != null) audio.stop();
            siren.stop();
            dogBark.start();
            if (!dogBark.isPlaying()) {
                throw new IllegalStateException("Dog-bark audio did not start");
            }
            setState("Dog barking response · stops in 15 seconds");
            commands.acknowledge(
                    command.id(), "acknowledged", "Dog barking playing for 15 seconds");
            worker.postDelayed(() -> {
                if (!dogBark.isPlaying() && armed && !siren.isPlaying()) {
                    startAudioIfAllowed();
                    setState("Armed · Listening");
                }
            }, 15_500L);
        } catch (Exception error) {
            try {
                commands.acknowledge(command.id(), "failed", "Dog barking could not start");
            } catch (Exception ignored) { /* Acknowledgement is best effort. */ }
            startAudioIfAllowed();
        }
    }

    /**
     * The microphone stays off while the reply is spoken. The callback is posted to the worker,
     * where it acknowledges, restarts audio unless the siren plays, and sets the status from the
     * delivery result and armed state.
     */
    private void playQuickReply(CommandClient.Command command) {
        JSONObject arguments = command.arguments() == null
                ? new JSONObject() : command.arguments();
        if (audio != null) audio.stop();
        setState("Playing owner quick reply…");
        quickReplies.speak(
                arguments.optString("reply_id"),
                (delivered, status) -> worker.post(() -> {
                    try {
                        commands.acknowledge(
                                command.id(),
                                delivered ? "acknowledged" : "failed",
                                status);
                    } catch (Exception ignored) {
                        // Acknowledgement is best effort.
                    }
                    if (!siren.isPlaying()) startAudioIfAllowed();
                    setState(delivered
                            ? armed ? "Armed · Listening"
                            : "Connected · Disarmed"
                            : "Quick reply failed");
                }));
    }

    /**
     * Refuses while the camera is unavailable, another capture is outstanding or live view holds
     * the camera. The facing is taken from the config at request time, while the sensor identity
     * is re-read when the photo arrives.
     */
    private void captureSnapshot(CommandClient.Command command) {
        if (camera == null || !camera.isAvailable() || captureBusy || liveSessionActive) {
            try {
                commands.acknowledge(command.id(), "failed", "Camera is unavailable or busy");
            } catch (Exception ignored) { /* Acknowledgement is best effort. */ }
            return;
        }
        captureBusy = true;
        setState("Valve requested a photo · capturing…");
        SensorConfig config = configStore.load();
        camera.capture(config.evidenceCameraFacing(), (photo, error) -> worker.post(() -> {
            try {
                // Any capture error or missing file goes to the catch, which reports the failure.
                // The finally always frees captureBusy.
                if (error != null || photo == null || !photo.exists()) {
                    throw new IllegalStateException("Camera capture failed");
                }
                SensorConfig current = configStore.load();
                long now = System.currentTimeMillis();
                String cameraFacing = config.evidenceCameraFacing();
                JSONObject evidence = new JSONObject()
                        .put("image_available", true)
                        .put("audio_clip_available", false)
                        .put("event_duration_ms", 0)
                        .put("detector_version", "requested-snapshot")
                        .put("camera_facing", cameraFacing)
                        .put("camera_focus_mode", config.cameraFocusMode());
                JSONObject event = new JSONObject()
                        .put("event_type", "security_event")
                        .put("event_id", "snapshot-" + UUID.randomUUID())
                        .put("sensor_id", current.sensorId())
                        .put("sensor_name", current.sensorName())
                        .put("property_id", current.propertyId())
                        .put("event_class", "manual_snapshot")
                        .put("confidence", 1.0)
                        .put("sound_level_relative", 0.0)
                        .put("environment_mode", current.environmentMode().name().toLowerCase(Locale.ROOT))
                        .put("first_seen_ms", now)
                        .put("last_seen_ms", now)
                        .put("summary", "Photo captured with the " + cameraFacing + " camera")
                        .put("camera_facing", cameraFacing)
                        .put("camera_focus_mode", config.cameraFocusMode())
                        .put("evidence", evidence);
                // The photo file is deleted once queued. The acknowledgement waits for the upload
                // flush result.
                eventStore.enqueue(event.getString("event_id"), event, photo);
                photo.delete();
                setState("Photo captured · sending to Valve…");
                uploader.flush((delivered, status) -> {
                    try {
                        commands.acknowledge(
                                command.id(),
                                delivered ? "acknowledged" : "failed",
                                delivered
                                        ? "Photo delivered from the "
                                        + cameraFacing + " camera"
                                        : status);
                    } catch (Exception ignored) { /* Acknowledgement is best effort. */ }
                    setState(delivered
                            ? "Requested photo delivered to Valve"
                            : "Photo queued · " + status);
                });
            } catch (Exception failed) {
                try {
                    commands.acknowledge(command.id(), "failed", failed.getMessage());
                } catch (Exception ignored) { /* Acknowledgement is best effort. */ }
                setState("Requested photo failed");
            } finally {
                captureBusy = false;
            }
        }));
    }

    /**
     * Validates the session and permissions, ends any current session and frees the microphone and
     * camera. It then records the session, persists the pending command and starts the watchdog,
     * and tries a prepared live process before falling back to a cold start. The command is
     * acknowledged later, when the media reports "connected".
     */
    private void startLive(CommandClient.Command command) {
        SharedPreferences preferences =
                getSharedPreferences("valve_runtime", MODE_PRIVATE);
        try {
            JSONObject arguments = command.arguments() == null
                    ? new JSONObject() : command.arguments();
            String sessionId = arguments.optString("session_id", "");
            JSONArray iceServers = arguments.optJSONArray("ice_servers");
            SensorConfig config = configStore.load();
            if (sessionId.isBlank() || !config.isPaired()) {
                throw new IllegalStateException("Live session identity is missing");
            }
            if (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                    this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Camera and microphone permission are required");
            }
            if (liveSessionActive) stopLiveSession("Replaced by a new live request");
            // The live view needs the microphone. If audio cannot stop, the request fails before
            // any session state changes.
            if (!audio.stop()) {
                throw new IllegalStateException(
                        "Microphone is still in use; retry live view");
            }
            camera.stop();
            clearPendingMotionFrame();
            cameraReady = false;
            cameraDetail = "Camera reserved for live view";
            liveSessionId = sessionId;
            liveCommandId = command.id();
            liveEventId = arguments.optString("event_id", "").trim();
            liveIncidentId = arguments.optString("incident_id", "").trim();
            liveCameraChannel = arguments.optString("camera_channel", "").trim();
            liveSessionActive = true;
            liveMediaConnected = false;
            // commit writes synchronously, so the marker exists before startup continues and a new
            // instance can fail the command if this one dies.
            preferences.edit()
                    .putString("pending_live_command", liveCommandId)
                    .commit();
            liveWatchdog = new LiveWatchdog(SystemClock.elapsedRealtime());
            worker.postDelayed(
                    checkLiveWatchdog, LIVE_WATCHDOG_INTERVAL_MS);
            SensorLiveService.PreparedInstance prepared = livePreparedInstance;
            boolean started = prepared != null
                    && prepared.isReady()
                    && SensorLiveService.startPrepared(
                    this,
                    config.backendUrl(),
                    config.deviceJwt(),
                    sessionId,
                    iceServers,
                    prepared,
                    liveEventId,
                    liveIncidentId,
                    liveCameraChannel);
            // The prepared handle is closed after the attempt whether it started the session or
            // not, and forgotten if it is still the stored one.
            if (prepared != null) {
                prepared.close();
                if (livePreparedInstance == prepared) {
                    livePreparedInstance = null;
                }
            }
            if (!started) {
                started = SensorLiveService.start(
                        this,
                        config.backendUrl(),
                        config.deviceJwt(),
                        sessionId,
                        iceServers,
                        liveEventId,
                        liveIncidentId,
                        liveCameraChannel);
            }
            // Streaming stays false until the live service reports "connected".
            setLiveStreaming(false);
            if (!started) {
                throw new SecurityException("Microphone or camera permission required");
            }
            sendHeartbeat();
            setState("Valve requested live video · connecting…");
        } catch (Exception | LinkageError failed) {
            String failure = safeError(failed);
            Log.w(
                    "MonitoringService",
                    "Live startup failed: "
                            + failed.getClass().getSimpleName());
            // Once this command is the live command, cleanup goes through finishLiveSession, which
            // acknowledges and restores. An earlier failure is acknowledged directly and
            // monitoring restored.
            if (command.id().equals(liveCommandId)) {
                String failedSession = liveSessionId;
                try {
                    SensorLiveService.stop(this, failedSession);
                } finally {
                    finishLiveSession(failedSession, failure, false);
                }
            } else {
                acknowledgeFailedLive(command.id(), failure);
                restoreMonitoring();
            }
        }
    }

    /**
     * The pending marker is removed only for the same command and only after acknowledge returns,
     * so a failed acknowledgement leaves it for the next onCreate.
     */
    private void acknowledgeFailedLive(String commandId, String error) {
        try {
            commands.acknowledge(commandId, "failed", error);
            SharedPreferences preferences =
                    getSharedPreferences("valve_runtime", MODE_PRIVATE);
            if (commandId.equals(preferences.getString("pending_live_command", ""))) {
                preferences.edit().remove("pending_live_command").apply();
            }
        } catch (Exception ignored) {
            // Acknowledgement is best effort.
        }
    }

    /**
     * Audio and camera restarts are guarded separately so a microphone failure does not prevent
     * camera monitoring.
     */
    private void restoreMonitoring() {
        if (!armed || serviceDestroyed || liveSessionActive) return;
        try {
            startAudioIfAllowed();
        } catch (RuntimeException audioStartFailure) {
            setState("Live view failed · microphone needs a restart");
        }
        try {
            startCameraMonitoring();
        } catch (RuntimeException cameraStartFailure) {
            cameraReady = false;
        }
    }

    /**
     * Checks every 5 s while live. The watchdog decides from elapsed time and whether media
     * connected, and a timeout stops the live service and ends the session as failed.
     */
    private void checkLiveWatchdog() {
        if (serviceDestroyed || !liveSessionActive || liveWatchdog == null) return;
        if (liveWatchdog.shouldStop(SystemClock.elapsedRealtime(), liveMediaConnected)) {
            String timedOut = liveSessionId;
            try {
                SensorLiveService.stop(this, timedOut);
            } finally {
                finishLiveSession(timedOut, "Live session timed out", false);
            }
            return;
        }
        worker.postDelayed(checkLiveWatchdog, LIVE_WATCHDOG_INTERVAL_MS);
    }

    /**
     * Only LIVE_EVENT broadcasts for the current session are handled. The detail is one of
     * prepare_expired, owner_signal, connected, "state:" plus text, or "ended:" plus a reason.
     */
    private void handleLiveEvent(String action, String sessionId, String detail) {
        if (!"eu.jaldeza.security.sensor.LIVE_EVENT".equals(action)
                || sessionId == null
                || !sessionId.equals(liveSessionId)) {
            return;
        }
        if (detail == null) detail = "";
        if ("prepare_expired".equals(detail)) {
            clearEmergencyFastPolling();
            return;
        }
        // An owner signal only refreshes the watchdog.
        if ("owner_signal".equals(detail)) {
            if (liveWatchdog != null) {
                liveWatchdog.ownerSignal(SystemClock.elapsedRealtime());
            }
            return;
        }
        // The first connection acknowledges the live command and clears the persisted marker.
        // Blanking liveCommandId stops finishLiveSession from later reporting it as failed.
        if ("connected".equals(detail)) {
            liveMediaConnected = true;
            setLiveStreaming(true);
            if (!liveCommandId.isBlank()) {
                try {
                    commands.acknowledge(liveCommandId, "acknowledged", "Live media connected");
                    getSharedPreferences("valve_runtime", MODE_PRIVATE)
                            .edit()
                            .remove("pending_live_command")
                            .apply();
                } catch (Exception ignored) {
                    // Acknowledgement is best effort.
                }
                liveCommandId = "";
            }
            setState("Live view connected to Valve");
            sendHeartbeat();
        } else if (detail.startsWith("state:")) {
            // For example, "state:Reconnecting" shows as "Reconnecting".
            setState(detail.substring("state:".length()));
        } else if (detail.startsWith("ended:")) {
            finishLiveSession(sessionId, detail.substring("ended:".length()), false);
        }
    }

    /**
     * Ends the current session as requested by the owner or the service, which shows "Armed ·
     * Listening" afterwards if armed.
     */
    private void stopLiveSession(String detail) {
        String ended = liveSessionId;
        if (!ended.isBlank()) SensorLiveService.stop(this, ended);
        finishLiveSession(ended, detail, true);
    }

    /**
     * A different or empty session id is ignored, so a late "ended" for an old session cannot end
     * a newer one. It clears all live fields, releases any prepared instance, and when armed
     * restores monitoring now and once more after 2,000 ms.
     */
    private void finishLiveSession(
            String endedSessionId, String detail, boolean userRequested) {
        if (endedSessionId == null
                || endedSessionId.isBlank()
                || !endedSessionId.equals(liveSessionId)) {
            return;
        }
        if (!liveCommandId.isBlank()) {
            acknowledgeFailedLive(
                    liveCommandId,
                    detail == null || detail.trim().isEmpty()
                            ? "Live view did not connect" : detail);
        }
        // Cancels the pending watchdog check, since there is no session left to watch.
        worker.removeCallbacks(checkLiveWatchdog);
        liveWatchdog = null;
        liveCommandId = "";
        liveSessionId = "";
        liveSessionActive = false;
        liveMediaConnected = false;
        liveCameraChannel = "";
        liveIncidentId = "";
        liveEventId = "";
        releasePreparedLiveInstance();
        setLiveStreaming(false);
        if (armed) {
            resetMotionDetection();
            restoreMonitoring();
            worker.postDelayed(this::restoreMonitoring, 2_000L);
            setState(userRequested
                    ? "Armed · Listening"
                    : "Live view failed · monitoring restored");
        } else {
            setState("Connected · Disarmed");
        }
        sendHeartbeat();
    }

    /**
     * The explicit pause is persisted so a restart stays disarmed. armed is cleared before the
     * live session ends, so finishLiveSession takes its disarmed branch and does not restart
     * sensors.
     */
    private void pauseMonitoring(String message) {
        if (nearbyBluetooth != null) nearbyBluetooth.stop();
        gpsTracking.stop();
        armed = false;
        if (configStore != null) {
            configStore.setArmed(false);
            configStore.setExplicitlyPaused(true);
        }
        if (liveSessionActive) stopLiveSession("Protection paused");
        if (audio != null) audio.stop();
        if (camera != null) camera.stop();
        clearPendingMotionFrame();
        cameraReady = false;
        cameraDetail = "Camera stopped while disarmed";
        setState(message);
        if (worker != null) worker.post(this::sendHeartbeat);
    }

    /**
     * Cooldowns are clamped to 15–300 s and stored per category in preferences, so they survive
     * restarts. With 60 s and a previous alert at 1,000,000 ms, an event at 1,030,000 is refused
     * and one at 1,061,000 is accepted and stored. A timestamp earlier than the stored one counts
     * as expired.
     */
    private boolean acquireSimilarEventCooldown(
            String category,
            int configuredSeconds,
            long now) {
        long cooldown = Math.max(15, Math.min(300, configuredSeconds)) * 1_000L;
        String key = "last_" + category + "_alert_ms";
        SharedPreferences preferences = getSharedPreferences(
                "valve_event_cooldowns", MODE_PRIVATE);
        long previous = preferences.getLong(key, 0L);
        if (previous > 0 && now >= previous && now - previous < cooldown) return false;
        preferences.edit().putLong(key, now).apply();
        return true;
    }

    /**
     * While armed in a non-NORMAL thermal mode, every message is replaced by the thermal message.
     * The second stop check keeps a notification from being re-posted after the stop path has
     * cancelled it.
     */
    private void setState(String message) {
        if (stopGuard.isStopped()) return;
        if (armed && thermalPolicy.mode() != ThermalPolicy.Mode.NORMAL) {
            message = thermalMessage();
        }
        getSharedPreferences("valve_runtime", MODE_PRIVATE).edit()
                .putString("status", message)
                .putString("thermal_mode", thermalPolicy.mode().name().toLowerCase(Locale.ROOT))
                .putFloat("battery_temperature_c", (float) thermalReading.batteryC())
                .putLong("status_at", System.currentTimeMillis())
                .putBoolean("sound_ready", audio != null && audio.isRunning())
                .putBoolean("camera_ready", cameraReady)
                .putBoolean("service_armed", armed)
                .apply();
        if (stopGuard.isStopped()) return;
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(message));
    }

    private void setLiveStreaming(boolean active) {
        getSharedPreferences("valve_runtime", MODE_PRIVATE)
                .edit()
                .putBoolean("live_streaming", active)
                .apply();
    }

    /**
     * The tap target is the emergency screen when the lock-screen option is enabled, otherwise the
     * main screen. Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent.
     */
    private Notification notification(String message) {
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(ValveLanguage.text(this, "Andur is active"))
                .setContentText(ValveLanguage.text(this, message))
                // From the lock screen the notification opens the emergency screen when allowed.
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this,
                        configStore != null && configStore.lockScreenAbiEnabled()
                                ? EmergencyLockActivity.class : MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /**
     * Returns whether ForegroundStart entered the foreground with the allowed types. onCreate
     * ignores the result.
     */
    private boolean enterForeground(String message) {
        return ForegroundStart.tryEnter(
                monitoringForegroundTypes(),
                granted(Manifest.permission.RECORD_AUDIO),
                granted(Manifest.permission.CAMERA),
                foregroundHost(message));
    }

    /**
     * Callbacks that ForegroundStart uses to enter, leave and report. stop marks stopping before
     * cancelling the notification, so later setState calls do not post it again.
     */
    private ForegroundStart.Host foregroundHost(String message) {
        return new ForegroundStart.Host() {
            @Override public void startForeground(int type) {
                ServiceCompat.startForeground(
                        MonitoringService.this,
                        NOTIFICATION_ID,
                        notification(message),
                        type);
            }

            @Override public void removeForeground() {
                ServiceCompat.stopForeground(
                        MonitoringService.this,
                        ServiceCompat.STOP_FOREGROUND_REMOVE);
            }

            @Override public void showState(String message) {
                setState(message);
            }

            @Override public void stop() {
                stopGuard.markStopping();
                getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
                stopSelf();
            }
        };
    }

    /**
     * Platform callback when a foreground service reaches a time limit; the service just stops
     * itself.
     */
    @Override public void onTimeout(int startId) {
        stopSelf();
    }

    private int declaredForegroundTypes() {
        return declaredForegroundTypes(this);
    }

    /**
     * Adds the location type when either location permission is granted.
     */
    private int monitoringForegroundTypes() {
        return ForegroundServiceTypes.withLocationIfGranted(
                declaredForegroundTypes(),
                granted(Manifest.permission.ACCESS_FINE_LOCATION)
                        || granted(Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    private static int declaredForegroundTypes(Context context) {
        return declaredForegroundTypes(context, MonitoringService.class);
    }

    /**
     * Before Android Q the manifest type cannot be read, so microphone and camera are assumed. A
     * missing service entry yields 0.
     */
    static int declaredForegroundTypes(Context context, Class<?> serviceClass) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        }
        try {
            ServiceInfo service = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, serviceClass), 0);
            return service.getForegroundServiceType();
        } catch (PackageManager.NameNotFoundException missingService) {
            return 0;
        }
    }

    private boolean granted(String permission) {
        return granted(this, permission);
    }

    static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Low importance keeps the ongoing status notification from making sound.
     */
    private void createChannel() {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(
                        CHANNEL,
                        ValveLanguage.text(this, "Active protection"),
                        NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * The destroyed flag and generation are set first, under the lock, so preparations in flight
     * close their results. Command and preparation executors are interrupted, while upload and
     * evidence executors finish queued work. The recognizer closes on its own thread after pending
     * recognition, and quitSafely lets messages already due run but drops delayed ones.
     */
    @Override public void onDestroy() {
        synchronized (livePreparationLock) {
            serviceDestroyed = true;
            livePreparationGeneration++;
        }
        if (nearbyBluetooth != null) nearbyBluetooth.stop();
        gpsTracking.stop();
        stopGuard.markDestroyed();
        thermalHandler.removeCallbacksAndMessages(null);
        if (commands != null && !liveCommandId.isEmpty()) {
            acknowledgeFailedLive(liveCommandId, "Monitoring service stopped");
        }
        commandIo.shutdownNow();
        livePreparationIo.shutdownNow();
        if (commands != null) commands.close();
        videoUploadIo.shutdown();
        audioClassificationIo.shutdownNow();
        visualEvidenceIo.shutdown();
        try { unregisterReceiver(liveEvents); } catch (Exception ignored) {}
        if (liveSessionActive) SensorLiveService.stop(this, liveSessionId);
        releasePreparedLiveInstance();
        if (siren != null) siren.stop();
        if (quickReplies != null) quickReplies.shutdown();
        if (audio != null) audio.stop();
        if (dogBark != null) dogBark.stop();
        if (camera != null) camera.shutdown();
        visualEvidenceBuffer.clear();
        for (ActiveVisualBurst active : activeVisualBursts.values()) {
            active.capture.cancel();
        }
        activeVisualBursts.clear();
        clearPendingMotionFrame();
        if (objectRecognizer != null) {
            deferredRecognitionIo.execute(objectRecognizer::close);
        }
        deferredRecognitionIo.shutdown();
        if (workerThread != null) workerThread.quitSafely();
        super.onDestroy();
    }
}
