/*
 * Records uncaught and explicitly reported throwables as JSON files in the app's files directory
 * and later posts them to a diagnostics endpoint. install must run first. It stores the
 * application context and the token and node suppliers, chains a default uncaught-exception
 * handler the first time only, and queues a flush. Fatal crashes are written synchronously on the
 * crashing thread, while report and flush run on one background thread, so uploads never overlap.
 * A file is deleted only after a successful POST, and trimming keeps at most eight pending files.
 */
package eu.jaldeza.security.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Persists crash reports to disk and uploads them when a credential is available.
 */
public final class ValveCrashReporter {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Matches either "bearer" followed by three dot-joined base64url segments, or three bare
     * segments of at least 12 such characters each. A short dotted string such as a.b.c is
     * therefore left alone.
     */
    private static final Pattern JWT = Pattern.compile(
            "(?i)bearer\\s+[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+|[A-Za-z0-9_-]{12,}\\.[A-Za-z0-9_-]{12,}\\.[A-Za-z0-9_-]{12,}");
    private static final Pattern EMAIL = Pattern.compile("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", Pattern.CASE_INSENSITIVE);
    /**
     * A single worker serializes every persist-and-upload task, so two flushes never read or
     * delete the same file at once.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Set by install. While it is null, report, flush, persist and flushNow all return without
     * doing anything.
     */
    private static Context context;
    private static Supplier<String> tokenSupplier;
    private static Supplier<String> nodeSupplier;
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static boolean installed;

    private ValveCrashReporter() {
    }

    /**
     * Later calls replace the context and suppliers, but the installed flag stops the handler
     * being wrapped again. Without it, previousHandler would become this reporter's own handler
     * and each crash would be persisted twice.
     */
    public static synchronized void install(
            Context applicationContext, Supplier<String> tokenSupplier, Supplier<String> nodeSupplier) {
        context = applicationContext.getApplicationContext();
        ValveCrashReporter.tokenSupplier = tokenSupplier;
        ValveCrashReporter.nodeSupplier = nodeSupplier;
        if (!installed) {
            installed = true;
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Persists directly rather than through IO because the process may die as soon as the
            // handler returns. It then hands the error to the earlier handler so the platform's
            // normal crash handling still runs.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    persist(error, true);
                } catch (Throwable ignored) {
                    // A crash reporter must never interfere with process death.
                }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, error);
                }
            });
        }
        // Uploads reports left over from earlier runs as soon as the reporter is set up.
        flush();
    }

    public static void report(Throwable error) {
        if (error == null || context == null) {
            return;
        }
        // Persisting and flushing in one task ensures the new file is on disk before the upload
        // scan lists the directory.
        IO.execute(() -> {
            persist(error, false);
            flushNow();
        });
    }

    public static void flush() {
        if (context != null) {
            IO.execute(ValveCrashReporter::flushNow);
        }
    }

    /**
     * Message, stack trace and device model pass through sanitize. A null message becomes "", and
     * version_code uses getLongVersionCode on API 28 and above.
     */
    private static void persist(Throwable error, boolean fatal) {
        Context appContext = context;
        if (appContext == null) {
            return;
        }
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            StringWriter stackTrace = new StringWriter();
            error.printStackTrace(new PrintWriter(stackTrace));
            JSONObject payload = new JSONObject()
                    .put("app_id", appContext.getPackageName())
                    .put("app_version", packageInfo.versionName == null ? "" : packageInfo.versionName)
                    .put("version_code", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? packageInfo.getLongVersionCode() : packageInfo.versionCode)
                    .put("exception_class", error.getClass().getName())
                    .put("message", sanitize(error.getMessage()))
                    .put("stacktrace", sanitize(stackTrace.toString()))
                    .put("device_model", sanitize(Build.MANUFACTURER + " " + Build.MODEL))
                    .put("platform", "android")
                    .put("os_version", Build.VERSION.RELEASE)
                    .put("android_sdk", Build.VERSION.SDK_INT)
                    .put("fatal", fatal)
                    .put("created_at_ms", System.currentTimeMillis());
            File directory = directory(appContext);
            // Combining the time with the thread id keeps reports from different threads in the
            // same millisecond apart. Two reports from one thread in the same millisecond write to
            // the same name.
            File target = new File(directory, System.currentTimeMillis() + "-" + Thread.currentThread().getId() + ".json");
            try (FileOutputStream output = new FileOutputStream(target)) {
                output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                // Forces the bytes to storage before a fatal crash lets the process be killed.
                output.getFD().sync();
            }
            // Trimming after every write keeps the backlog bounded even when no upload succeeds.
            trim(directory);
        } catch (Throwable ignored) {
            // Never let a diagnostics failure become the application's second failure.
        }
    }

    private static void flushNow() {
        Context appContext = context;
        if (appContext == null) {
            return;
        }
        // Supplier failures yield "", which splits into one part and stops the flush. Because
        // split uses limit -1, empty parts are kept, so "a.b." counts as three parts and passes
        // the check.
        String credential = safeValue(tokenSupplier);
        // Upload only with a JWT-shaped token.
        if (credential.split("\\.", -1).length != 3) {
            return;
        }
        File[] files = directory(appContext).listFiles((directoryRef, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        // Sorting by modification time uploads the oldest reports first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            try {
                JSONObject payload = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // node_id is added at send time rather than when the file is written, so each
                // upload reflects the supplier's current value.
                payload.put("node_id", sanitize(safeValue(nodeSupplier)));
                Request request = new Request.Builder()
                        .url("https://api.example/v2/diagnostics/crashes")
                        .header("Authorization", "Bearer " + credential)
                        .header("Accept", "application/json")
                        .post(RequestBody.create(payload.toString(), JSON))
                        .build();
                try (Response response = HTTP.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        // Stop on auth failure or rate limiting; other failures keep the file and move on.
                        if (response.code() != 401 && response.code() != 403 && response.code() != 429) {
                            continue;
                        }
                        return;
                    }
                }
                Files.deleteIfExists(file.toPath());
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    private static File directory(Context appContext) {
        File directory = new File(appContext.getFilesDir(), "pending-crash-reports");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Keeps the eight newest files. With 11 files, indices 0 to 2, the three oldest, are deleted.
     */
    private static void trim(File directory) {
        File[] files = directory.listFiles((directoryRef, name) -> name.endsWith(".json"));
        if (files == null || files.length <= 8) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int index = 0; index < files.length - 8; index++) {
            files[index].delete();
        }
    }

    /**
     * Tokens are replaced before emails, and truncation to 20,000 characters happens after both
     * replacements.
     */
    private static String sanitize(String value) {
        String safe = value == null ? "" : value;
        safe = JWT.matcher(safe).replaceAll("[credential removed]");
        safe = EMAIL.matcher(safe).replaceAll("[email removed]");
        return safe.length() > 20_000 ? safe.substring(0, 20_000) : safe;
    }

    /**
     * A missing or throwing supplier gives "". A supplier that returns null gives "null" through
     * String.valueOf, which has no dots and so fails the three-part check.
     */
    private static String safeValue(Supplier<String> supplier) {
        try {
            return supplier == null ? "" : String.valueOf(supplier.get());
        } catch (Throwable ignored) {
            return "";
        }
    }
}
