/*
 * Narrows a requested foreground-service type bitmask to the types the granted permissions allow,
 * using only bit operations.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.content.pm.ServiceInfo;

/** Maps the capabilities actually granted to the foreground-service types that Android permits at that instant. */
public final class ForegroundServiceTypes {
    private ForegroundServiceTypes() {}

    public static int forMonitoring(int requested, boolean microphoneGranted, boolean cameraGranted) {
        // The short-service type is always removed.
        int safe = requested & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE;
        if (!microphoneGranted) safe &= ~ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if (!cameraGranted) safe &= ~ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
        // Location is kept only alongside camera or microphone; e.g. CAMERA|LOCATION without
        // camera permission becomes 0.
        if ((safe & (ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)) == 0) {
            safe &= ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        return safe;
    }

    public static int withLocationIfGranted(int safe, boolean locationGranted) {
        return locationGranted ? safe : safe & ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    }
}
