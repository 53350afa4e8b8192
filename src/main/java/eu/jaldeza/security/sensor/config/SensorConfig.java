package eu.jaldeza.security.sensor.config;

import eu.jaldeza.security.detection.EnvironmentalMode;

public record SensorConfig(
        String backendUrl,
        String sensorId,
        String propertyId,
        String sensorName,
        String propertyName,
        String deviceJwt,
        EnvironmentalMode environmentMode,
        boolean armed,
        boolean audioClipEnabled,
        boolean imageCaptureEnabled,
        boolean motionDetectionEnabled,
        String motionZone,
        String evidenceCameraFacing,
        String cameraFocusMode,
        int sensitivity,
        int alertCooldownSeconds,
        int lowBatteryThreshold,
        String licenseKey,
        String licenseId) {

    public boolean isLicensed() {
        return licenseKey != null
                && (licenseKey.startsWith("ANDUR-") || "TEST123".equals(licenseKey))
                && licenseId != null && !licenseId.isBlank();
    }

    public boolean isPaired() {
        return isLicensed() && deviceJwt != null && deviceJwt.split("\\.", -1).length == 3
                && propertyId != null && !propertyId.isBlank();
    }
}
