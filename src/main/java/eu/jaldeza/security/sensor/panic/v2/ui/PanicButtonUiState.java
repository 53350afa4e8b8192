/*
 * An immutable snapshot for the status view whose constructor normalizes its input: a null
 * connection becomes DISCONNECTED and negative counts become 0.
 */
package eu.jaldeza.security.sensor.panic.v2.ui;

public record PanicButtonUiState(Connection connection, String name, int batteryPercent,
        int pendingCount, int deliveredCount, int exhaustedCount,
        boolean provisioningRequired, boolean bleConnected, boolean mtuNegotiated,
        boolean notificationsSubscribed) {

    public enum Connection { DISCONNECTED, SCANNING, PAIRING, CONNECTED }

    public PanicButtonUiState {
        if (connection == null)
            connection = Connection.DISCONNECTED;
        // Clamps to -1..100, where -1 means unknown; for example, 130 becomes 100 and -20 becomes
        // -1.
        batteryPercent = Math.max(-1, Math.min(100, batteryPercent));
        pendingCount = Math.max(0, pendingCount);
        deliveredCount = Math.max(0, deliveredCount);
        exhaustedCount = Math.max(0, exhaustedCount);
    }
}
