/*
 * Keeps security events on the phone with one directory per event under a root folder. Each
 * directory holds event.json, an optional evidence.json, copied frame JPEGs, archive.json,
 * cloud-status.json and a manifest.json that lists every other file with its size and SHA-256.
 * saveEvent and attachEvidence both pass images through saveImagesAndMetadata, write their JSON
 * and rebuild the manifest last, so the manifest reflects the files just written. Every public
 * method other than the constructors is synchronized on the instance, so writes from one archive
 * object never interleave. exportZip streams all event directories plus an index.json into a
 * single zip.
 */
package eu.jaldeza.security.sensor.store;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone-local archive of security events, their evidence images and per-event manifests.
 */
public final class LocalEvidenceArchive {
  /**
   * Written into archive.json, manifest.json and the export index.
   */
  private static final int SCHEMA_VERSION = 1;
  private final File root;
  /**
   * Copied again into each new archive.json, so stored records never share this object.
   */
  private final JSONObject deviceInfo;

  public LocalEvidenceArchive(Context context) {
    this(new File(context.getFilesDir(), "valve-evidence-archive"), deviceInfo(context));
  }

  /**
   * Root is created here without checking the result; if it cannot be made, ensureDirectory throws
   * later when it cannot create an event directory under it.
   */
  LocalEvidenceArchive(File root, JSONObject deviceInfo) {
    this.root = root;
    this.deviceInfo = copyJson(deviceInfo);
    if (!root.exists()) {
      root.mkdirs();
    }
  }

  public synchronized void saveEvent(String eventId, JSONObject event, List<File> imageFrames)
      throws Exception {
    // Only objects whose event_type is exactly "security_event" are stored; a null event or any
    // other type returns without writing anything.
    if (event == null || !"security_event".equals(event.optString("event_type"))) {
      return;
    }
    File dir = eventDir(eventId);
    ensureDirectory(dir);
    // Works on a parsed copy so the caller's event object is not changed.
    JSONObject storedEvent = new JSONObject(event.toString());
    // Without replacement, the given frames overwrite same-numbered files, but existing
    // higher-numbered frames stay, and with no frames the caller's image fields are kept as given.
    storedEvent.put(
        "evidence",
        saveImagesAndMetadata(
            dir,
            storedEvent.optJSONObject("evidence"),
            imageFrames,
            /* replaceFrames= */ false));
    writeJson(new File(dir, "event.json"), storedEvent);
    // Written only on the first save, so archived_at_ms keeps the first save time while later
    // saves overwrite event.json.
    if (!new File(dir, "archive.json").exists()) {
      writeJson(
          new File(dir, "archive.json"),
          new JSONObject()
              .put("schema_version", SCHEMA_VERSION)
              .put("event_id", eventId)
              .put("archived_at_ms", System.currentTimeMillis())
              .put("device", new JSONObject(deviceInfo.toString())));
    }
    // Every save resets the state to queued, even if the event was marked otherwise before.
    writeCloudState(dir, "queued");
    rebuildManifest(dir, eventId);
  }

  /**
   * Replaces the frame set: frames beyond the new count are deleted and the image fields are
   * always rewritten, so an empty list gives image_available false and image_count 0. If no
   * event.json exists yet, only evidence.json and the frames are stored, and a later saveEvent
   * uses the evidence inside its own event object.
   */
  public synchronized void attachEvidence(String eventId, JSONObject evidence, List<File> imageFrames)
      throws Exception {
    File dir = eventDir(eventId);
    ensureDirectory(dir);
    JSONObject stored = saveImagesAndMetadata(
        dir,
        evidence == null ? new JSONObject() : new JSONObject(evidence.toString()),
        imageFrames,
        /* replaceFrames= */ true);
    writeJson(new File(dir, "evidence.json"), stored);
    File eventFile = new File(dir, "event.json");
    if (eventFile.exists()) {
      JSONObject event = new JSONObject(read(eventFile));
      event.put("evidence", new JSONObject(stored.toString()));
      writeJson(eventFile, event);
    }
    rebuildManifest(dir, eventId);
  }

  /**
   * Does not create an event; a missing directory or any write failure leaves the call without
   * effect or error.
   */
  public synchronized void markCloudState(String eventId, String state) {
    File dir = eventDir(eventId);
    if (!dir.isDirectory()) {
      return;
    }
    try {
      writeCloudState(dir, state);
      rebuildManifest(dir, eventId);
    } catch (Exception ignored) {
    }
  }

  public synchronized Summary summary() {
    // A null listing, such as for a missing root, gives an all-zero summary.
    File[] dirs = root.listFiles(File::isDirectory);
    if (dirs == null) {
      return new Summary(0, 0, 0L, 0L);
    }
    int events = 0;
    int images = 0;
    long bytes = 0L;
    long latest = 0L;
    for (File dir : dirs) {
      // Directories holding only evidence from attachEvidence are not counted.
      if (!new File(dir, "event.json").exists()) {
        continue;
      }
      events += 1;
      // Uses the directory's modification time, not a timestamp from the event JSON.
      latest = Math.max(latest, dir.lastModified());
      File[] files = dir.listFiles();
      if (files == null) {
        continue;
      }
      for (File file : files) {
        if (!file.isFile()) {
          continue;
        }
        // Counts every file, including manifest, status and archive records, not only images.
        bytes += file.length();
        if (file.getName().matches("frame-[0-9]+\\.jpg")) {
          images += 1;
        }
      }
    }
    return new Summary(events, images, bytes, latest);
  }

  public synchronized List<File> imageFiles(String eventId) {
    File dir = eventDir(eventId);
    File[] files = dir.listFiles(file ->
        file.isFile() && file.getName().matches("frame-[0-9]+\\.jpg"));
    if (files == null) {
      return Collections.emptyList();
    }
    // Names are zero-padded to two digits, so name order is numeric order up to 99; past that,
    // frame-100.jpg sorts before frame-11.jpg.
    Arrays.sort(files, Comparator.comparing(File::getName));
    return List.copyOf(Arrays.asList(files));
  }

  /** The saved event with its latest evidence, or null when no event was saved under this id. */
  synchronized JSONObject event(String eventId) throws Exception {
    File eventFile = new File(eventDir(eventId), "event.json");
    return eventFile.isFile() ? new JSONObject(read(eventFile)) : null;
  }

  public synchronized Summary exportZip(OutputStream output) throws Exception {
    // Taken inside the same synchronized call, so the index counts describe the directories
    // written below.
    Summary summary = summary();
    // Closing the zip stream also closes the caller's output stream.
    try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output))) {
      File[] dirs = root.listFiles(File::isDirectory);
      if (dirs != null) {
        Arrays.sort(dirs, Comparator.comparing(File::getName));
        for (File dir : dirs) {
          // Every subdirectory is exported, including ones without event.json that the index
          // counts leave out.
          addDirectory(zip, dir, "andur-evidence/" + dir.getName() + "/");
        }
      }
      byte[] index = new JSONObject()
          .put("schema_version", SCHEMA_VERSION)
          .put("exported_at_ms", System.currentTimeMillis())
          .put("event_count", summary.events())
          .put("image_count", summary.images())
          .put("source", "Andur local evidence archive")
          .toString(2)
          .getBytes(StandardCharsets.UTF_8);
      zip.putNextEntry(new ZipEntry("andur-evidence/index.json"));
      zip.write(index);
      zip.closeEntry();
    }
    return summary;
  }

  private JSONObject saveImagesAndMetadata(
      File dir, JSONObject evidence, List<File> imageFrames, boolean replaceFrames)
      throws Exception {
    // Caller metadata in image_frames is matched to copied files by position.
    JSONObject stored = evidence == null ? new JSONObject() : new JSONObject(evidence.toString());
    JSONArray sourceFrames = stored.optJSONArray("image_frames");
    JSONArray frames = new JSONArray();
    int index = 0;
    if (imageFrames != null) {
      for (File imageFrame : imageFrames) {
        // Skipped entries do not advance the index, so for frames [a, missing, b], b becomes
        // frame-01.jpg and takes the source metadata at position 1.
        if (imageFrame == null || !imageFrame.isFile()) {
          continue;
        }
        File target = new File(dir, String.format(Locale.ROOT, "frame-%02d.jpg", index));
        // Avoids copying a file onto itself when the archive's own frames, for example from
        // imageFiles, are passed back in.
        if (!sameFile(imageFrame, target)) {
          Files.copy(
              imageFrame.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        JSONObject frame = sourceFrames != null && index < sourceFrames.length()
            ? sourceFrames.optJSONObject(index)
            : null;
        JSONObject storedFrame = frame == null ? new JSONObject() : new JSONObject(frame.toString());
        // These three keys override any same-named keys in the caller's frame metadata.
        storedFrame.put("archive_file", target.getName());
        storedFrame.put("byte_size", target.length());
        storedFrame.put("sha256", sha256(target));
        frames.put(storedFrame);
        index += 1;
      }
    }
    if (replaceFrames) {
      // Frames past the new set are removed after copying, so no frame from an earlier, longer set
      // survives a replacement, and frames of this archive given as sources are still there to copy.
      deleteFrames(dir, index);
    }
    // When not replacing and no frame was copied, the caller's image fields stay untouched.
    if (index > 0 || replaceFrames) {
      stored.put("image_available", index > 0);
      stored.put("image_count", index);
      stored.put("image_frames", frames);
    }
    return stored;
  }

  private void writeCloudState(File dir, String state) throws Exception {
    // A null state is stored as "unknown".
    writeJson(
        new File(dir, "cloud-status.json"),
        new JSONObject()
            .put("state", state == null ? "unknown" : state)
            .put("updated_at_ms", System.currentTimeMillis()));
  }

  private void rebuildManifest(File dir, String eventId) throws Exception {
    JSONArray files = new JSONArray();
    // The manifest excludes itself but covers every other file, including status and archive
    // records.
    File[] current = dir.listFiles(file ->
        file.isFile() && !"manifest.json".equals(file.getName()));
    if (current != null) {
      Arrays.sort(current, Comparator.comparing(File::getName));
      for (File file : current) {
        files.put(new JSONObject()
            .put("name", file.getName())
            .put("byte_size", file.length())
            .put("sha256", sha256(file)));
      }
    }
    writeJson(
        new File(dir, "manifest.json"),
        new JSONObject()
            .put("schema_version", SCHEMA_VERSION)
            .put("event_id", eventId)
            .put("generated_at_ms", System.currentTimeMillis())
            .put("files", files));
  }

  private static void addDirectory(ZipOutputStream zip, File dir, String prefix)
      throws Exception {
    // Only plain files are added; subdirectories of an event directory are not exported.
    File[] files = dir.listFiles(File::isFile);
    if (files == null) {
      return;
    }
    Arrays.sort(files, Comparator.comparing(File::getName));
    byte[] buffer = new byte[64 * 1024];
    for (File file : files) {
      zip.putNextEntry(new ZipEntry(prefix + file.getName()));
      try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          zip.write(buffer, 0, read);
        }
      }
      zip.closeEntry();
    }
  }

  private File eventDir(String eventId) {
    return new File(root, safe(eventId));
  }

  private static void ensureDirectory(File dir) {
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IllegalStateException("Unable to create evidence archive");
    }
  }

  private static void writeJson(File target, JSONObject json) throws Exception {
    // The temp file is synced before the move, so the target holds either its old content or the
    // complete new JSON.
    File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
    try (FileOutputStream output = new FileOutputStream(tmp)) {
      output.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  private static void deleteFrames(File dir, int keep) {
    File[] frames = dir.listFiles(file ->
        file.isFile() && file.getName().matches("frame-[0-9]+\\.jpg"));
    if (frames == null) {
      return;
    }
    for (File frame : frames) {
      // Strips non-digits, so "frame-12.jpg" gives 12; a number too large for an int throws
      // NumberFormatException.
      if (Integer.parseInt(frame.getName().replaceAll("[^0-9]", "")) >= keep) {
        frame.delete();
      }
    }
  }

  private static boolean sameFile(File first, File second) {
    try {
      // Canonical paths resolve relative parts and links; any exception counts as different files,
      // so the copy is attempted.
      return first.getCanonicalFile().equals(second.getCanonicalFile());
    } catch (Exception ignored) {
      return false;
    }
  }

  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    byte[] buffer = new byte[64 * 1024];
    int read;
    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file))) {
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder hex = new StringBuilder();
    // Lowercase hex, two characters per byte, 64 in all.
    for (byte value : digest.digest()) {
      hex.append(String.format(Locale.ROOT, "%02x", value));
    }
    return hex.toString();
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static String safe(String value) {
    // Each disallowed character becomes an underscore, so "a/b" and "a b" both map to directory
    // "a_b"; a null id maps to "event".
    return value == null ? "event" : value.replaceAll("[^a-zA-Z0-9._-]", "_");
  }

  /**
   * A null source or one that fails to parse gives an empty object.
   */
  private static JSONObject copyJson(JSONObject source) {
    if (source == null) {
      return new JSONObject();
    }
    try {
      return new JSONObject(source.toString());
    } catch (Exception ignored) {
      return new JSONObject();
    }
  }

  /**
   * A failure keeps only the keys put before it; since the package lookup comes first, failing
   * there leaves the object empty.
   */
  private static JSONObject deviceInfo(Context context) {
    JSONObject device = new JSONObject();
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
      device.put("package_name", context.getPackageName());
      device.put("app_version_name", packageInfo.versionName == null ? "" : packageInfo.versionName);
      // The long version code exists from API 28; older releases use the int versionCode.
      device.put("app_version_code",
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
              ? packageInfo.getLongVersionCode()
              : packageInfo.versionCode);
      device.put("manufacturer", Build.MANUFACTURER);
      device.put("model", Build.MODEL);
      device.put("android_release", Build.VERSION.RELEASE);
      device.put("android_sdk", Build.VERSION.SDK_INT);
    } catch (Exception ignored) {
    }
    return device;
  }

  /**
   * latestEventMs is 0 when no event directory has event.json.
   */
  public record Summary(int events, int images, long bytes, long latestEventMs) {
  }
}
