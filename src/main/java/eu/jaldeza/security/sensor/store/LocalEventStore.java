package eu.jaldeza.security.sensor.store;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Durable outbox of events waiting for Valve. Each queued item is a file that stays until Valve
 * accepts the event. Security events and their images are kept by LocalEvidenceArchive, which
 * copies the images before this returns; other events (heartbeats) are held in the item itself.
 */
public final class LocalEventStore {
    /** One lock for all instances: the service and the uploader each hold a store over the same files. */
    private static final Object LOCK = new Object();
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final File dir;
    private final LocalEvidenceArchive archive;

    public LocalEventStore(Context context) {
        Context appContext = context.getApplicationContext();
        dir = new File(appContext.getNoBackupFilesDir(), "valve-event-outbox");
        archive = new LocalEvidenceArchive(appContext);
    }

    /** Events without media go on the fast queue, which is sent ahead of the rest. */
    public void enqueueFast(String id, JSONObject event) throws Exception {
        queue(id, event, Collections.emptyList(), true);
    }

    public void enqueue(String id, JSONObject event, File image) throws Exception {
        queue(id, event, image == null ? Collections.emptyList() : List.of(image), false);
    }

    public void enqueue(String id, JSONObject event, List<File> images) throws Exception {
        queue(id, event, images, false);
    }

    /**
     * Evidence may come after the event was delivered: the archived event takes the evidence and
     * is queued again, so Valve receives it with its images.
     */
    public void attachEvidence(String id, JSONObject evidence, List<File> images) throws Exception {
        synchronized (LOCK) {
            archive.attachEvidence(id, evidence, images);
            write(id, null, false);
        }
    }

    /**
     * Everything queued, one entry per event id, fast items first, then oldest first. The event is
     * the archived one when there is one, so evidence attached since it was queued goes with it.
     */
    public List<Pending> pending() throws Exception {
        synchronized (LOCK) {
            File[] files = dir.listFiles((parent, name) -> name.endsWith(".json"));
            if (files == null) return Collections.emptyList();
            Arrays.sort(files);
            Map<String, List<File>> byId = new LinkedHashMap<>();
            Map<String, JSONObject> queued = new LinkedHashMap<>();
            for (File file : files) {
                JSONObject item = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                String id = item.getString("event_id");
                byId.computeIfAbsent(id, key -> new ArrayList<>()).add(file);
                if (item.has("event")) queued.put(id, item.getJSONObject("event"));
            }
            List<Pending> pending = new ArrayList<>();
            for (Map.Entry<String, List<File>> entry : byId.entrySet()) {
                String id = entry.getKey();
                JSONObject event = archive.event(id);
                if (event == null) event = queued.get(id);
                // Evidence for an event that was never saved has nothing to go with.
                if (event == null) {
                    for (File file : entry.getValue()) file.delete();
                    continue;
                }
                pending.add(new Pending(id, event, archive.imageFiles(id), entry.getValue()));
            }
            return pending;
        }
    }

    /** Removes the items sent; an item queued again meanwhile (new evidence) stays for the next pass. */
    public void delivered(Pending pending) {
        synchronized (LOCK) {
            for (File file : pending.files()) file.delete();
            archive.markCloudState(pending.id(), "delivered");
        }
    }

    private void queue(String id, JSONObject event, List<File> images, boolean fast) throws Exception {
        synchronized (LOCK) {
            // Only security events are archived (with copies of their images); the archive skips others.
            archive.saveEvent(id, event, images);
            write(id, event, fast);
        }
    }

    private void write(String id, JSONObject event, boolean fast) throws Exception {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Event queue is unavailable");
        JSONObject item = new JSONObject().put("event_id", id);
        if (event != null) item.put("event", event);
        // Names sort fast items first, then by queue time; the counter keeps them unique.
        String name = String.format(Locale.ROOT, "%d-%013d-%06d",
                fast ? 0 : 1, System.currentTimeMillis(), SEQUENCE.incrementAndGet() % 1_000_000);
        File tmp = new File(dir, name + ".tmp");
        try (FileOutputStream output = new FileOutputStream(tmp)) {
            output.write(item.toString().getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        Files.move(tmp.toPath(), new File(dir, name + ".json").toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    public record Pending(String id, JSONObject event, List<File> images, List<File> files) {
    }
}
