/*
 * Finds a device location fix and writes it into JSON payloads under "sensor_location". The fix
 * can be the best cached fix across providers, or a single live fix that falls back to the cache
 * after a timeout. Both `freshFix` and `put` rely on `bestLastKnown` and `ageMs`. `put` then
 * formats the fix through `toJson`, which also adds an MGRS grid string from `Mgrs`. `Tracking` is
 * separate: it holds one passive subscription open until stopped, guarded by its own lock.
 */
package eu.jaldeza.security.sensor.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads device location fixes and attaches them to JSON payloads. */
public final class AlertLocation {
    /** Cached fixes no older than this are used as is. */
    public static final long FRESH_ENOUGH_MS = 60000L;
    public static final long FRESH_FIX_TIMEOUT_MS = 4000L;

    private AlertLocation() {}

    /**
     * Provider order only affects which fix is compared first. `better` decides the winner, so
     * ties in accuracy keep the earlier provider. The fused provider is added only from API 31
     * upward.
     */
    static List<String> providers() {
        List<String> result = new ArrayList<>();
        result.add(LocationManager.GPS_PROVIDER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) result.add(LocationManager.FUSED_PROVIDER);
        result.add(LocationManager.NETWORK_PROVIDER);
        result.add(LocationManager.PASSIVE_PROVIDER);
        return result;
    }

    /**
     * Returns null when no provider yields a fix with a finite accuracy. Providers that throw for
     * missing permission or an unknown name are skipped, so one failing provider does not hide the
     * others.
     */
    public static Location bestLastKnown(Context context) {
        Location best = null;
        try {
            LocationManager locationManager = context.getSystemService(LocationManager.class);
            if (locationManager == null) return null;
            for (String provider : providers()) {
                Location location;
                try {
                    location = locationManager.getLastKnownLocation(provider);
                } catch (SecurityException | IllegalArgumentException error) {
                    continue;
                }
                if (location == null || !location.hasAccuracy()
                        || !Float.isFinite(location.getAccuracy())) continue;
                if (best == null || better(location, best)) best = location;
            }
        } catch (RuntimeException ignored) {
            // Keep whatever was found before the failure.
        }
        return best;
    }

    /**
     * A fix more than 120 s newer always wins, and one more than 120 s older always loses. Inside
     * that window the smaller accuracy radius wins. For example, a network fix 150 s newer
     * replaces a GPS fix even if it is less accurate.
     */
    private static boolean better(Location candidate, Location current) {
        final long staleGapNanos = 120_000_000_000L;
        long age = candidate.getElapsedRealtimeNanos() - current.getElapsedRealtimeNanos();
        if (age > staleGapNanos) return true;
        if (age < -staleGapNanos) return false;
        return candidate.getAccuracy() < current.getAccuracy();
    }

    /**
     * Uses the elapsed-realtime clock, so wall-clock changes do not affect the result. Negative
     * differences are clamped to 0.
     */
    public static long ageMs(Location location) {
        long nanos = SystemClock.elapsedRealtimeNanos()
                - location.getElapsedRealtimeNanos();
        return Math.max(0, nanos / 1_000_000);
    }

    /**
     * Delivers a recent cached fix on the main thread, or requests a single fix from the
     * first enabled provider and falls back to the last known fix after the timeout.
     */
    public static void freshFix(Context context, long timeoutMillis,
            Consumer<Location> callback) {
        // Every callback is posted here, so callers always receive the location on the main
        // thread.
        Handler handler = new Handler(Looper.getMainLooper());
        Location last = bestLastKnown(context);
        if (last != null && ageMs(last) <= FRESH_ENOUGH_MS) {
            handler.post(() -> callback.accept(last));
            return;
        }
        // The timeout, the live fix and every early failure path all call `finish`. The
        // compare-and-set lets only the first of them reach the callback.
        AtomicBoolean once = new AtomicBoolean(false);
        Consumer<Location> finish = fix -> {
            if (!once.compareAndSet(false, true)) return;
            // A null or accuracy-less live fix falls back to the cache, which may itself be null.
            Location result = fix != null && fix.hasAccuracy() ? fix : bestLastKnown(context);
            handler.post(() -> callback.accept(result));
        };
        // This is posted before any early return, so the caller is still answered if a later step
        // hangs.
        handler.postDelayed(() -> finish.accept(null), timeoutMillis);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        if (locationManager == null) {
            finish.accept(null);
            return;
        }
        String provider = null;
        // Only GPS and network are tried for a live fix, in that order. The first enabled one is
        // used.
        for (String candidate : new String[] {
                LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
        }) {
            try {
                if (locationManager.isProviderEnabled(candidate)) {
                    provider = candidate;
                    break;
                }
            } catch (RuntimeException ignored) {
                // Provider discovery failure is treated as unavailable.
            }
        }
        if (provider == null) {
            finish.accept(null);
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                CancellationSignal cancellation = new CancellationSignal();
                // Cancelling at the same deadline stops the platform request. `finish` has already
                // answered by then, so any late delivery is ignored.
                handler.postDelayed(cancellation::cancel, timeoutMillis);
                locationManager.getCurrentLocation(provider, cancellation,
                        context.getMainExecutor(), finish::accept);
            } else {
                LocationListener listener = new LocationListener() {
                    @Override public void onLocationChanged(Location location) {
                        finish.accept(location);
                    }
                    @Override public void onProviderEnabled(String provider) {}
                    @Override public void onProviderDisabled(String provider) {}
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {}
                };
                locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                // Unregisters the listener at the deadline in case no update ever arrived.
                handler.postDelayed(() -> locationManager.removeUpdates(listener), timeoutMillis);
            }
        } catch (SecurityException | IllegalArgumentException error) {
            finish.accept(null);
        }
    }

    /** Subscribes to passive location updates until stopped. */
    public static final class Tracking {
        /**
         * The subscription is held through this single listener, so `stop` can remove exactly what
         * `start` registered.
         */
        private final LocationListener listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        /**
         * Non-null only while a subscription is active. It is assigned only after the request
         * succeeds.
         */
        private LocationManager manager;

        /**
         * Repeated calls while active do nothing. After a failure `manager` stays null, so a later
         * call can retry.
         */
        public synchronized void start(Context context) {
            if (manager != null) return;
            LocationManager locationManager =
                    context.getSystemService(LocationManager.class);
            if (locationManager == null) return;
            try {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                        60_000, 0, listener, Looper.getMainLooper());
                manager = locationManager;
            } catch (SecurityException | IllegalArgumentException ignored) {
                // Tracking stays off.
            }
        }

        public synchronized void stop() {
            if (manager == null) return;
            try {
                manager.removeUpdates(listener);
            } catch (SecurityException ignored) {
                // Ignored; the manager is released below.
            } finally {
                // Cleared even if removal throws, so the next `start` registers again.
                manager = null;
            }
        }
    }

    /**
     * Returns null instead of throwing for a non-finite or negative accuracy, or for coordinates
     * `Mgrs` rejects. A negative age is written as 0.
     */
    public static JSONObject toJson(double latitude, double longitude, double accuracy,
            long ageMillis) throws JSONException {
        if (!Double.isFinite(accuracy) || accuracy < 0) return null;
        String mgrs;
        try {
            mgrs = Mgrs.from(latitude, longitude);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return new JSONObject()
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("accuracy_m", accuracy)
                .put("fix_age_ms", Math.max(0, ageMillis))
                .put("mgrs", mgrs);
    }

    /**
     * Leaves the object unchanged when the fix is missing, lacks accuracy or fails validation.
     * Returns the same object so calls can be chained.
     */
    public static JSONObject put(JSONObject object, Location location)
            throws JSONException {
        if (location != null && location.hasAccuracy()) {
            JSONObject verified = toJson(location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), ageMs(location));
            if (verified != null) object.put("sensor_location", verified);
        }
        return object;
    }

    public static JSONObject attach(Context context, JSONObject object) throws JSONException {
        return put(object, bestLastKnown(context));
    }
}
