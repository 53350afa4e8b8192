/*
 * Holds the device ID and sequence carried by an acknowledgement.
 */
package eu.jaldeza.security.sensor.panic.v2;

public record PanicAck(long deviceId, long sequence) {
}
