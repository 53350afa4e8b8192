/*
 * Runs a self-update in the background: it fetches a release list, checks the signed metadata for
 * this app key, downloads or reuses the package file, checks its size and SHA-256, and opens the
 * Android package installer. The entry points checkAndInstall and resumePendingInstall share one
 * running flag, so only one worker thread runs at a time. The release is saved in preferences
 * before the installer opens; if install permission is missing, that saved release lets
 * resumePendingInstall finish later. Progress reaches the caller only through Listener stage
 * callbacks, mostly from the worker thread.
 */
package eu.jaldeza.security.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Checks for, downloads, verifies and hands off signed self-updates to the Android installer. */
public final class ValveUpdateManager {
    private static final String RELEASES_URL = "https://updates.example/downloads/releases.json";
    private static final String PUBLIC_KEY_BASE64 =
            "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAnphJjGnFzBuVg1q4lEkmDL3ecJ2LQqRPXDOcqhvdj1aobTw7v5JN6mKGcWb5bZJ6WFmTDAMZq/03d55VaTkEVo1gyf/tSyngIJEUvGGEoOtIkf5MJ71yAo8P2YeHanNdHfFuOamaAdObxwSIhRfMlhRAJFlgTJ2LteS5Qv0+Vju2ojMGpGdCBqe+xETS6Xh+rYjjd/BfbEnDn9B05K48n0G3YBNyuoKe/fGlajoXPgc2LIOw1TylK5Mnw1mvllX9zW7K/CDruAao7W/6r+WLmE7IufhgCtelq2OtED/jqnizSK7dN4RAJyFRCdR44Lb6Rrk8v914PQrOpvU7mEpTOTyhrnLXPq/TlsWMlnQ/j5i7SyCYV1J1wDQFDtPGcwH76b/GxUEITIkc3yDuOLDX6iHJ5ID+jTvHo1cVeKGtcBWBLtQTgt9gimYWt5xEtBiPNgM/yCEMZMpwg6d1uKBssw05sdJPX8yLg9klhzCVvTtpW66Ib6g5wtCjqjlnUgNtAgMBAAE=";

    /**
     * Receives stage codes such as CHECKING or ERROR with user-facing text; terminal is true on
     * the last callback of a worker run, while BUSY is reported with false from the caller's
     * thread.
     */
    public interface Listener { void onStage(String stage, String message, boolean terminal); }
    /**
     * Thrown by openInstaller after it opens the unknown-sources settings screen, so execute can
     * report ACTION_REQUIRED instead of a generic error.
     */
    private static final class InstallPermissionRequired extends RuntimeException {}
    private record Release(int versionCode, String versionName, String name, String url, String sha256, long sizeBytes, String signatureBase64) {}

    private final Context appContext;
    private final String appKey;
    private final String appName;
    private final OkHttpClient client;
    /**
     * Per-app-key preferences file that holds the release waiting for install permission; the
     * waiting flag marks it as present.
     */
    private final SharedPreferences pending;
    /**
     * Shared by both entry points: compareAndSet lets one worker start and the worker's finally
     * block clears the flag.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    /**
     * Takes the HTTP client as a parameter so callers in this package can supply their own; the
     * preferences name includes appKey so each updated app keeps its own pending state.
     */
    ValveUpdateManager(Context context, String appKey, String appName, OkHttpClient client) { this.client = client; this.appContext = context.getApplicationContext(); this.appKey = appKey; this.appName = appName; this.pending = appContext.getSharedPreferences("valve_update_" + appKey, Context.MODE_PRIVATE); }
    public ValveUpdateManager(Context context, String appKey, String appName) { this(context, appKey, appName, new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(90L, TimeUnit.SECONDS).build()); }

    /**
     * A second call while a worker is running only gets BUSY, and nothing else starts; the daemon
     * thread does not keep the process alive.
     */
    public void checkAndInstall(Listener listener) { if (!running.compareAndSet(false, true)) { notify(listener, "BUSY", "An update check is already running.", false); return; } Thread t = new Thread(() -> { try { execute(listener); } finally { running.set(false); } }, "valve-update-" + appKey); t.setDaemon(true); t.start(); }

    public void resumePendingInstall(Listener listener) {
        // Returns silently when nothing is waiting, install permission is still missing, or
        // another run holds the flag. The saved release is checked again because it comes back
        // from preferences, not from the signed response.
        if (!pending.getBoolean("waiting", false) || !appContext.getPackageManager().canRequestPackageInstalls() || !running.compareAndSet(false, true)) return;
        // Pending state is cleared on success and on any failure, so a failed resume is not
        // retried and needs a fresh checkAndInstall.
        Thread t = new Thread(() -> { try { Release r = loadPending(); verifyManifest(r); File apk = targetFile(r); verifyFile(r, apk); openInstaller(apk); clearPending(); notify(listener, "INSTALL_PROMPTED", "Permission granted. Complete the Android install prompt.", true); } catch (Exception e) { clearPending(); notify(listener, "ERROR", "Could not continue update: " + message(e), true); } finally { running.set(false); } }, "valve-update-resume-" + appKey);
        t.setDaemon(true); t.start();
    }

    private void execute(Listener listener) {
        notify(listener, "CHECKING", "Checking for " + appName + " updates…", false);
        try {
            Release release = fetchRelease(); verifyManifest(release);
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // From API 28 the long version code is used; older releases only have the int field.
            // Example: release 42 against installed 42 takes the up-to-date branch.
            long installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            if (release.versionCode <= installed) { notify(listener, "UP_TO_DATE", appName + " is up to date (" + pi.versionName + ").", true); return; }
            File apk = targetFile(release);
            // Reuse an earlier download only if it still passes verification.
            boolean verified = false;
            // A stale or partial file from an earlier run fails the size or hash check and is
            // downloaded again.
            if (apk.isFile()) { try { verifyFile(release, apk); verified = true; } catch (Exception ignored) { } }
            if (verified) notify(listener, "READY", "Using the verified update already downloaded.", false);
            else { notify(listener, "DOWNLOADING", "Downloading " + appName + " " + release.versionName + "…", false); apk = download(release); verifyFile(release, apk); }
            // savePending comes before openInstaller because a missing permission throws out of
            // openInstaller, skipping clearPending and leaving the release saved for
            // resumePendingInstall.
            savePending(release); openInstaller(apk); clearPending(); notify(listener, "INSTALL_PROMPTED", "Update downloaded. Complete the Android install prompt.", true);
        } catch (InstallPermissionRequired e) { notify(listener, "ACTION_REQUIRED", "Allow installs from this app. The installer will continue automatically when you return.", true); }
        catch (Exception e) { notify(listener, "ERROR", "Update failed: " + message(e), true); }
    }

    private Release fetchRelease() throws Exception {
        // FORCE_NETWORK skips any HTTP cache so a newly published release is seen at once.
        Request req = new Request.Builder().url(RELEASES_URL).cacheControl(CacheControl.FORCE_NETWORK).get().build();
        try (Response resp = client.newCall(req).execute()) {
            if (!resp.isSuccessful()) throw new IllegalStateException("release server HTTP " + resp.code());
            // A missing body is read as an empty object, which has no releases array and ends at
            // the not-published error.
            JSONArray arr = new JSONObject(resp.body() == null ? "{}" : resp.body().string()).optJSONArray("releases");
            // The first entry whose app field matches appKey, ignoring case, wins. Missing fields
            // become 0 or empty strings, which verifyManifest rejects, and the hash is lower-cased
            // to match the hex format used later.
            if (arr != null) for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null && appKey.equalsIgnoreCase(o.optString("app"))) return new Release(o.optInt("version_code"), o.optString("version_name"), o.optString("name"), o.optString("url"), o.optString("sha256").toLowerCase(Locale.US), o.optLong("size_bytes"), o.optString("signature_base64")); }
        }
        throw new IllegalStateException("No " + appName + " release is published");
    }

    private void verifyManifest(Release r) throws Exception {
        // Requires a positive version code and size, a non-blank version name, and exactly 64
        // lowercase hex digits for the hash.
        if (r.versionCode <= 0 || r.versionName().isBlank() || r.sizeBytes() <= 0 || !r.sha256().matches("[0-9a-f]{64}")) throw new SecurityException("release metadata is invalid");
        // The download URL must use HTTPS and the single expected host; this check is separate
        // from the signature.
        Uri uri = Uri.parse(r.url()); if (!"https".equalsIgnoreCase(uri.getScheme()) || !"updates.example".equalsIgnoreCase(uri.getHost())) throw new SecurityException("release URL is not trusted");
        // Verifies an RSA SHA-256 signature over the canonical text, using the X.509-encoded key
        // built into the class.
        byte[] key = Base64.getDecoder().decode(PUBLIC_KEY_BASE64); Signature verifier = Signature.getInstance("SHA256withRSA"); verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key))); verifier.update(canonical(r).getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(r.signatureBase64()))) throw new SecurityException("release signature is invalid");
    }
    /**
     * Newline-separated key=value text signed by the publisher; the field order and spelling must
     * match the signing side exactly, or every signature fails.
     */
    private String canonical(Release r) { return "app=" + appKey + "\nversion_code=" + r.versionCode + "\nversion_name=" + r.versionName + "\nsha256=" + r.sha256 + "\nsize_bytes=" + r.sizeBytes; }

    /**
     * Overwrites the same file that targetFile names, in 64 KiB chunks; the caller verifies the
     * result before use.
     */
    private File download(Release r) throws Exception {
        File out = targetFile(r);
        try (Response resp = client.newCall(new Request.Builder().url(r.url()).get().build()).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) throw new IllegalStateException("download HTTP " + resp.code());
            try (InputStream in = resp.body().byteStream(); FileOutputStream fos = new FileOutputStream(out, false)) {
                byte[] buf = new byte[64 * 1024]; int n; while ((n = in.read(buf)) >= 0) fos.write(buf, 0, n); fos.flush(); return out;
            }
        }
    }

    private File targetFile(Release r) {
        // Prefers app-specific external storage and falls back to internal storage. The release
        // name is sanitised, for example "My App 2.apk" becomes "My_App_2.apk"; a name without
        // .apk becomes appKey followed by -update.apk.
        File base = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); if (base == null) base = appContext.getFilesDir(); File d = new File(base, "self-updates"); if (!d.exists() && !d.mkdirs()) throw new IllegalStateException("cannot create update directory"); String name = r.name().replaceAll("[^A-Za-z0-9._-]", "_"); if (!name.endsWith(".apk")) name = appKey + "-update.apk"; return new File(d, name);
    }
    /**
     * Stores every field verifyManifest and canonical need, so the release can be rebuilt and its
     * signature checked again after a restart.
     */
    private void savePending(Release r) { pending.edit().putBoolean("waiting", true).putInt("version_code", r.versionCode).putString("version_name", r.versionName).putString("name", r.name).putString("url", r.url).putString("sha256", r.sha256).putLong("size_bytes", r.sizeBytes).putString("signature_base64", r.signatureBase64).apply(); }
    /**
     * Missing keys default to 0 or empty strings, which verifyManifest then rejects.
     */
    private Release loadPending() { if (!pending.getBoolean("waiting", false)) throw new IllegalStateException("No downloaded update is waiting"); return new Release(pending.getInt("version_code", 0), pending.getString("version_name", ""), pending.getString("name", ""), pending.getString("url", ""), pending.getString("sha256", ""), pending.getLong("size_bytes", 0), pending.getString("signature_base64", "")); }
    private void clearPending() { pending.edit().clear().apply(); }

    private void verifyFile(Release r, File file) throws Exception {
        // The length check runs first so a wrong-sized file is rejected without being hashed.
        if (!file.isFile() || file.length() != r.sizeBytes()) throw new SecurityException("download size does not match"); MessageDigest md = MessageDigest.getInstance("SHA-256"); try (InputStream in = Files.newInputStream(file.toPath())) { byte[] buf = new byte[64 * 1024]; int n; while ((n = in.read(buf)) >= 0) md.update(buf, 0, n); }
        // Each digest byte becomes two lowercase hex digits, for example a byte of -1 becomes ff,
        // matching the lower-cased sha256 from the manifest.
        StringBuilder hex = new StringBuilder(); for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02x", b)); if (!r.sha256().equals(hex.toString())) throw new SecurityException("download checksum does not match");
    }

    private void openInstaller(File file) {
        // Without permission the settings screen for this package is opened in a new task, since
        // the application context has no activity stack.
        if (!appContext.getPackageManager().canRequestPackageInstalls()) { appContext.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + appContext.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); throw new InstallPermissionRequired(); }
        // The authority is the package name plus .update-provider, and it must match a
        // FileProvider entry that covers the update directory.
        Uri uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".update-provider", file);
        appContext.startActivity(new Intent(Intent.ACTION_INSTALL_PACKAGE).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
    /**
     * Falls back to the exception's class name when it has no message, so the error text is never
     * empty.
     */
    private static String message(Exception e) { return e.getMessage() == null || e.getMessage().isBlank() ? e.getClass().getSimpleName() : e.getMessage(); }
    private static void notify(Listener listener, String stage, String message, boolean terminal) { if (listener != null) listener.onStage(stage, message, terminal); }
}
