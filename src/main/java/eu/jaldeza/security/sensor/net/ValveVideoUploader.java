/*
 * Keeps incident video clips in a private, no-backup queue directory and uploads them to a gateway
 * in resumable parts. For each recording ID it keeps a lock file and an .active.json journal while
 * recording, then an .mp4 plus a .json upload record after enqueue; recoverInterrupted turns
 * journals left by a dead process into an upload record or an interrupted report. uploadPending
 * walks the records, and uploadOne posts an init request, puts each missing 4 MiB part with its
 * SHA-256, posts completion and deletes the local copy. Records are replaced through a temp file
 * and rename, so a crash leaves the old or the new record. Synchronized methods share the instance
 * lock; the file lock covers other processes.
 */
package eu.jaldeza.security.sensor.net;

import android.content.Context;

import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.config.SensorConfigStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable, resumable uploader for finalized VALVE incident clips.
 *
 * <p>Upload progress is journaled in a private queue directory so that an
 * interrupted upload can resume part by part against the gateway.</p>
 */
public final class ValveVideoUploader {
    /**
     * Journal suffix for a recording still being captured. It also ends in ".json", so
     * uploadPending has to exclude it explicitly when listing upload records.
     */
    private static final String ACTIVE_SUFFIX = ".active.json";
    /**
     * Upper bound on duration_ms accepted by validateMetadata: 15 minutes is 900000 ms.
     */
    private static final long MAX_RECORDING_DURATION_MS = TimeUnit.MINUTES.toMillis(15);
    /**
     * Suffix of an in-progress video; cancelRecording deletes it, and recovery deletes it when no
     * finalized MP4 can be queued.
     */
    private static final String PARTIAL_SUFFIX = ".mp4.partial";
    private static final String QUEUE_DIR = "incident-video-queue";

    /**
     * 256 MiB is 268435456 bytes; enqueue and uploadOne both reject larger files. Divided into
     * MAX_PART_BYTES parts this gives at most 64 parts, the same limit uploadOne checks.
     */
    public static final long MAX_RECORDING_BYTES = 256L * 1024L * 1024L;
    /**
     * Part size for resumable uploads: a 10 MiB file splits into parts of 4, 4 and 2 MiB.
     */
    public static final int MAX_PART_BYTES = 4 * 1024 * 1024;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.get("application/octet-stream");
    /**
     * Every ID, and also provenance and codec, must match this: 1 to 128 letters, digits, dots,
     * underscores or hyphens. Slashes are not allowed, so an ID joined into a queue file name
     * cannot add a directory level.
     */
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9._-]{1,128}");

    /**
     * Directory under getNoBackupFilesDir that holds every journal, lock, video, temp file and
     * upload record this class creates.
     */
    private final File queueDir;
    private final SensorConfigStore configStore;
    private final OkHttpClient client;
    /**
     * Leases this instance holds for recordings begun and not yet completed or cancelled, keyed by
     * recording ID; each entry keeps that ID's file lock held until completeRecording or
     * cancelRecording removes it.
     */
    private final Map<String, ActiveRecordingLease> activeLeases = new LinkedHashMap<>();

    /**
     * All paths come from the application context. The two-minute call timeout bounds each whole
     * request, including a 4 MiB part upload, while the read and write timeouts apply to
     * individual socket operations.
     */
    public ValveVideoUploader(Context context) {
        Context appContext = context.getApplicationContext();
        queueDir = new File(appContext.getNoBackupFilesDir(), QUEUE_DIR);
        configStore = new SensorConfigStore(appContext);
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .callTimeout(2, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build();
    }

    /** Allocate a private output path only when `recording_id` is new. */
    public File recordingFile(String recordingId) throws IOException {
        validateId(recordingId, "recording_id");
        ensureQueueDir();
        File file = new File(queueDir, recordingId + ".mp4");
        // Rejects the ID if any of the four names it could already occupy exists: the MP4, the
        // upload record, the active journal or a partial video.
        if (file.exists()
                || recordFile(recordingId).exists()
                || activeFile(recordingId).exists()
                || partialFile(recordingId).exists()) {
            throw new IOException("Recording ID is already present in the private queue");
        }
        // Nothing is created here, so two callers asking for the same new ID both get this path;
        // beginRecording is the step that claims the ID.
        return file;
    }

    /** Claim a recording ID with a lock and an active journal before the MP4 is written. */
    public synchronized void beginRecording(
            String recordingId, String eventId, String incidentId,
            String sensorId, String cameraChannel, long startMs) throws IOException {
        // All IDs and the start time are checked before anything touches disk, so a rejected call
        // leaves no journal and holds no lock.
        validateId(recordingId, "recording_id");
        validateId(eventId, "event_id"); validateId(incidentId, "incident_id");
        validateId(sensorId, "sensor_id"); validateId(cameraChannel, "camera_channel");
        if (startMs <= 0) throw new IOException("Recording start time is invalid");
        ensureQueueDir();
        // Refuses an ID that this instance already holds or that has any queue file, so an ID
        // cannot be begun twice while its files exist.
        if (activeLeases.containsKey(recordingId)
                || activeFile(recordingId).exists() || partialFile(recordingId).exists()
                || new File(queueDir, recordingId + ".mp4").exists()
                || recordFile(recordingId).exists()) {
            throw new IOException("Recording ID is already present in the private queue");
        }
        // tryLock yields null when another process holds this ID's lock; acquireLease also maps an
        // overlapping lock in this JVM to null.
        ActiveRecordingLease lease = acquireLease(recordingId);
        if (lease == null) {
            throw new IOException("Recording ID is already active in another Andur process");
        }
        try {
            // The journal stores provenance with state "recording"; markRecordingFinalized later
            // switches it to "finalized" and adds metadata, and recoverInterrupted reads these
            // fields after a restart.
            JSONObject active = new JSONObject()
                    .put("recording_id", recordingId).put("event_id", eventId)
                    .put("incident_id", incidentId).put("sensor_id", sensorId)
                    .put("camera_channel", cameraChannel).put("started_at_ms", startMs)
                    .put("state", "recording");
            writeRecord(activeFile(recordingId), active);
            // The lease is stored only after the journal is on disk, so an entry in activeLeases
            // always has its journal written.
            activeLeases.put(recordingId, lease);
        } catch (Exception exception) {
            // Any failure releases the lock again so this process does not keep the ID claimed.
            lease.close();
            // IOException from writeRecord passes through unchanged; JSONException from put is
            // wrapped.
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("Could not persist active recording provenance", exception);
        }
    }

    /** Save validated final metadata into the active recording journal. */
    public synchronized void markRecordingFinalized(String recordingId, JSONObject metadata) throws IOException {
        validateId(recordingId, "recording_id");
        File activeFile = activeFile(recordingId);
        // Requires the journal from beginRecording; a second call fails at the state check because
        // the first one already set "finalized".
        if (!activeFile.isFile()) throw new IOException("Active recording journal is missing");
        JSONObject active = readRecord(activeFile);
        if (!"recording".equals(active.optString("state"))) {
            throw new IOException("Recording journal is not active");
        }
        // validateMetadata returns a new object holding only allow-listed, range-checked fields,
        // so unknown keys from the caller are dropped before saving.
        JSONObject validated = validateMetadata(metadata);
        try {
            // Once this write lands, recoverInterrupted can enqueue the MP4 without the recorder
            // after a crash, provided the .mp4 file exists.
            active.put("state", "finalized").put("metadata", validated);
            writeRecord(activeFile, active);
        } catch (JSONException exception) {
            throw new IOException("Could not persist finalized recording metadata", exception);
        }
    }

    /** Remove the active journal and release the lease once the upload record exists. */
    public synchronized void completeRecording(String recordingId) throws IOException {
        validateId(recordingId, "recording_id");
        // The upload record written by enqueue must exist first, so deleting the journal below
        // cannot leave a recording with neither journal nor record.
        if (!recordFile(recordingId).isFile()) {
            throw new IOException("Finalized upload record is missing");
        }
        File active = activeFile(recordingId);
        // The lease is released before the journal is deleted; if deletion then fails the call
        // throws, and the leftover journal is treated as stale by recoverInterrupted because the
        // record exists.
        ActiveRecordingLease lease = activeLeases.remove(recordingId);
        if (lease != null) lease.close();
        if (active.exists() && !active.delete()) {
            throw new IOException("Could not clear completed recording journal");
        }
    }

    /** Release the lease and discard the active journal and any partial video. */
    public synchronized void cancelRecording(String recordingId) {
        // Invalid or null IDs are ignored rather than thrown, and the queue directory is not
        // created, so this can be called from cleanup paths with whatever ID is at hand.
        if (recordingId == null || !SAFE_ID.matcher(recordingId).matches()) return;
        ActiveRecordingLease lease = activeLeases.remove(recordingId);
        if (lease != null) lease.close();
        File active = new File(queueDir, recordingId + ACTIVE_SUFFIX);
        File partial = new File(queueDir, recordingId + PARTIAL_SUFFIX);
        // Delete results are not checked here; a journal that stays behind is handled by a later
        // recovery.
        if (active.exists()) active.delete();
        if (partial.exists()) partial.delete();
    }

    /**
     * Runs recoverInterrupted for each .active.json journal and collects its reports; journals
     * that resolve without a report (stale or re-queued) add nothing. A failure on one ID becomes
     * an interrupted, not-completed result and the loop continues.
     */
    public synchronized List<UploadResult> recoverInterruptedRecordings() {
        if (!queueDir.isDirectory()) return Collections.emptyList();
        File[] journals = queueDir.listFiles((dir, name) -> name.endsWith(ACTIVE_SUFFIX));
        if (journals == null || journals.length == 0) return Collections.emptyList();
        List<UploadResult> results = new ArrayList<>();
        for (File journal : journals) {
            // Strips the suffix: "abc.active.json" gives the ID "abc". A name that fails SAFE_ID
            // throws in recoverInterrupted and is reported through the catch.
            String id = journal.getName().substring(0, journal.getName().length() - ACTIVE_SUFFIX.length());
            try {
                UploadResult result = recoverInterrupted(id);
                if (result != null) results.add(result);
            } catch (IOException exception) {
                results.add(new UploadResult(id, false, "Recording recovery could not be confirmed: "
                        + safeMessage(exception), true));
            }
        }
        return results;
    }

    /**
     * Returns null when there is nothing to report (no journal, stale journal, or clip re-queued),
     * an interrupted result once an interruption record is written, and a non-interrupted failure
     * when the ID's lock is held elsewhere.
     */
    public synchronized UploadResult recoverInterrupted(String recordingId) throws IOException {
        validateId(recordingId, "recording_id");
        ensureQueueDir();
        File journal = activeFile(recordingId);
        if (!journal.isFile()) return null;
        // Taking the lock tells a live recording from a dead one: if this instance or another
        // process still holds the lease, the claim fails and the journal is left untouched.
        ActiveRecordingLease reconciliationLease = acquireLease(recordingId);
        if (reconciliationLease == null) {
            return new UploadResult(recordingId, false, "Recording is still active on Andur", false);
        }
        try {
        if (recordFile(recordingId).isFile()) {
            // The upload record already exists, so the active journal is stale.
            journal.delete();
            return null;
        }
        // readRecord throws on an empty, oversized or unparseable journal; the IOException
        // propagates and the journal stays for a later attempt.
        JSONObject active = readRecord(journal);
        String eventId = active.optString("event_id", "");
        File finalizedVideo = new File(queueDir, recordingId + ".mp4");
        // Only a journal marked finalized, with saved metadata and a surviving MP4, is re-queued.
        // enqueue validates metadata and pairing again and may throw, which leaves the journal in
        // place.
        if (finalizedVideo.isFile()
                && "finalized".equals(active.optString("state"))
                && active.optJSONObject("metadata") != null) {
            enqueue(finalizedVideo, eventId, recordingId, active.getJSONObject("metadata"));
            journal.delete();
            return null;
        }

        // Every other case counts as interrupted. A half-written partial video is removed first,
        // and failure to remove it aborts before any interruption record is written.
        File partial = partialFile(recordingId);
        if (partial.exists() && !partial.delete()) {
            throw new IOException("Could not remove incomplete video after process restart");
        }

        // The interruption record uses the same .json name as an upload record, so uploadPending
        // reports it instead of uploading it, recordingFile rejects the ID, and a later enqueue
        // fails its content check because the record has no sha256.
        JSONObject interruption = new JSONObject()
                .put("recording_id", recordingId)
                .put("event_id", eventId)
                .put("sensor_id", active.optString("sensor_id", ""))
                .put("recording_status", "interrupted")
                .put("detail", finalizedVideo.isFile()
                        ? "Andur restarted before upload metadata was saved. The finalized video remains on Andur, but upload was not confirmed."
                        : "Andur restarted before the video was finalized. No complete video was saved.")
                .put("created_at_ms", System.currentTimeMillis());
        // Marks that the finalized MP4 stays in the queue even though no upload record refers to
        // it.
        if (finalizedVideo.isFile()) interruption.put("local_file_preserved", true);
        writeRecord(recordFile(recordingId), interruption);
        // The journal is removed only after the record is written, so a crash in between leaves
        // both; the next recovery finds the record and deletes the journal as stale.
        if (!journal.delete()) throw new IOException("Could not clear recovered recording journal");
        return new UploadResult(
                recordingId,
                false,
                interruption.getString("detail"),
                true);
        } catch (JSONException exception) {
            throw new IOException("Could not reconcile recording journal", exception);
        } finally {
            // The reconciliation lock is released on every path, including the early returns and
            // exceptions.
            reconciliationLease.close();
        }
    }

    /** Add a finalized recorder output to the durable upload queue. */
    public synchronized void enqueue(File videoFile, String eventId, String recordingId, JSONObject metadata)
            throws IOException {
        validateId(recordingId, "recording_id"); validateId(eventId, "event_id");
        if (metadata == null) throw new IOException("Recording metadata is required");
        ensureQueueDir();
        // Canonical paths resolve symlinks and "..", so only the file named recordingId plus
        // ".mp4" directly inside queueDir is accepted.
        File canonicalVideo = new File(queueDir, recordingId + ".mp4").getCanonicalFile();
        if (!canonicalVideo.equals(videoFile.getCanonicalFile())) throw new IOException("MP4 is outside the private upload queue");
        // length() is 0 for a missing file, so a missing MP4 also fails the size check; accepted
        // sizes run from 1 to 268435456 bytes.
        long sizeBytes = videoFile.length();
        if (!videoFile.isFile() || sizeBytes <= 0 || sizeBytes > MAX_RECORDING_BYTES) {
            throw new IOException("Finalized MP4 must be between 1 byte and 256 MiB");
        }
        JSONObject validatedMetadata = validateMetadata(metadata);
        // The sensor ID is read from the stored pairing config at enqueue time and saved in the
        // record; uploadOne later sends this saved value.
        SensorConfig config = configStore.load();
        if (!config.isPaired() || config.sensorId().isBlank()) throw new IOException("Andur is not paired");
        File record = recordFile(recordingId);
        // Enqueueing the same ID again returns quietly when event, sensor and file hash all match;
        // any mismatch throws and the existing record is kept.
        if (record.exists()) {
            JSONObject existing = readRecord(record);
            if (!existing.optString("event_id").equals(eventId)
                    || !existing.optString("sensor_id").equals(config.sensorId())
                    || !existing.optString("sha256").equals(sha256(videoFile))) {
                throw new IOException("Recording ID is already queued with different content");
            }
            return;
        }
        // upload_id and parts start empty; uploadOne fills them in as the gateway responds.
        JSONObject queued = new JSONObject();
        try {
            queued.put("recording_id", recordingId)
                    .put("event_id", eventId)
                    .put("sensor_id", config.sensorId())
                    .put("file", videoFile.getName())
                    .put("expected_size_bytes", sizeBytes)
                    .put("sha256", sha256(videoFile))
                    .put("metadata", validatedMetadata).put("upload_id", "")
                    .put("parts", new JSONArray())
                    .put("created_at_ms", System.currentTimeMillis());
        } catch (Exception exception) {
            throw new IOException("Could not create upload record", exception);
        }
        writeRecord(record, queued);
    }

    /** Upload queued recordings one at a time; interrupted ones are only reported. */
    public synchronized List<UploadResult> uploadPending() {
        // Creates the queue directory if it is missing; if that fails it returns an empty list
        // rather than throwing.
        if (!queueDir.isDirectory() && !queueDir.mkdirs()) return Collections.emptyList();
        // Temp files from writeRecord end in ".tmp" and are not matched; the second test skips
        // active journals, whose names also end in ".json".
        File[] records = queueDir.listFiles((dir, name) -> name.endsWith(".json") && !name.endsWith(ACTIVE_SUFFIX));
        if (records == null || records.length == 0) return Collections.emptyList();
        List<UploadResult> results = new ArrayList<>();
        for (File record : records) {
            // Drops the five characters of ".json": "abc.json" gives "abc".
            String id = record.getName().substring(0, record.getName().length() - 5);
            try {
                JSONObject json = readRecord(record);
                // Interrupted records are reported on every call and never uploaded; nothing in
                // this loop deletes them.
                if ("interrupted".equals(json.optString("recording_status"))) {
                    results.add(new UploadResult(
                            id,
                            false,
                            json.optString("detail", "Recording was interrupted"),
                            true));
                    continue;
                }
                // Records are uploaded one after another in listFiles order; a failure becomes a
                // result carrying the exception message and the loop moves on, so one bad record
                // does not block the rest.
                uploadOne(record, json);
                results.add(new UploadResult(id, true, "completed", false));
            } catch (Exception exception) {
                results.add(new UploadResult(id, false, safeMessage(exception), false));
            }
        }
        return results;
    }

    /**
     * One outcome per recording: completed is true only after gateway-confirmed completion, and
     * interrupted marks a recording that never finished, as opposed to an upload attempt that
     * failed.
     */
    public static final class UploadResult {
        public final String recordingId;
        public final boolean completed;
        public final String detail;
        public final boolean interrupted;
        /**
         * The three-argument form sets interrupted to false.
         */
        UploadResult(String id, boolean done, String detail) {
            this(id, done, detail, false);
        }
        UploadResult(String id, boolean done, String detail, boolean interrupted) {
            recordingId = id; completed = done; this.detail = detail;
            this.interrupted = interrupted;
        }
    }

    /**
     * Drives one record through the gateway's resumable protocol and saves the record after each
     * state change, so a crash resumes from the last write. Any mismatch throws, and uploadPending
     * turns the exception into a failed result.
     */
    private void uploadOne(File recordFile, JSONObject record) throws Exception {
        String recordingId = requiredString(record, "recording_id");
        validateId(recordingId, "recording_id");
        String videoName = requiredString(record, "file");
        // The stored file name must be exactly the ID plus ".mp4", and the canonical parent check
        // below keeps it inside queueDir itself.
        if (!(recordingId + ".mp4").equals(videoName)) throw new IOException("Invalid queued MP4 path");
        File videoFile = new File(queueDir, videoName).getCanonicalFile();
        if (!videoFile.getParentFile().equals(queueDir.getCanonicalFile())) {
            throw new IOException("Invalid queued MP4 path");
        }
        // An earlier run saw gateway completion but could not clean up, so only the local deletion
        // is retried, without contacting the gateway.
        if (record.optBoolean("server_completed", false)) {
            removeCompletedLocalCopy(videoFile, recordFile);
            return;
        }
        String eventId = requiredString(record, "event_id"); String sensorId = requiredString(record, "sensor_id");
        if (!videoFile.isFile()) throw new IOException("Queued MP4 is missing from private storage");
        // Size and full SHA-256 are checked again against the values captured at enqueue, so a
        // file changed on disk since then is not uploaded.
        long size = record.getLong("expected_size_bytes");
        if (size <= 0 || size > MAX_RECORDING_BYTES || videoFile.length() != size) {
            throw new IOException("Queued MP4 size changed or exceeds 256 MiB");
        }
        String sha = requiredString(record, "sha256");
        if (!sha.equals(sha256(videoFile))) throw new IOException("Queued MP4 failed SHA-256 verification");

        JSONObject initBody = new JSONObject()
                .put("recording_id", recordingId).put("sensor_id", sensorId)
                .put("expected_size_bytes", size).put("expected_sha256", sha)
                .put("media_type", "video/mp4").put("metadata", record.getJSONObject("metadata"));
        // The init request is sent on every attempt; its response supplies the upload ID, a status
        // and the parts the gateway already holds, which drive the loop below.
        JSONObject init = post("/v2/valve/events/" + path(eventId) + "/video-uploads", initBody.toString());
        String uploadId = init.optString("upload_id", "");
        if (uploadId.isBlank()) throw new IOException("Gateway returned an empty upload ID");
        // The upload ID is saved before any part is sent.
        record.put("upload_id", uploadId); writeRecord(recordFile, record);

        // If the gateway reports the upload as already completed, no parts are sent;
        // server_completed is saved first so a failed deletion is retried by the early return
        // above.
        if ("completed".equals(init.optString("status"))) {
            record.put("server_completed", true); writeRecord(recordFile, record);
            removeCompletedLocalCopy(videoFile, recordFile);
            return;
        }
        // A missing received_parts array is an error, while an empty one means every part is sent.
        // Entries that optInt cannot read give -1 and abort.
        JSONArray received = init.optJSONArray("received_parts");
        if (received == null) throw new IOException("Gateway omitted resumable part state");
        Set<Integer> remotePartSet = new HashSet<>();
        for (int index = 0; index < received.length(); index++) {
            int part = received.optInt(index, -1);
            if (part < 0) throw new IOException("Gateway returned invalid part state");
            remotePartSet.add(part);
        }

        JSONArray parts = record.optJSONArray("parts");
        if (parts == null) parts = new JSONArray();
        // Ceiling division: 10485760 bytes gives (10485760 + 4194303) / 4194304 = 3 parts. Because
        // size is at most 256 MiB, the count is at most 64.
        int totalParts = (int) ((size + MAX_PART_BYTES - 1L) / MAX_PART_BYTES);
        if (totalParts < 1 || totalParts > 64) throw new IOException("Invalid video part count");
        for (int partIndex = 0; partIndex < totalParts; partIndex++) {
            // The long multiply keeps the offset from overflowing int; part 2 of a 10485760-byte
            // file starts at 8388608 and has min(4194304, 2097152) = 2097152 bytes.
            long offset = partIndex * (long) MAX_PART_BYTES;
            int partBytes = (int) Math.min(MAX_PART_BYTES, size - offset);
            String partSha = sha256Range(videoFile, offset, partBytes);
            // Saved part state is reused only if its stored hash matches the current bytes;
            // otherwise it is replaced by an unacknowledged entry and saved before any network
            // traffic.
            JSONObject knownPart = partIndex < parts.length() ? parts.optJSONObject(partIndex) : null;
            if (knownPart == null || !partSha.equals(knownPart.optString("sha256"))) {
                knownPart = new JSONObject().put("part_number", partIndex)
                        .put("sha256", partSha).put("acknowledged", false);
                if (partIndex < parts.length()) parts.put(partIndex, knownPart); else parts.put(knownPart);
                record.put("parts", parts); writeRecord(recordFile, record);
            }
            // A part listed by the gateway is marked acknowledged locally and not sent again; its
            // hash is not compared here.
            if (remotePartSet.contains(partIndex)) {
                knownPart.put("acknowledged", true); parts.put(partIndex, knownPart);
                record.put("parts", parts); writeRecord(recordFile, record);
                continue;
            }
            // A part the gateway does not list is reset to unacknowledged even if an earlier run
            // acknowledged it, so the saved record never claims more than the gateway reported.
            knownPart.put("acknowledged", false); parts.put(partIndex, knownPart);
            record.put("parts", parts); writeRecord(recordFile, record);

            String partPath = "/v2/valve/video-uploads/" + path(uploadId)
                    + "/parts/" + partIndex;
            RequestBody rangeBody = new FileRangeBody(videoFile, offset, partBytes);
            Map<String, String> headers = new LinkedHashMap<>();
            // The byte range is inclusive: part 0 of a 10485760-byte file sends "bytes
            // 0-4194303/10485760".
            headers.put("Content-Range", "bytes " + offset + "-" + (offset + partBytes - 1) + "/" + size);
            headers.put("X-Part-SHA256", partSha);
            // The acknowledgement must echo this part number and the same hash, ignoring case, or
            // the upload stops before the part is marked acknowledged.
            JSONObject ack = put(partPath, rangeBody, headers).optJSONObject("part");
            if (ack == null || ack.optInt("part_number", -1) != partIndex
                    || !partSha.equalsIgnoreCase(ack.optString("sha256", ""))) {
                throw new IOException("Gateway part acknowledgement did not match uploaded bytes");
            }
            knownPart.put("acknowledged", true); parts.put(partIndex, knownPart);
            record.put("parts", parts); writeRecord(recordFile, record);
        }

        // Every part index must be acknowledged in the saved state; a short or unacknowledged
        // parts array throws before completion is requested.
        JSONArray completedParts = new JSONArray();
        for (int partIndex = 0; partIndex < totalParts; partIndex++) {
            JSONObject part = parts.optJSONObject(partIndex);
            if (part == null || !part.optBoolean("acknowledged", false)) {
                throw new IOException("Upload is missing an acknowledged part");
            }
            completedParts.put(new JSONObject().put("part_number", partIndex)
                    .put("sha256", part.getString("sha256")));
        }
        JSONObject complete = new JSONObject().put("parts", completedParts)
                .put("metadata", record.getJSONObject("metadata"));
        // Only status "completed" counts. server_completed is saved before the local files are
        // deleted, so a failed deletion is retried later without uploading again.
        JSONObject result = post("/v2/valve/video-uploads/" + path(uploadId) + "/complete", complete.toString());
        if (!"completed".equals(result.optString("status"))) {
            throw new IOException("Gateway did not confirm video upload completion");
        }
        record.put("server_completed", true);
        writeRecord(recordFile, record); removeCompletedLocalCopy(videoFile, recordFile);
    }

    /**
     * Deletes the MP4 first and the record last, so if the MP4 cannot be removed the record,
     * already marked server_completed, stays to retry it. Files that are already gone are skipped.
     */
    private static void removeCompletedLocalCopy(File videoFile, File recordFile) throws IOException {
        if (videoFile.exists() && !videoFile.delete()) {
            throw new IOException("Video is uploaded; local copy could not be removed");
        }
        if (recordFile.exists() && !recordFile.delete()) {
            throw new IOException("Video is uploaded; local upload record could not be removed");
        }
    }

    /**
     * OkHttp takes the Content-Type from the body's JSON media type, since executeOnce overrides
     * it only for PUT.
     */
    private JSONObject post(String path, String body) throws IOException {
        return execute(path, RequestBody.create(body, JSON), "POST");
    }

    private JSONObject put(String path, RequestBody body) throws IOException {
        return execute(path, body, "PUT", Collections.emptyMap());
    }

    private JSONObject put(String path, RequestBody body, Map<String, String> headers) throws IOException {
        return execute(path, body, "PUT", headers);
    }

    private JSONObject execute(String path, RequestBody body, String method) throws IOException {
        return execute(path, body, method, Collections.emptyMap());
    }

    private JSONObject execute(String path, RequestBody body, String method, Map<String, String> headers)
            throws IOException {
        // Config is loaded on every request so a token refreshed by an earlier call is used.
        SensorConfig before = configStore.load();
        Response response = executeOnce(before, path, body, method, headers);
        // After a 401, refresh is tried once and the request repeated with the newly stored token;
        // the same RequestBody is sent again, which FileRangeBody supports because writeTo opens
        // the file each time.
        if (response.code() == 401 && refresh(before)) {
            response.close();
            response = executeOnce(configStore.load(), path, body, method, headers);
        }
        // try-with-resources closes whichever response is final; the first response was closed
        // explicitly before the retry.
        try (Response completed = response) {
            String text = completed.body() == null ? "{}" : completed.body().string();
            // Gateway error text is cut to 240 characters in the exception message.
            if (!completed.isSuccessful()) {
                throw new IOException("Gateway video upload returned HTTP "
                        + completed.code() + (text.isBlank() ? "" : ": " + text.substring(0, Math.min(240, text.length()))));
            }
            try {
                JSONObject result = new JSONObject(text);
                // A 2xx response still fails unless its JSON body contains "ok": true.
                if (!result.optBoolean("ok", false)) throw new IOException("Gateway did not accept video upload request");
                return result;
            } catch (JSONException exception) { throw new IOException("Gateway returned invalid video upload JSON", exception); }
        }
    }

    private Response executeOnce(
            SensorConfig config, String path, RequestBody body, String method,
            Map<String, String> headers) throws IOException {
        // Drops one trailing slash so a base URL ending in "/" joined with a path starting with
        // "/" gives a single slash.
        String backend = config.backendUrl().endsWith("/") ? config.backendUrl().substring(0, config.backendUrl().length() - 1) : config.backendUrl();
        Request.Builder builder = new Request.Builder()
                .url(backend + path).header("Authorization", "Bearer " + config.deviceJwt())
                .header("Accept", "application/json");
        // PUT bodies are raw video bytes, so the content type is set to octet-stream; caller
        // headers are applied afterwards and can replace it.
        if ("PUT".equals(method)) builder.header("Content-Type", OCTET_STREAM.toString());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        Request request = builder.method(method, body).build();
        return client.newCall(request).execute();
    }

    /**
     * Exchanges the current device JWT for a new one at the refresh endpoint and stores it; any
     * failure returns false so the caller reports the original 401.
     */
    private boolean refresh(SensorConfig before) {
        if (!before.isPaired()) return false;
        try {
            Request request = new Request.Builder().url(baseUrl(before) + "/v2/valve/auth/refresh")
                    .header("Authorization", "Bearer " + before.deviceJwt())
                    .header("Accept", "application/json").post(RequestBody.create("{}", JSON)).build();
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return false;
                String jwt = new JSONObject(response.body().string()).optString("device_jwt", "");
                // Accepts only a token with exactly three dot-separated segments: "a.b.c" passes,
                // "a.b" does not. The -1 limit keeps empty trailing segments in the count.
                if (jwt.split("\\.", -1).length != 3) return false;
                configStore.updateJwt(jwt);
                return true;
            }
        } catch (Exception ignored) { return false; }
    }

    private static String baseUrl(SensorConfig config) {
        return config.backendUrl().endsWith("/") ? config.backendUrl().substring(0, config.backendUrl().length() - 1) : config.backendUrl();
    }

    /**
     * Builds a new object from an allow-list: six required positive integers, a required
     * provenance, and optional codec, recording_status and stop_reason.
     */
    private JSONObject validateMetadata(JSONObject input) throws IOException {
        try {
            JSONObject metadata = new JSONObject();
            for (String key : new String[] {"width", "height", "fps_milli", "duration_ms", "started_at_ms", "ended_at_ms"}) {
                if (!input.has(key)) throw new IOException("Missing recording metadata: " + key);
                // Each value is read as a long and must lie between 1 and 10^18.
                long value = input.getLong(key);
                if (value <= 0 || value > 1_000_000_000_000_000L) throw new IOException("Invalid recording metadata: " + key);
                if ("duration_ms".equals(key) && value > MAX_RECORDING_DURATION_MS) {
                    throw new IOException("Recording duration exceeds 15 minutes");
                }
                metadata.put(key, value);
            }
            // Equal start and end times are rejected. duration_ms is not compared with end minus
            // start.
            if (metadata.getLong("ended_at_ms") <= metadata.getLong("started_at_ms")) {
                throw new IOException("Recording end time must follow start time");
            }
            String provenance = input.optString("provenance", "").trim();
            // A missing or blank provenance fails the pattern, which needs at least one character.
            if (!SAFE_ID.matcher(provenance).matches()) throw new IOException("Invalid recording provenance");
            metadata.put("provenance", provenance);
            if (input.has("codec")) {
                String codec = input.getString("codec").trim();
                if (!SAFE_ID.matcher(codec).matches()) throw new IOException("Invalid video codec");
                metadata.put("codec", codec);
            }
            if (input.has("recording_status")) {
                String status = input.getString("recording_status").trim();
                // When present, recording_status must be exactly "saved" after trimming.
                if (!"saved".equals(status)) throw new IOException("Invalid recording status");
                metadata.put("recording_status", status);
            }
            if (input.has("stop_reason")) {
                String reason = input.getString("stop_reason").trim();
                // stop_reason is free text whose only limit is 160 characters.
                if (reason.length() > 160) throw new IOException("Recording stop reason is too long");
                metadata.put("stop_reason", reason);
            }
            return metadata;
        } catch (JSONException exception) { throw new IOException("Invalid recording metadata", exception); }
    }

    /**
     * Unlike activeFile and partialFile, this validates the ID and creates the queue directory, so
     * it can throw.
     */
    private File recordFile(String id) throws IOException {
        validateId(id, "recording_id");
        ensureQueueDir();
        return new File(queueDir, id + ".json");
    }

    private File activeFile(String id) { return new File(queueDir, id + ACTIVE_SUFFIX); }

    private File partialFile(String id) { return new File(queueDir, id + PARTIAL_SUFFIX); }

    /**
     * Try to claim one recording's exclusive lock file. Returns null when the
     * lock is already held.
     */
    private ActiveRecordingLease acquireLease(String recordingId) throws IOException {
        // The lock file is created if missing and is not deleted when the lease closes.
        File lockFile = new File(queueDir, recordingId + ".lock");
        RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
        FileChannel channel = file.getChannel();
        try {
            FileLock lock;
            try {
                // tryLock returns null when another process holds the lock and throws
                // OverlappingFileLockException when this JVM already does; both cases mean the ID
                // is held.
                lock = channel.tryLock();
            } catch (OverlappingFileLockException exception) {
                lock = null;
            }
            if (lock == null) {
                // Both handles are closed on the refused path so a failed claim leaves no open
                // descriptor.
                channel.close();
                file.close();
                return null;
            }
            return new ActiveRecordingLease(file, channel, lock);
        } catch (IOException | RuntimeException exception) {
            // Any other failure closes both handles before rethrowing; the finally closes the file
            // even if closing the channel throws.
            try {
                channel.close();
            } finally {
                file.close();
            }
            if (exception instanceof IOException) throw (IOException) exception;
            throw new IOException("Could not lock active recording journal", exception);
        }
    }

    private void ensureQueueDir() throws IOException {
        // Creates the directory on first use and throws if it cannot.
        if (!queueDir.isDirectory() && !queueDir.mkdirs()) {
            throw new IOException("Private upload queue unavailable");
        }
        if (!queueDir.getCanonicalFile().equals(queueDir.getAbsoluteFile().getCanonicalFile())) {
            throw new IOException("Invalid private upload queue path");
        }
    }

    /**
     * Null and any value outside SAFE_ID throw, with the field name in the message.
     */
    private static void validateId(String value, String field) throws IOException {
        if (value == null || !SAFE_ID.matcher(value).matches()) throw new IOException("Invalid " + field);
    }

    /** Holds a recording's lock file, its channel and the lock until closed. */
    private static final class ActiveRecordingLease implements AutoCloseable {
        private final RandomAccessFile file;
        private final FileChannel channel;
        private final FileLock lock;

        ActiveRecordingLease(RandomAccessFile file, FileChannel channel, FileLock lock) {
            this.file = file;
            this.channel = channel;
            this.lock = lock;
        }

        @Override
        public void close() {
            // Each step runs even if an earlier one fails, and errors are swallowed, so close
            // never throws.
            try { lock.release(); } catch (IOException ignored) {}
            try { channel.close(); } catch (IOException ignored) {}
            try { file.close(); } catch (IOException ignored) {}
        }
    }

    private static String requiredString(JSONObject json, String field) throws IOException {
        // A missing or blank value throws.
        String value = json.optString(field, ""); if (value.isBlank()) throw new IOException("Upload record is missing " + field);
        return value;
    }

    private static JSONObject readRecord(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            // Records are limited to 64 KiB (65536 bytes); an empty or larger file is rejected
            // before parsing.
            if (file.length() <= 0 || file.length() > 64 * 1024) throw new IOException("Invalid durable upload record");
            byte[] bytes = new byte[(int) file.length()]; int offset = 0;
            // Loops because read may return fewer bytes than requested; end of file before the
            // expected length throws.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) throw new IOException("Truncated durable upload record"); offset += read;
            }
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException exception) { throw new IOException("Corrupt durable upload record", exception); }
    }

    private static void writeRecord(File file, JSONObject json) throws IOException {
        // Writes "name.tmp" beside the target, syncs it to disk, then renames it over the target,
        // so readers see either the old record or the complete new one.
        File temporary = new File(file.getParentFile(), file.getName() + ".tmp");
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes); output.flush(); output.getFD().sync();
        }
        try {
            Files.move(
                    temporary.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // Falls back to a plain replacing move when the file system does not support atomic
            // moves.
            Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String sha256(File file) throws IOException {
        try {
            // Streams the whole file through a 64 KiB buffer and returns 64 lowercase hex
            // characters; any failure, including a missing algorithm, becomes an IOException.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[64 * 1024]; int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (Exception exception) { throw new IOException("Could not hash queued video", exception); }
    }

    private static String sha256Range(File file, long offset, int bytes)
            throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream input = new FileInputStream(file)) {
                long skipped = 0;
                while (skipped < offset) {
                    // skip may skip fewer bytes than asked, so this loops; a zero or negative skip
                    // throws instead of spinning.
                    long skippedThisTime = input.skip(offset - skipped);
                    if (skippedThisTime <= 0) {
                        throw new IOException("Could not seek queued video part");
                    }
                    skipped += skippedThisTime;
                }
                byte[] buffer = new byte[64 * 1024];
                int remaining = bytes;
                // Reads exactly the requested number of bytes; reaching end of file first throws,
                // so a short part is never hashed.
                while (remaining > 0) {
                    int read = input.read(
                            buffer, 0, Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new IOException("Queued video ended during part hash");
                    }
                    digest.update(buffer, 0, read);
                    remaining -= read;
                }
            }
            return hex(digest.digest());
        } catch (IOException exception) {
            // IOExceptions pass through unwrapped so their messages reach the caller; other
            // exceptions are wrapped.
            throw exception;
        } catch (Exception exception) {
            throw new IOException("Could not hash queued video part", exception);
        }
    }

    private static String hex(byte[] digest) {
        final char[] chars = "0123456789abcdef".toCharArray(); StringBuilder out = new StringBuilder(digest.length * 2);
        // Each byte becomes two characters, high nibble first, so 0xAB gives "ab"; the 0xff mask
        // prevents sign extension for negative bytes.
        for (byte value : digest) out.append(chars[(value & 0xff) >>> 4]).append(chars[value & 0x0f]);
        return out.toString();
    }

    private static String path(String value) {
        // URLEncoder uses form encoding, which writes a space as "+", so "+" is replaced by "%20"
        // for use in a path. Characters allowed by SAFE_ID come through unchanged.
        try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); }
        catch (Exception exception) { throw new IllegalArgumentException(exception); }
    }

    private static String safeMessage(Exception exception) {
        // Uses the exception's class name when there is no message, and cuts longer messages to
        // 180 characters.
        String text = exception.getMessage(); return text == null || text.isBlank() ? exception.getClass().getSimpleName() : text.substring(0, Math.min(180, text.length()));
    }

    /**
     * Streams one slice of the file as a request body without loading it into memory; each writeTo
     * opens a new stream, so the body can be written again on the retry after a 401.
     */
    private static final class FileRangeBody extends RequestBody {
        private final File file;
        private final long offset;
        private final int length;

        FileRangeBody(File file, long offset, int length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public MediaType contentType() {
            return OCTET_STREAM;
        }

        @Override
        public long contentLength() {
            // A fixed length lets OkHttp send a Content-Length header instead of chunked encoding.
            return length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            FileInputStream input = new FileInputStream(file);
            try {
                long skipped = 0;
                // Uses the same seek loop as sha256Range, so the bytes sent are the bytes that
                // were hashed.
                while (skipped < offset) {
                    long skippedThisTime = input.skip(offset - skipped);
                    if (skippedThisTime <= 0) {
                        throw new IOException("Could not seek queued video part");
                    }
                    skipped += skippedThisTime;
                }
                byte[] buffer = new byte[64 * 1024];
                int remaining = length;
                while (remaining > 0) {
                    int read = input.read(
                            buffer, 0, Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new IOException("Queued video ended during part upload");
                    }
                    sink.write(buffer, 0, read);
                    remaining -= read;
                }
            } finally {
                // The stream is closed on every path, including a failed write to the sink.
                input.close();
            }
        }
    }
}
