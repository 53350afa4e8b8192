/*
 * Tracks nearby Bluetooth devices by address in an insertion-ordered map and decides which
 * sightings should raise an alert. A caller starts the learning window once; during its first
 * minute every sighted device becomes baseline. After it, observe returns at most one Alert per
 * device stay, and only for devices that are not baseline or exempt and are at or above the signal
 * floor. A new address with the signature of a device that went quiet recently takes over that
 * device's flags, so a rotated address does not look like a new visitor. prune, trim and the list
 * cap keep memory and output bounded.
 */
package eu.jaldeza.security.sensor.monitoring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Time-based Bluetooth baseline and minimum-signal alert policy for unknown nearby devices. */
final class NearbyBluetoothPolicy {
    /**
     * A non-baseline device unseen this long counts as a new arrival: its alerted flag is cleared
     * so it can alert again.
     */
    static final long ABSENCE_MS = 15L * 60_000L;
    /**
     * A signature match only counts as rotation when the old device has been quiet at least this
     * long and less than ABSENCE_MS.
     */
    static final long ROTATION_GAP_MS = 30_000L;
	static final long LEARNING_MS = 60_000L;
	static final long BASELINE_KEEP_MS = 24L * 60L * 60_000L;
    static final int ALERT_MIN_RSSI = -85;
	static final int MAX_LISTED = 80;
	static final int MAX_DEVICES = 512;

	final record Alert(String address, String name, String type, int rssi) {}

	/** Display entry; known means baseline, exempt, or matched by the presence test. */
	final record Listed(String address, String name, String type, int rssi, long lastSeenMs, boolean known) {}

    final record Sighting(String address, String name, String type, int rssi, String signature) {}

    static final class Device {
	    final String address;
	    String name = "";
        String type = "unknown";
	    String signature = "";
	    int rssi;
	    long firstSeen;
	    long lastSeen;
	    boolean baseline;
	    boolean alerted;
	    boolean exempt;
        boolean inherited;

	    Device(String address) { this.address = address; }
	}

    private final LinkedHashMap<String, Device> devices = new LinkedHashMap<>();

	/**
	 * Negative until startLearning runs; both learning and learned stay false before then, so no
	 * device is baselined or alerted.
	 */
	private long learningStart = -1L;

    /**
     * Only the first call sets the start, so repeated calls do not extend the learning window.
     */
    void startLearning(long now) {
        if (learningStart < 0L) learningStart = now;
    }

	boolean learning(long now) {
	    return learningStart >= 0L && now - learningStart < LEARNING_MS;
	}

    boolean learned(long now) {
        return learningStart >= 0L && now - learningStart >= LEARNING_MS;
    }

	/** Returns a one-time alert for a strong enough unknown device seen after learning. */
	Alert observe(Sighting sighting, long now, boolean presenceEligible, boolean alertEligible) {
	    if (sighting == null || sighting.address() == null || sighting.address().isEmpty()) return null;
	    int rssi = sighting.rssi();
	    // Readings outside -127..20 dBm are dropped without creating or updating a device.
	    if (rssi < -127 || rssi > 20) return null;
	    Device device = devices.get(sighting.address());
	    // Example: a non-baseline device last seen at 0 and sighted again at 900000 ms gets
	    // alerted cleared and a fresh firstSeen.
	    if (device != null && !device.baseline && now - device.lastSeen >= ABSENCE_MS) {
	        device.alerted = false;
	        device.firstSeen = now;
	    }
	    if (device == null) {
	        device = new Device(sighting.address());
	        device.firstSeen = now;
	        devices.put(device.address, device);
            // The new device is already stored but still has an empty signature, so rotatedFrom
            // cannot match it against itself.
            if (sighting.signature() != null && !sighting.signature().isEmpty()) {
                Device old = rotatedFrom(sighting.signature(), now);
                if (old != null) {
                    // Marking the old entry inherited stops a later new address from taking over
                    // the same device a second time.
                    old.inherited = true;
                    device.baseline = old.baseline;
                    device.alerted = old.alerted;
                    device.exempt = old.exempt;
                }
            }
	        // Keeps the map at MAX_DEVICES; the new entry is last in insertion order and so
	        // survives the trim.
	        trim();
	    }
	    if (sighting.name() != null && !sighting.name().isBlank()) device.name = sighting.name().trim();
	    if (sighting.type() != null && !"unknown".equals(sighting.type())) device.type = sighting.type();
        if (sighting.signature() != null && !sighting.signature().isEmpty()) device.signature = sighting.signature();
	    device.rssi = rssi;
	    device.lastSeen = now;
		if (presenceEligible) device.exempt = true;
		if (learning(now)) device.baseline = true;
		// A weak sighting returns before alerted is set, so a device first seen at -90 dBm can
		// still alert later at -80.
		if (!alertEligible || !learned(now) || device.baseline || device.exempt || presenceEligible || device.alerted) return null;
		if (rssi < ALERT_MIN_RSSI) return null;
		device.alerted = true;
	    return new Alert(device.address, device.name, device.type, rssi);
	}

    /**
     * Among devices not yet inherited with the same signature and quiet for 30 seconds up to 15
     * minutes, picks the one seen most recently, or null.
     */
    private Device rotatedFrom(String signature, long now) {
        Device best = null;
        for (Device d : devices.values()) {
            if (d.inherited || !signature.equals(d.signature)) continue;
            long gap = now - d.lastSeen;
            if (gap < ROTATION_GAP_MS || gap >= ABSENCE_MS) continue;
            if (best == null || d.lastSeen > best.lastSeen) best = d;
        }
        return best;
    }

	/**
	 * Exempt blocks every later alert for this address; an address not in the map is ignored.
	 */
	void markKnown(String address) {
	    Device d = devices.get(address);
	    if (d != null) {
	        d.exempt = true;
	        d.alerted = true;
	    }
	}

	/** Drops devices not seen for 30 minutes, or for a day when they are baseline or exempt. */
	void prune(long now) {
	    devices.values().removeIf(d -> now - d.lastSeen > (d.baseline || d.exempt
	        ? BASELINE_KEEP_MS : 30L * 60_000L));
	}

	/**
	 * Evicts in insertion order, oldest address first, until at most MAX_DEVICES remain; lastSeen
	 * plays no part.
	 */
	private void trim() {
	    Iterator<Map.Entry<String, Device>> iterator = devices.entrySet().iterator();
	    while (devices.size() > MAX_DEVICES && iterator.hasNext()) {
	        iterator.next();
	        iterator.remove();
	    }
	}

	/**
	 * Devices older than maxAgeMs are skipped; with a null presence test, known reduces to
	 * baseline or exempt.
	 */
	List<Listed> list(long now, long maxAgeMs, Predicate<Device> presence) {
	    List<Listed> out = new ArrayList<>();
	    for (Device d : devices.values()) {
	        if (now - d.lastSeen > maxAgeMs) continue;
	        boolean known = d.baseline || d.exempt || (presence != null && presence.test(d));
	        out.add(new Listed(d.address, d.name, d.type, d.rssi, d.lastSeen, known));
	    }
	    // Boolean ordering puts unknown devices first, then each group by strongest signal; only
	    // the first MAX_LISTED entries are copied out.
	    out.sort(Comparator.comparing(Listed::known).thenComparing(Comparator.comparingInt(Listed::rssi).reversed()));
	    return out.size() > MAX_LISTED ? new ArrayList<>(out.subList(0, MAX_LISTED)) : out;
	}

	int size() { return devices.size(); }
}
