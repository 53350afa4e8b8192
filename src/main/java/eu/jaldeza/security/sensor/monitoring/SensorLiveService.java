/*
 * Runs the sensor side of a live media session inside a foreground service and reports what
 * happens to it through broadcasts limited to this app's package. Callers drive it with static
 * helpers that send intents, which onStartCommand routes to start, stop or recording handling. A
 * worker thread may first call prepare, which binds the service and runs a Messenger handshake;
 * the reserved handle can then be passed to startPrepared within the reservation window. The
 * fields sessionId, session and ended are shared by the intent handlers, the session listener
 * callbacks and onDestroy, and every broadcast carries the sessionId current when it is sent.
 * Recording commands act only when the session, event and incident ids all match, and their
 * outcomes come back as ACTION_RECORDING_RESULT broadcasts.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import eu.jaldeza.security.live.AndurSourceVideoRecorder;
import eu.jaldeza.security.live.ValveLiveSession;
import eu.jaldeza.security.sensor.ValveLanguage;
import eu.jaldeza.security.sensor.config.SensorConfigStore;
import eu.jaldeza.security.sensor.net.ValveVideoUploader;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground host for the sensor side of a live media session. */
public final class SensorLiveService extends Service {
    /**
     * Each ACTION_EVENT broadcast carries the session id and a detail string. The detail is either
     * one of the fixed EVENT_ values or a prefix followed by free text, for example "state:" plus
     * the session state, or "ended:" plus a reason.
     */
    public static final String ACTION_EVENT = "eu.jaldeza.security.sensor.LIVE_EVENT";
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String EXTRA_DETAIL = "detail";
    public static final String EVENT_CONNECTED = "connected";
    public static final String EVENT_OWNER_SIGNAL = "owner_signal";
    public static final String EVENT_PREPARE_EXPIRED = "prepare_expired";
    /**
     * These two prefixes are followed by free text, so receivers have to match them with
     * startsWith rather than equals.
     */
    public static final String EVENT_STATE_PREFIX = "state:";
    public static final String EVENT_ENDED_PREFIX = "ended:";
    /**
     * ACTION_START is the only action that builds a session. Any intent that carries no recognised
     * action is passed to ForegroundStart.keepPromiseAndStop.
     */
    static final String ACTION_START = "eu.jaldeza.security.sensor.LIVE_START";
    private static final String ACTION_STOP = "eu.jaldeza.security.sensor.LIVE_STOP";
    private static final String EXTRA_BACKEND = "backend";
    private static final String EXTRA_TOKEN = "token";
    private static final String EXTRA_ICE = "ice";
    /**
     * The value is the random UUID made by PreparedInstance. A start counts as warm only when this
     * value equals the handle the service has reserved.
     */
    private static final String EXTRA_PREPARED_INSTANCE = "prepared_instance";
    /**
     * Holds an absolute SystemClock.elapsedRealtime deadline, not a duration. Elapsed realtime
     * counts from boot and does not move when the wall clock is changed.
     */
    private static final String EXTRA_PREPARED_UNTIL = "prepared_until_elapsed_ms";
    private static final String CHANNEL = "valve_live";
    /**
     * The same id is used for startForeground and for the notify call in onState. State updates
     * therefore replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4104;
    /**
     * These are the codes used on the bound Messenger. PREPARE is answered with PREPARE_RESULT and
     * IS_READY with READY_RESULT. In each reply, arg1 is 1 for ready and 0 otherwise, and the
     * bundle echoes the handle and the deadline.
     */
    private static final int MESSAGE_PREPARE = 21;
    private static final int MESSAGE_PREPARE_RESULT = 22;
    private static final int MESSAGE_IS_READY = 23;
    private static final int MESSAGE_READY_RESULT = 24;
    /**
     * 5 × 60 × 1000 = 300000 ms, so a reservation lasts five minutes from the last accepted
     * PREPARE message.
     */
    private static final long PREPARE_WINDOW_MS = 5L * 60L * 1000L;
    /**
     * Set by an accepted PREPARE. Cleared by promotion through ACTION_START, by expiry (the timer
     * or a late readiness check), or by onDestroy.
     */
    private boolean prepared;
    private Messenger controlMessenger;

    private ValveLiveSession session;
    /**
     * Every broadcast from send and reportRecording carries this id. Session listener callbacks
     * compare the id they captured with this field and drop events when the two differ.
     */
    private String sessionId = "";
    private String preparedInstanceHandle = "";
    private String liveEventId = "";
    private String liveIncidentId = "";
    private String liveCameraChannel = "";
    private long preparedUntilElapsedMs;
    /**
     * Guards the "ended:" broadcast. It is set by onEnded, by a failed start, by showState, by
     * close and by onDestroy, and each of them checks it first, except the failed-start path and
     * showState.
     */
    private boolean ended;
    /**
     * Runs on the main looper, the same thread as the control Messenger, so the expiry runnable
     * and handleControlMessage never run at the same time.
     */
    private final Handler prepareHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires PREPARE_WINDOW_MS after the last accepted PREPARE. It acts only if the reservation
     * still exists and no session was started in the meantime. It then clears the reservation,
     * broadcasts EVENT_PREPARE_EXPIRED and stops the service.
     */
    private final Runnable expirePrepared = () -> {
        if (prepared && session == null) {
            prepared = false;
            preparedInstanceHandle = "";
            preparedUntilElapsedMs = 0L;
            send(EVENT_PREPARE_EXPIRED);
            stopSelf();
        }
    };
    /**
     * markStopping is called before the stopSelf calls issued when a session ends or a start is
     * refused, and markDestroyed is called in onDestroy. The onState callback returns early while
     * isStopped reports true.
     */
    private final StopGuard stopGuard = new StopGuard();

    // Owner-initiated recording state
    private static final String ACTION_START_RECORDING = "eu.jaldeza.security.sensor.LIVE_RECORDING_START";
    private static final String ACTION_STOP_RECORDING = "eu.jaldeza.security.sensor.LIVE_RECORDING_STOP";
    /**
     * Result broadcast for recording commands. The status is "failed" or "acknowledged", and the
     * width, height and fps extras are 0 whenever the service has no real values.
     */
    static final String ACTION_RECORDING_RESULT = "eu.jaldeza.security.sensor.LIVE_RECORDING_RESULT";
    static final String EXTRA_COMMAND_ID = "recording_command_id";
    static final String EXTRA_RECORDING_ID = "recording_id";
    static final String EXTRA_RESULT_STATUS = "recording_result_status";
    static final String EXTRA_RESULT_DETAIL = "recording_result_detail";
    static final String EXTRA_RESULT_EVENT_ID = "recording_result_event_id";
    static final String EXTRA_RESULT_WIDTH = "recording_result_width";
    static final String EXTRA_RESULT_HEIGHT = "recording_result_height";
    static final String EXTRA_RESULT_FPS = "recording_result_fps";
    /**
     * Limits handed to the recorder Config: 1920×1080 at 30 fps, at most 120000 ms (two minutes),
     * and at least 512 × 1024 × 1024 = 536870912 bytes of free storage.
     */
    private static final int RECORD_MAX_WIDTH = 1920;
    private static final int RECORD_MAX_HEIGHT = 1080;
    private static final int RECORD_MAX_FPS = 30;
    private static final long RECORD_MAX_DURATION_MS = 120000L;
    private static final long RECORD_MIN_FREE_BYTES = 512L * 1024 * 1024;
    private ValveVideoUploader videoUploader;
    /**
     * An empty string means no recording is running. handleStartRecording refuses a new recording
     * while this is non-empty, so the service keeps at most one recording at a time.
     */
    private String activeRecordingId = "";
    private String recordingStartCommandId = "";
    private String recordingStopCommandId = "";
    private String recordingEventId = "";
    /**
     * Decides who reports a failure. Before the first RECORDING state, failures go through
     * reportStartFailure against the start command. After it, onFailure answers the pending stop
     * command or publishes the failure on the session.
     */
    private boolean recordingStartAcknowledged;
    /**
     * Three callbacks can report a failed start: onState FAILED, onFailure and onFailed. This flag
     * makes reportStartFailure send only the first of those reports for a recording.
     */
    private boolean recordingStartFailureReported;
    private int recordingFps;
    private int recordingWidth;
    private int recordingHeight;

    /**
     * Cold start with no prepared handle; the live event, incident and camera ids all become empty
     * strings.
     */
    public static boolean start(Context context, String backend, String token,
                                String sessionId, JSONArray ice) {
        return start(context, backend, token, sessionId, ice, "", "", "", "");
    }

    /** Starts using a process readied by {@link #prepare}. */
    public static boolean startPrepared(Context context, String backend, String token,
                                        String sessionId, JSONArray ice,
                                        @Nullable PreparedInstance instance) {
        return startPrepared(context, backend, token, sessionId, ice, instance, "", "", "");
    }

    /** Starts using a process readied by {@link #prepare}. */
    public static boolean startPrepared(Context context, String backend, String token,
                                        String sessionId, JSONArray ice,
                                        @Nullable PreparedInstance instance,
                                        @Nullable String liveEventId, @Nullable String liveIncidentId,
                                        @Nullable String liveCameraChannel) {
        // A null instance, or one that is unbound, disconnected or past its deadline, is refused
        // with false rather than falling back to a cold start. The caller chooses what to do next.
        // This method does not close the instance.
        if (instance == null || !instance.isReady()) {
            return false;
        }
        return start(context, backend, token, sessionId, ice, instance.instanceHandle(),
                liveEventId, liveIncidentId, liveCameraChannel);
    }

    public static boolean start(Context context, String backend, String token,
                                String sessionId, JSONArray ice,
                                @Nullable String liveEventId, @Nullable String liveIncidentId,
                                @Nullable String liveCameraChannel) {
        return start(context, backend, token, sessionId, ice, "", liveEventId, liveIncidentId,
                liveCameraChannel);
    }

    /**
     * A null ice array is sent as "[]" so that the JSONArray parse in onStartCommand still
     * succeeds. Null live ids are sent as "". A blank prepared handle is left out entirely, so the
     * service reads null and skips the expiry log. The return value is whatever
     * ForegroundStart.startOrRefuse decides from the declared types and the two permission states;
     * refusals are logged through recordState.
     */
    private static boolean start(Context context, String backend, String token,
                                 String sessionId, JSONArray ice, String preparedInstanceHandle,
                                 @Nullable String liveEventId, @Nullable String liveIncidentId,
                                 @Nullable String liveCameraChannel) {
        Intent intent = new Intent(context, SensorLiveService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_BACKEND, backend)
                .putExtra(EXTRA_TOKEN, token)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_ICE, ice == null ? "[]" : ice.toString())
                .putExtra("live_event_id", liveEventId == null ? "" : liveEventId)
                .putExtra("live_incident_id", liveIncidentId == null ? "" : liveIncidentId)
                .putExtra("live_camera_channel", liveCameraChannel == null ? "" : liveCameraChannel);
        if (preparedInstanceHandle != null && !preparedInstanceHandle.isBlank()) {
            intent.putExtra(EXTRA_PREPARED_INSTANCE, preparedInstanceHandle);
        }
        return ForegroundStart.startOrRefuse(
                declaredTypes(context),
                MonitoringService.granted(context, Manifest.permission.RECORD_AUDIO),
                MonitoringService.granted(context, Manifest.permission.CAMERA),
                new ForegroundStart.Launcher() {
                    @Override public void startForegroundService() {
                        ContextCompat.startForegroundService(context, intent);
                    }
                    @Override public void recordState(String reason) {
                        Log.w("SensorLiveService", "Live view refused: " + reason);
                    }
                });
    }

    /** Binds and pre-warms the service process; returns null on the main thread or on failure. */
    @Nullable
    public static PreparedInstance prepare(Context context) {
        // The handshake replies are handled on the main looper. A main-thread caller blocked in
        // awaitReady could never receive them and would always time out, so main-thread calls are
        // refused at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return null;
        }
        // Binds with the application context, so the binding is not tied to the calling
        // component's lifetime.
        PreparedInstance prepared = new PreparedInstance(context.getApplicationContext());
        // A failed bind, a handshake timeout, a refused PREPARE or a failed confirmation all
        // unbind through close before returning null, so a failed prepare keeps no binding.
        if (!prepared.bindService() || !prepared.awaitReady()) {
            prepared.close();
            return null;
        }
        return prepared;
    }

    /**
     * Owns a binding to the service plus the reserved handle. Closing it unbinds. startPrepared
     * checks isReady again but does not close the instance, so the caller must close it.
     */
    public static final class PreparedInstance implements AutoCloseable {
        /**
         * The 8 s handshake limit covers binding, connecting and the PREPARE reply together. The
         * 750 ms limit covers the single IS_READY round trip made in confirmReady.
         */
        private static final long HANDSHAKE_TIMEOUT_MS = 8_000L;
        private static final long READY_TIMEOUT_MS = 750L;

        private final Context appContext;
        /**
         * A new random UUID for each instance. The service echoes it back, and a reply that names
         * any other handle is treated as not ready.
         */
        private final String preparedInstanceHandle = java.util.UUID.randomUUID().toString();
        private final java.util.concurrent.CountDownLatch readinessLatch =
                new java.util.concurrent.CountDownLatch(1);
        private final java.util.concurrent.atomic.AtomicBoolean readyResult =
                new java.util.concurrent.atomic.AtomicBoolean();
        /**
         * readyResult becomes true only when arg1 is 1 and the echoed handle equals this
         * instance's handle. The deadline in the reply is the service's elapsedRealtime value;
         * that clock counts from boot and is device-wide, so isReady can compare it with its own
         * clock.
         */
        private final Messenger responseMessenger = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            if (message.what != MESSAGE_PREPARE_RESULT) return false;
            Bundle data = message.getData();
            readyResult.set(message.arg1 == 1
                    && preparedInstanceHandle.equals(data == null ? null : data.getString(EXTRA_PREPARED_INSTANCE)));
            expiresAtElapsedMs = data == null ? 0L : data.getLong(EXTRA_PREPARED_UNTIL, 0L);
            readinessLatch.countDown();
            return true;
        }));
        /**
         * Connection callbacks run on the main thread while awaitReady blocks a worker thread; the
         * latch is what wakes the waiter.
         */
        private final ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                // Locks against close, so a connection that arrives after close has cleared bound
                // sends no PREPARE. If the send throws, the latch is released at once so
                // awaitReady does not wait the full 8 s, and readyResult stays false.
                synchronized (PreparedInstance.this) {
                    if (!bound) {
                        return;
                    }
                    try {
                        serviceMessenger = new Messenger(service);
                        connected = true;
                        Message prepare = Message.obtain(null, MESSAGE_PREPARE);
                        Bundle data = new Bundle();
                        data.putString(EXTRA_PREPARED_INSTANCE, preparedInstanceHandle);
                        prepare.setData(data);
                        prepare.replyTo = responseMessenger;
                        serviceMessenger.send(prepare);
                    } catch (RemoteException | RuntimeException ignored) {
                        connected = false;
                        readinessLatch.countDown();
                    }
                }
            }
            // A disconnect releases the waiter with a not-ready result. onBindingDied does the
            // same and also unbinds through close, because a died binding is not reconnected.
            @Override public void onServiceDisconnected(ComponentName name) {
                connected = false;
                serviceMessenger = null;
                readyResult.set(false);
                readinessLatch.countDown();
            }
            @Override public void onBindingDied(ComponentName name) {
                connected = false;
                serviceMessenger = null;
                readyResult.set(false);
                readinessLatch.countDown();
                close();
            }
            // With no binder there is nothing to send PREPARE to. The latch is released and
            // readyResult keeps its last value, which is false before any reply.
            @Override public void onNullBinding(ComponentName name) {
                connected = false;
                serviceMessenger = null;
                readinessLatch.countDown();
            }
        };
        /**
         * These are written by main-thread callbacks and read by the worker thread in awaitReady
         * and by isReady, so volatile makes each write visible across threads.
         */
        private volatile boolean bound;
        private volatile boolean connected;
        private volatile Messenger serviceMessenger;
        private volatile long expiresAtElapsedMs;

        private PreparedInstance(Context appContext) {
            this.appContext = appContext;
        }

        /**
         * Any runtime exception from bindService is logged and treated like a refused bind, so
         * prepare returns null.
         */
        private boolean bindService() {
            try {
                Intent intent = new Intent(appContext, SensorLiveService.class);
                bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
                return bound;
            } catch (RuntimeException tooManyBindings) {
                Log.w("SensorLiveService", "Live process binding was refused", tooManyBindings);
                return false;
            }
        }

        /**
         * Readiness has three stages: the latch must fall within 8 s, the PREPARE reply must
         * accept this handle, and a separate IS_READY round trip must then confirm it. On
         * interruption the thread's interrupt flag is restored and the result is false.
         */
        private boolean awaitReady() {
            try {
                return readinessLatch.await(HANDSHAKE_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
                        && readyResult.get()
                        && confirmReady();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /**
         * A local check with no IPC. expiresAtElapsedMs stays 0 until a reply arrives, so this is
         * false before the handshake. For example, a reply sent at elapsed time 1000 carries a
         * deadline of 301000, and from 301000 on this returns false.
         */
        public boolean isReady() {
            return bound
                    && connected
                    && serviceMessenger != null
                    && readyResult.get()
                    && SystemClock.elapsedRealtime() < expiresAtElapsedMs;
        }

        /**
         * Confirms readiness without a synchronous Binder call on the Activity UI thread.
         */
        private boolean confirmReady() {
            // Copies the volatile messenger before the checks, because callbacks on the main
            // thread can set the field to null at any moment.
            Messenger target = serviceMessenger;
            if (!isReady() || Looper.myLooper() == Looper.getMainLooper()) {
                return false;
            }
            java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
            java.util.concurrent.atomic.AtomicBoolean ready =
                    new java.util.concurrent.atomic.AtomicBoolean();
            // Each call gets its own latch, result and reply Messenger, so a late reply to an
            // earlier confirmation cannot satisfy this one.
            Messenger response = new Messenger(new Handler(Looper.getMainLooper(), message -> {
                if (message.what != MESSAGE_READY_RESULT) return false;
                Bundle data = message.getData();
                ready.set(message.arg1 == 1 && preparedInstanceHandle.equals(
                        data == null ? null : data.getString(EXTRA_PREPARED_INSTANCE)));
                latch.countDown();
                return true;
            }));
            try {
                Message request = Message.obtain(null, MESSAGE_IS_READY);
                Bundle data = new Bundle();
                data.putString(EXTRA_PREPARED_INSTANCE, preparedInstanceHandle);
                request.setData(data);
                request.replyTo = response;
                target.send(request);
                // A timeout simply returns false; the service-side reservation is left as it is.
                return latch.await(READY_TIMEOUT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
                        && ready.get();
            } catch (RemoteException dead) {
                connected = false;
                serviceMessenger = null;
                readyResult.set(false);
                return false;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        /**
         * Private, but the enclosing service class can still read it; startPrepared uses it to put
         * the handle into the start intent.
         */
        private String instanceHandle() { return preparedInstanceHandle; }

        /**
         * Locks against onServiceConnected. It can be called more than once: after the first call
         * bound is false, so later calls only clear the state again. An IllegalArgumentException
         * from unbindService is ignored.
         */
        @Override
        public synchronized void close() {
            readyResult.set(false);
            connected = false;
            serviceMessenger = null;
            if (!bound) {
                return;
            }
            bound = false;
            try {
                appContext.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
                // Already unbound.
            }
        }
    }

    /**
     * Sends ACTION_STOP with the session id, so only a matching or blank id ends the session. If
     * startService throws, stopService stops the service outright, without that id check.
     */
    public static void stop(Context context, String sessionId) {
        Intent i = new Intent(context, SensorLiveService.class)
                .setAction(ACTION_STOP).putExtra(EXTRA_SESSION_ID, sessionId);
        try {
            context.startService(i);
        } catch (RuntimeException notRunning) {
            context.stopService(new Intent(context, SensorLiveService.class));
        }
    }

    /**
     * Uses plain startService, because handleStartRecording does no foreground promotion; it works
     * only on a service that already holds a live session.
     */
    static void startRecording(Context context, String liveSessionId,
            String commandId, String recordingId, String eventId, String incidentId) {
        context.startService(new Intent(context, SensorLiveService.class)
                .setAction(ACTION_START_RECORDING)
                .putExtra(EXTRA_SESSION_ID, liveSessionId)
                .putExtra(EXTRA_COMMAND_ID, commandId)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra("event_id", eventId)
                .putExtra("incident_id", incidentId));
    }

    static void stopRecording(Context context, String liveSessionId,
            String commandId, String recordingId, String eventId, String incidentId) {
        context.startService(new Intent(context, SensorLiveService.class)
                .setAction(ACTION_STOP_RECORDING)
                .putExtra(EXTRA_SESSION_ID, liveSessionId)
                .putExtra(EXTRA_COMMAND_ID, commandId)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra("event_id", eventId)
                .putExtra("incident_id", incidentId));
    }

    /**
     * The control Messenger is created here, before onBind can hand out its binder. The channel
     * uses low importance; creating a channel that already exists again does not fail.
     */
    @Override public void onCreate() {
        super.onCreate();
        controlMessenger = new Messenger(new Handler(Looper.getMainLooper(),
                this::handleControlMessage));
        NotificationManager m = getSystemService(NotificationManager.class);
        m.createNotificationChannel(new NotificationChannel(CHANNEL,
                ValveLanguage.text(this, "Live view"),
                NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * A missing bundle or a missing handle extra becomes "", which PREPARE refuses and IS_READY
     * reports as not ready.
     */
    private boolean handleControlMessage(Message message) {
        Bundle data = message.getData();
        String requestedInstance = data == null ? "" :
                data.getString(EXTRA_PREPARED_INSTANCE, "");
        if (message.what == MESSAGE_PREPARE) {
            // PREPARE is refused while a session exists or when the handle is blank. An accepted
            // PREPARE replaces any earlier handle and restarts the five-minute timer, so only the
            // latest caller can promote.
            boolean accepted = session == null && !requestedInstance.isBlank();
            if (accepted) {
                prepared = true;
                preparedInstanceHandle = requestedInstance;
                preparedUntilElapsedMs = SystemClock.elapsedRealtime() + PREPARE_WINDOW_MS;
                prepareHandler.removeCallbacks(expirePrepared);
                prepareHandler.postDelayed(expirePrepared, PREPARE_WINDOW_MS);
            }
            // The reply always goes back. On refusal it may carry an older deadline or 0, with
            // arg1 set to 0.
            reply(message.replyTo, MESSAGE_PREPARE_RESULT,
                    accepted && isPreparedInstanceReady(requestedInstance),
                    requestedInstance, preparedUntilElapsedMs);
            return true;
        }
        // IS_READY changes nothing except that isPreparedInstanceReady may clear a reservation
        // whose deadline has passed.
        if (message.what == MESSAGE_IS_READY) {
            reply(message.replyTo, MESSAGE_READY_RESULT,
                    isPreparedInstanceReady(requestedInstance),
                    requestedInstance, preparedUntilElapsedMs);
            return true;
        }
        // Codes it does not know return false, which leaves them to the Handler's own
        // handleMessage.
        return false;
    }

    /**
     * A null replyTo, or a caller that has died, means the reply is dropped without error.
     */
    private void reply(@Nullable Messenger replyTo, int what, boolean ready,
                       String requestedInstance, long expiresAt) {
        if (replyTo == null) return;
        Message reply = Message.obtain(null, what);
        reply.arg1 = ready ? 1 : 0;
        Bundle data = new Bundle();
        data.putString(EXTRA_PREPARED_INSTANCE, requestedInstance);
        data.putLong(EXTRA_PREPARED_UNTIL, expiresAt);
        reply.setData(data);
        try {
            replyTo.send(reply);
        } catch (RemoteException caller) {
            // The caller is gone.
        }
    }

    /**
     * True only if a reservation exists, no session is running, the handle matches and the
     * deadline is still in the future. A passed deadline clears the reservation here and cancels
     * the timer. Through this path no EVENT_PREPARE_EXPIRED is broadcast and the service is not
     * stopped. Example: prepared at elapsed 10000, so the deadline is 310000; a check at 310000
     * fails because the comparison is strict.
     */
    private boolean isPreparedInstanceReady(String requestedInstance) {
        if (!prepared || session != null || requestedInstance == null
                || requestedInstance.isBlank()
                || !requestedInstance.equals(preparedInstanceHandle)) {
            return false;
        }
        if (SystemClock.elapsedRealtime() < preparedUntilElapsedMs) {
            return true;
        }
        prepared = false;
        preparedInstanceHandle = "";
        preparedUntilElapsedMs = 0L;
        prepareHandler.removeCallbacks(expirePrepared);
        return false;
    }

    /**
     * Recording actions are checked first, because they need no foreground promotion and do not
     * replace the session. Stop comes next. Anything else that is not a well-formed ACTION_START
     * goes to ForegroundStart.keepPromiseAndStop.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action and an empty session id, so it takes the
        // keepPromiseAndStop branch.
        String action = intent == null ? "" : intent.getAction();
        String receivedSessionId = intent == null ? "" : intent.getStringExtra(EXTRA_SESSION_ID);
        if (ACTION_START_RECORDING.equals(action)) {
            handleStartRecording(intent);
            return START_NOT_STICKY;
        }
        if (ACTION_STOP_RECORDING.equals(action)) {
            handleStopRecording(intent);
            return START_NOT_STICKY;
        }
        if (ACTION_STOP.equals(action)) {
            // A blank or matching id closes the session. A stop for a different session id is
            // ignored, so an old stop cannot end a newer session.
            if (receivedSessionId == null || receivedSessionId.isBlank()
                    || receivedSessionId.equals(sessionId)) close("Live view stopped");
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(action) || intent == null) {
            ForegroundStart.keepPromiseAndStop(Build.VERSION.SDK_INT, declaredTypes(this),
                    foregroundHost(receivedSessionId));
            return START_NOT_STICKY;
        }
        // ForegroundStart.enterOrStop decides from the SDK level, the declared types and the
        // microphone and camera grants, using this service as host. When it returns false, this
        // start ends here.
        if (!ForegroundStart.enterOrStop(Build.VERSION.SDK_INT, declaredTypes(this),
                MonitoringService.granted(this, Manifest.permission.RECORD_AUDIO),
                MonitoringService.granted(this, Manifest.permission.CAMERA),
                foregroundHost(receivedSessionId))) {
            return START_NOT_STICKY;
        }
        String preparedInstance = intent.getStringExtra(EXTRA_PREPARED_INSTANCE);
        // A stale or mismatched handle is only logged; the start goes on as a cold start. An
        // intent without a handle extra logs nothing.
        if (!isPreparedInstanceReady(preparedInstance) && preparedInstance != null) {
            Log.i("SensorLiveService",
                    "Prepared process expired before promotion; continuing as cold start");
        }
        // The reservation is cleared in every case, so the expiry runnable can no longer stop a
        // service that now hosts a session.
        prepareHandler.removeCallbacks(expirePrepared);
        prepared = false;
        preparedInstanceHandle = "";
        preparedUntilElapsedMs = 0L;
        // An existing session is closed without a signal before being replaced. Its listeners then
        // drop their callbacks whenever their captured id differs from the new sessionId.
        if (session != null) session.closeWithoutSignal();
        ended = false;
        sessionId = receivedSessionId == null ? "" : receivedSessionId;
        liveEventId = intent.getStringExtra("live_event_id");
        liveIncidentId = intent.getStringExtra("live_incident_id");
        liveCameraChannel = intent.getStringExtra("live_camera_channel");
        liveEventId = liveEventId == null ? "" : liveEventId.trim();
        liveIncidentId = liveIncidentId == null ? "" : liveIncidentId.trim();
        liveCameraChannel = liveCameraChannel == null ? "" : liveCameraChannel.trim();
        videoUploader = new ValveVideoUploader(this);
        // Captured by every listener callback below so each can tell whether it still belongs to
        // the current sessionId.
        final String startedSession = sessionId;
        try {
            // The extra is at least "[]" when sent through start. A malformed value throws a
            // JSONException, which the catch below turns into an ended broadcast and a stop.
            JSONArray ice = new JSONArray(intent.getStringExtra(EXTRA_ICE));
            session = new ValveLiveSession(this, intent.getStringExtra(EXTRA_BACKEND),
                    intent.getStringExtra(EXTRA_TOKEN), sessionId, ValveLiveSession.Role.SENSOR, ice,
                    null, new ValveLiveSession.Listener() {
                        // Forwards each state both as a "state:" broadcast and as the text of the
                        // ongoing notification, under the same notification id.
                        @Override public void onState(String state) {
                            if (stopGuard.isStopped()
                                    || !startedSession.equals(sessionId)) {
                                return;
                            }
                            notifyState(state);
                            getSystemService(NotificationManager.class).notify(
                                    NOTIFICATION_ID, notification(state));
                        }

                        @Override public void onOwnerSignal() {
                            if (!ended && startedSession.equals(sessionId)) {
                                send(EVENT_OWNER_SIGNAL);
                            }
                        }

                        @Override public void onConnected() {
                            if (!ended && startedSession.equals(sessionId)) {
                                send(EVENT_CONNECTED);
                            }
                        }

                        // The channel is updated only when both the active camera id and the
                        // facing are non-blank. Recording refuses to start while liveCameraChannel
                        // is blank, so this callback can make recording possible and decides the
                        // channel used by later recordings.
                        @Override public void onCameraChannels(JSONObject channels) {
                            if (channels == null || !startedSession.equals(sessionId)) return;
                            String cameraId = channels.optString("active_camera_id", "").trim();
                            String facing = channels.optString("active_facing", "").trim();
                            if (!cameraId.isBlank() && !facing.isBlank()) liveCameraChannel = cameraId;
                        }

                        // Runs at most once per session because of ended. It marks stopping before
                        // stopSelf, and onDestroy then sees ended and sends no second "ended:"
                        // broadcast.
                        @Override public void onEnded(String reason) {
                            if (ended || !startedSession.equals(sessionId)) return;
                            ended = true;
                            send(EVENT_ENDED_PREFIX
                                    + (reason == null ? "Live view ended" : reason));
                            stopGuard.markStopping();
                            stopSelf();
                        }
                    });
            session.start();
        } catch (Throwable sessionStartFailure) {
            send(EVENT_ENDED_PREFIX
                    + (sessionStartFailure.getMessage() == null
                    ? "Live view could not start"
                    : sessionStartFailure.getMessage()));
            ended = true;
            stopGuard.markStopping();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Below Android Q a fixed microphone and camera mask is used. From Q on, the mask comes from
     * MonitoringService.declaredForegroundTypes for this class.
     */
    private static int declaredTypes(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                : MonitoringService.declaredForegroundTypes(context, SensorLiveService.class);
    }

    /**
     * Adapter handed to ForegroundStart. The received id is captured so that showState attributes
     * its ended broadcast to the session that was refused.
     */
    private ForegroundStart.Host foregroundHost(@Nullable String receivedSessionId) {
        return new ForegroundStart.Host() {
            @Override public void startForeground(int types) {
                ServiceCompat.startForeground(SensorLiveService.this, NOTIFICATION_ID,
                        notification("Live view is connecting"), types);
            }
            @Override public void removeForeground() {
                ServiceCompat.stopForeground(
                        SensorLiveService.this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            }
            // sessionId is set before the broadcast so the "ended:" event carries the refused
            // session's id. Any previous session is closed first.
            @Override public void showState(String state) {
                if (session != null) session.closeWithoutSignal();
                session = null;
                sessionId = receivedSessionId == null ? "" : receivedSessionId;
                ended = true;
                send(EVENT_ENDED_PREFIX + state);
            }
            // Closes the session and stops the service, marking stopping first so the onState
            // callback returns early.
            @Override public void stop() {
                if (session != null) session.closeWithoutSignal();
                session = null;
                stopGuard.markStopping();
                stopSelf();
            }
        };
    }

    /**
     * The system calls this when a time-limited foreground service type runs out. The service
     * stops, and onDestroy sends the ended broadcast if one is still owed.
     */
    @Override public void onTimeout(int startId) {
        stopSelf();
    }

    private void notifyState(String state) {
        send(EVENT_STATE_PREFIX + (state == null ? "" : state));
    }

    /**
     * setPackage limits delivery to receivers in this app. sessionId is read when the broadcast is
     * sent, not when the event happened.
     */
    private void send(String detail) {
        sendBroadcast(new Intent(ACTION_EVENT).setPackage(getPackageName())
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_DETAIL, detail));
    }

    /**
     * With a session, only closeWithoutSignal is called; no broadcast and no stopSelf happen here.
     * Without a session, "ended:" is broadcast once and the service stops.
     */
    private void close(String reason) {
        if (session != null) session.closeWithoutSignal();
        else if (!ended) {
            ended = true;
            send(EVENT_ENDED_PREFIX + reason);
            stopSelf();
        }
    }

    /**
     * Checks run in order, and the first failure is reported as "failed": an active, matching
     * session; a matching event and incident; a known camera channel; a valid recording id with no
     * other recording active. Only then are the upload journal entry and the capture started.
     */
    private void handleStartRecording(Intent intent) {
        String liveSessionId = intent.getStringExtra(EXTRA_SESSION_ID);
        String commandId = intent.getStringExtra(EXTRA_COMMAND_ID);
        String recordingId = intent.getStringExtra(EXTRA_RECORDING_ID);
        String requestedEventId = intent.getStringExtra("event_id");
        String requestedIncidentId = intent.getStringExtra("incident_id");
        String eventId = requestedEventId == null ? "" : requestedEventId;
        String incidentId = requestedIncidentId == null ? "" : requestedIncidentId;
        // liveSessionId is read from the intent; a null or differing value is refused before
        // anything else is checked.
        if (session == null || ended || liveSessionId == null || !liveSessionId.equals(sessionId)) {
            reportRecording(commandId, recordingId, "failed", "Live media session is not active", eventId, 0, 0, 0);
            return;
        }
        // A blank event id is refused. An empty incident id matches only when the session's own
        // incident id is also empty.
        if (eventId.isBlank() || !eventId.equals(liveEventId)
                || !incidentId.equals(liveIncidentId)) {
            reportRecording(commandId, recordingId, "failed",
                    "Recording event does not match this live session", eventId, 0, 0, 0);
            return;
        }
        if (liveCameraChannel.isBlank()) {
            reportRecording(commandId, recordingId, "failed",
                    "Active camera channel is unavailable; recording was not started",
                    eventId, 0, 0, 0);
            return;
        }
        if (recordingId == null || recordingId.isBlank() || !activeRecordingId.isBlank()) {
            reportRecording(commandId, recordingId, "failed",
                    "Recording ID is invalid or another recording is active", eventId, 0, 0, 0);
            return;
        }
        try {
            // The file path and the journal entry come before capture starts. An exception from
            // any step, including startIncidentRecording, reaches the catch, which cancels the
            // journal entry.
            File out = videoUploader.recordingFile(recordingId);
            String sensorId = new SensorConfigStore(this).load().sensorId();
            videoUploader.beginRecording(recordingId, eventId, incidentId, sensorId,
                    liveCameraChannel, System.currentTimeMillis());
            activeRecordingId = recordingId;
            recordingStartCommandId = commandId == null ? "" : commandId;
            recordingStopCommandId = "";
            recordingEventId = eventId;
            recordingStartAcknowledged = false;
            recordingStartFailureReported = false;
            // Width, height and fps start at zero. onReady fills them from the capture format, and
            // the RECORDING detail may then replace the width and height with the encoded size.
            recordingWidth = recordingHeight = recordingFps = 0;
            session.startIncidentRecording(out,
                    new AndurSourceVideoRecorder.Provenance(eventId, sensorId, liveCameraChannel),
                    new AndurSourceVideoRecorder.Config(RECORD_MAX_WIDTH, RECORD_MAX_HEIGHT,
                            RECORD_MAX_FPS, RECORD_MAX_DURATION_MS, RECORD_MIN_FREE_BYTES),
                    new AndurSourceVideoRecorder.Listener() {
                        @Override public void onState(AndurSourceVideoRecorder.State state, String detail) {
                            // The first RECORDING state answers the start command. Example: if
                            // onReady reported 30 fps and the detail contains "1280x720", the
                            // message reads "Recording active · 1280x720 · 30 fps · video only".
                            // With no parsable size, the text says "actual size unavailable".
                            if (state == AndurSourceVideoRecorder.State.RECORDING && !recordingStartAcknowledged) {
                                recordingStartAcknowledged = true;
                                int[] encoded = encodedDimensions(detail);
                                if (encoded != null) {
                                    recordingWidth = encoded[0]; recordingHeight = encoded[1];
                                }
                                String size = recordingWidth > 0 && recordingHeight > 0
                                        ? recordingWidth + "x" + recordingHeight : "actual size unavailable";
                                reportRecording(recordingStartCommandId, recordingId, "acknowledged",
                                        "Recording active · " + size + " · " + recordingFps + " fps · video only",
                                        eventId, recordingWidth, recordingHeight, recordingFps);
                            } else if (state == AndurSourceVideoRecorder.State.FAILED
                                    && !recordingStartAcknowledged) {
                                // A failure after the start was acknowledged is answered by onFailure.
                                reportStartFailure(recordingId, eventId, detail);
                            }
                        }
                        // Uses whatever stop command id is set at completion. It is empty when the
                        // recorder stopped on its own, for example on reaching the maximum
                        // duration, and then reportRecording also publishes the result on the
                        // session.
                        @Override public void onCompleted(AndurSourceVideoRecorder.RecordingResult result,
                                                          AndurSourceVideoRecorder.StopReason reason) {
                            enqueueRecording(result, recordingStopCommandId, recordingId,
                                    eventId, reason);
                        }
                        // The journal entry is cancelled first. A non-USER stop reason replaces
                        // the recorder's detail text, and a null or USER reason keeps the detail.
                        @Override public void onFailure(String detail,
                                AndurSourceVideoRecorder.StopReason reason) {
                            videoUploader.cancelRecording(recordingId);
                            String reasonDetail = stopReasonDetail(reason);
                            if (reasonDetail.isBlank()) reasonDetail = detail;
                            if (!recordingStartAcknowledged) {
                                reportStartFailure(recordingId, eventId, reasonDetail);
                            } else {
                                if (!recordingStopCommandId.isBlank()) {
                                    reportRecording(recordingStopCommandId, recordingId, "failed",
                                            reasonDetail == null
                                                    ? "Recording failed" : reasonDetail,
                                            eventId, 0, 0, 0);
                                } else {
                                    // No stop command to answer; the failure goes out through the session.
                                    reportRecording("", recordingId, "failed",
                                            reasonDetail, eventId, 0, 0, 0);
                                }
                                // Clears the ids so a new recording can start.
                                // recordingStartAcknowledged is left set; handleStartRecording
                                // resets it on the next start.
                                activeRecordingId = "";
                                recordingEventId = "";
                                recordingStopCommandId = "";
                                recordingStartCommandId = "";
                            }
                        }
                    },
                    new ValveLiveSession.RecordingCaptureCallback() {
                        // Stores the capture format the session reports. The fps value here is the
                        // one shown in the acknowledgement message.
                        @Override public void onReady(AndurSourceVideoRecorder recorder,
                                                      int width, int height, int fps) {
                            recordingWidth = width;
                            recordingHeight = height;
                            recordingFps = fps;
                        }
                        @Override public void onStopped(AndurSourceVideoRecorder.State state, String detail) {}
                        // A capture failure before the acknowledgement is reported as a failed
                        // start. After the acknowledgement, onFailure handles it.
                        @Override public void onFailed(String detail) {
                            if (!recordingStartAcknowledged) reportStartFailure(recordingId, eventId, detail);
                        }
                    });
        } catch (Exception failure) {
            videoUploader.cancelRecording(recordingId);
            activeRecordingId = "";
            reportRecording(commandId, recordingId, "failed", safeMessage(failure), eventId, 0, 0, 0);
        }
    }

    /**
     * All ids must match the active recording. The incident id is compared with the live session's
     * incident id, because the recording keeps no incident id of its own.
     */
    private void handleStopRecording(Intent intent) {
        String commandId = intent.getStringExtra(EXTRA_COMMAND_ID);
        String recordingId = intent.getStringExtra(EXTRA_RECORDING_ID);
        String eventId = intent.getStringExtra("event_id");
        String incidentId = intent.getStringExtra("incident_id");
        String liveSessionId = intent.getStringExtra(EXTRA_SESSION_ID);
        if (session == null || liveSessionId == null || !liveSessionId.equals(sessionId)
                || recordingId == null || !recordingId.equals(activeRecordingId)
                || eventId == null || eventId.isBlank() || !eventId.equals(recordingEventId)
                || incidentId == null || !incidentId.equals(liveIncidentId)) {
            reportRecording(commandId, recordingId, "failed",
                    "No matching active incident recording", eventId, 0, 0, 0);
            return;
        }
        // A second stop while one is pending is refused. The stored stop id stays set until
        // completion or failure clears it.
        if (!recordingStopCommandId.isBlank()) {
            reportRecording(commandId, recordingId, "failed",
                    "A stop request is already being finalized", eventId, 0, 0, 0);
            return;
        }
        // The id is stored before the stop is requested so that onCompleted or onFailure can
        // answer this command.
        recordingStopCommandId = commandId == null ? "" : commandId;
        session.stopIncidentRecording(new ValveLiveSession.RecordingCaptureCallback() {
            public void onReady(AndurSourceVideoRecorder recorder, int width, int height, int fps) {}
            public void onStopped(AndurSourceVideoRecorder.State state, String detail) {}
            // Reports the failure against the stored stop command; the recording state is not
            // cleared here.
            public void onFailed(String detail) {
                reportRecording(recordingStopCommandId, recordingId, "failed", detail, eventId, 0, 0, 0);
            }
        });
    }

    /**
     * Extends the recorder's JSON with derived fields, marks the journal entry finalized, queues
     * the upload, then completes the journal. The finally block clears the recording state
     * whatever happens, so a new recording can start afterwards.
     */
    private void enqueueRecording(AndurSourceVideoRecorder.RecordingResult result,
                                  String stopCommandId, String recordingId,
                                  String eventId,
                                  AndurSourceVideoRecorder.StopReason reason) {
        try {
            org.json.JSONObject provenance = result.toJson();
            // A malformed timestamp throws here, and the catch reports the recording as not safely
            // queued.
            long ended = parseUtc(result.stoppedAtUtc);
            long started = parseUtc(result.startedAtUtc);
            // Example: an average of 29.97 fps gives 29970, and an average of 0 is raised to the
            // floor of 1.
            provenance.put("fps_milli", Math.max(1L, Math.round(result.averageFps * 1000.0)));
            provenance.put("started_at_ms", started);
            provenance.put("ended_at_ms", ended);
            provenance.put("provenance", result.sensorId + "." + result.cameraChannel);
            provenance.put("codec", "h264");
            provenance.put("recording_status", "saved");
            String reasonDetail = stopReasonDetail(reason);
            // A null or USER reason gives "owner_stopped"; any other reason is stored as its
            // readable text.
            provenance.put("stop_reason", reasonDetail.isBlank() ? "owner_stopped" : reasonDetail);
            videoUploader.markRecordingFinalized(recordingId, provenance);
            videoUploader.enqueue(result.file, eventId, recordingId, provenance);
            // Once the upload is queued, a journal cleanup failure is only logged and the result
            // is still acknowledged.
            try {
                videoUploader.completeRecording(recordingId);
            } catch (java.io.IOException cleanupFailure) {
                Log.w("SensorLiveService",
                        "Queued recording journal cleanup deferred", cleanupFailure);
            }
            String detail = reasonDetail.isBlank()
                    ? "Recording saved on Andur and queued for upload · not yet uploaded"
                    : reasonDetail + " Recording evidence is saved on Andur; upload is pending.";
            // The fps is rounded for the report, so 29.97 becomes 30.
            reportRecording(stopCommandId, recordingId, "acknowledged", detail,
                    eventId, result.width, result.height, (int) Math.round(result.averageFps));
        } catch (Exception queueFailure) {
            reportRecording(stopCommandId, recordingId, "failed",
                    "Recording could not be safely queued: " + safeMessage(queueFailure),
                    eventId, 0, 0, 0);
        } finally {
            activeRecordingId = "";
            recordingEventId = "";
            recordingStopCommandId = "";
            recordingStartCommandId = "";
            recordingStartAcknowledged = false;
        }
    }

    /**
     * Always broadcasts the result. When there is no command id to answer, the result is also
     * published on the live session, if one exists.
     */
    private void reportRecording(String commandId, String recordingId, String status,
                                 String detail, String eventId, int width, int height, int fps) {
        sendBroadcast(new Intent(ACTION_RECORDING_RESULT).setPackage(getPackageName())
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_COMMAND_ID, commandId == null ? "" : commandId)
                .putExtra(EXTRA_RECORDING_ID, recordingId == null ? "" : recordingId)
                .putExtra(EXTRA_RESULT_STATUS, status).putExtra(EXTRA_RESULT_DETAIL, detail == null ? "" : detail)
                .putExtra(EXTRA_RESULT_EVENT_ID, eventId != null ? eventId : "")
                .putExtra(EXTRA_RESULT_WIDTH, width).putExtra(EXTRA_RESULT_HEIGHT, height)
                .putExtra(EXTRA_RESULT_FPS, fps));
        // Results without a command id are also published on the live session.
        if (commandId == null || commandId.isBlank()) {
            ValveLiveSession activeSession = session;
            if (activeSession != null) {
                activeSession.publishRecordingStatus(eventId, recordingId, status, detail,
                        width, height, fps);
            }
        }
    }

    /**
     * Only the first report for a recording gets through. It cancels the journal entry, answers
     * the start command and clears the ids so a new start is possible.
     */
    private void reportStartFailure(String recordingId, String eventId, String detail) {
        if (recordingStartFailureReported) return;
        recordingStartFailureReported = true;
        if (videoUploader != null) videoUploader.cancelRecording(recordingId);
        reportRecording(recordingStartCommandId, recordingId, "failed",
                detail == null || detail.isBlank() ? "Recording could not start" : detail,
                eventId, 0, 0, 0);
        activeRecordingId = "";
        recordingEventId = "";
        recordingStopCommandId = "";
        recordingStartCommandId = "";
    }

    /**
     * A null or USER reason maps to "", which callers treat as a normal owner stop.
     */
    private static String stopReasonDetail(AndurSourceVideoRecorder.StopReason reason) {
        if (reason == null || reason == AndurSourceVideoRecorder.StopReason.USER) return "";
        return switch (reason) {
            case MAX_DURATION -> "Recording reached its maximum duration and was finalized.";
            case LOW_STORAGE -> "Recording stopped because Andur is low on storage.";
            case THERMAL -> "Recording stopped because Andur reached a severe thermal state.";
            case SESSION_ENDED -> "Recording stopped because the live camera session ended.";
            case PERMISSION_LOST ->
                    "Recording stopped because Andur camera permission was revoked.";
            case SOURCE_CHANGED -> "Recording stopped because the camera source changed.";
            case ERROR -> "Recording failed because the video encoder reported an error.";
            default -> "";
        };
    }

    private static int[] encodedDimensions(String detail) {
        if (detail == null) {
            return null;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern
                .compile("(\\d{2,4})[×x](\\d{2,4})").matcher(detail);
        if (!matcher.find()) {
            return null;
        }
        try {
            return new int[]{Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2))};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Expects millisecond precision and a literal Z, read in UTC. Malformed input makes parse
     * throw a ParseException. SimpleDateFormat is not thread-safe, so a new one is built on every
     * call.
     */
    private static long parseUtc(String value) throws Exception {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        java.util.Date parsed = format.parse(value);
        if (parsed == null) throw new java.io.IOException("Invalid recording timestamp");
        return parsed.getTime();
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so
     * reports never carry an empty detail.
     */
    private static String safeMessage(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }

    /**
     * The notification is ongoing and alerts only once, so repeated state updates under the same
     * id stay silent. The state text is passed through ValveLanguage.text.
     */
    private Notification notification(String state) {
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.presence_video_online)
                .setContentTitle(ValveLanguage.text(this, "Valve live view"))
                .setContentText(ValveLanguage.text(this, state))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    /**
     * The reservation is cleared. "ended:" is broadcast only if a session id was set and no end
     * was reported yet, then the session is closed without a signal.
     */
    @Override public void onDestroy() {
        stopGuard.markDestroyed();
        prepareHandler.removeCallbacks(expirePrepared);
        prepared = false;
        preparedInstanceHandle = "";
        preparedUntilElapsedMs = 0L;
        if (!ended && !sessionId.isEmpty()) {
            ended = true;
            send(EVENT_ENDED_PREFIX + "Live service stopped");
        }
        if (session != null) session.closeWithoutSignal();
        session = null;
        super.onDestroy();
    }

    /**
     * Every bind gets the control Messenger created in onCreate, which the framework runs before
     * onBind.
     */
    @Nullable @Override
    public IBinder onBind(Intent intent) {
        return controlMessenger.getBinder();
    }
}
