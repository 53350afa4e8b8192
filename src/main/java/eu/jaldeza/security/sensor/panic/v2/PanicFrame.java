/*
 * Holds decoded event fields, with batteryPercent -1 meaning unknown battery.
 */
package eu.jaldeza.security.sensor.panic.v2;

public record PanicFrame(
        long deviceId,
        int eventType,
        long sequence,
        int batteryPercent,
        long timestampSeconds,
        int profile
) {
}
