/*
 * Maps several Bluetooth signals to one set of lowercase type strings. The signals are the classic
 * class of device, the GAP appearance value, the advertised name and Apple manufacturer data.
 * firstKnown picks the first conclusive result across them. appearance parses raw advertisement
 * structures to feed fromAppearance. label and display render a type as English or Estonian text.
 */
package eu.jaldeza.security.sensor.monitoring;

import android.bluetooth.BluetoothClass;
import android.bluetooth.le.ScanRecord;

import java.util.Locale;

/** Bluetooth device type vocabulary and classification helpers. */
public final class BluetoothDeviceType {
    public static final String PHONE = "phone";
    public static final String WATCH = "watch";
    public static final String HEADPHONES = "headphones";
    public static final String TRACKER = "tracker";
    public static final String CAR = "car";
    public static final String COMPUTER = "computer";
    public static final String TV = "tv";
    public static final String SPEAKER = "speaker";
    public static final String WEARABLE = "wearable";
    public static final String UNKNOWN = "unknown";
    /**
     * Compared with the manufacturer id in fromManufacturer.
     */
    static final int APPLE = 0x004c;

    private BluetoothDeviceType() {}

    public static String fromClass(int deviceClass) {
        // The 0x1f00 mask keeps only the major class bits. Audio/video devices are then matched on
        // the full class value, and any audio/video class not listed counts as a speaker.
        return switch (deviceClass & 0x1f00) {
            case BluetoothClass.Device.Major.COMPUTER -> COMPUTER;
            case BluetoothClass.Device.Major.PHONE -> PHONE;
            case BluetoothClass.Device.Major.AUDIO_VIDEO -> switch (deviceClass) {
                case BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET, BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
                        BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES -> HEADPHONES;
                case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO -> CAR;
                case BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR,
                        BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER -> TV;
                default -> SPEAKER;
            };
            case BluetoothClass.Device.Major.WEARABLE ->
                    deviceClass == BluetoothClass.Device.WEARABLE_WRIST_WATCH ? WATCH : WEARABLE;
            default -> UNKNOWN;
        };
    }

    /** Bluetooth Generic Access Appearance category, independent of Android's major class. */
    public static String fromAppearance(int appearance) {
        // The category is the upper 10 bits. For example, 0x00C1 (193) >> 6 = 3 gives watch. Zero
        // and the -1 returned by appearance give unknown.
        if (appearance <= 0) return UNKNOWN;
        return switch ((appearance >> 6) & 0x3ff) {
            case 1 -> PHONE;
            case 2 -> COMPUTER;
            case 3 -> WATCH;
            case 5 -> TV;
            case 13, 17, 49 -> WEARABLE;
            case 33 -> SPEAKER;
            case 37 -> HEADPHONES;
            case 35 -> CAR;
            case 8, 9 -> TRACKER;
            default -> UNKNOWN;
        };
    }

    /** Guesses a device type from well-known model names. */
    public static String fromName(String name) {
        // Checks run in order and the first substring hit wins. "Galaxy Watch" becomes watch and
        // "Galaxy Buds" becomes headphones before the phone check sees "galaxy". Short tokens like
        // "band" or "tile" match anywhere in the name.
        if (name == null) return UNKNOWN;
        String v = name.toLowerCase(Locale.ROOT);
        if (v.isBlank()) return UNKNOWN;
        if (v.contains("watch") || v.contains("band") || v.contains("fenix")
                || v.contains("forerunner") || v.contains("amazfit") || v.contains("fitbit")) return WATCH;
        if (v.contains("airpods") || v.contains("buds") || v.contains("headphone")
                || v.contains("headset") || v.contains("earbud") || v.startsWith("wh-")
                || v.startsWith("wf-") || v.contains("beats") || v.contains("jabra")
                || v.contains("bose qc") || v.contains("soundcore")) return HEADPHONES;
        if (v.contains("iphone") || v.contains("galaxy s") || v.contains("galaxy a")
                || v.contains("pixel") || v.contains("phone") || v.contains("redmi")
                || v.contains("oneplus")) return PHONE;
        if (v.contains("macbook") || v.contains("laptop") || v.contains("thinkpad")
                || v.contains("ipad") || v.contains("desktop-")) return COMPUTER;
        if (v.contains("airtag") || v.contains("tile") || v.contains("smarttag")) return TRACKER;
        if (v.contains("jbl") || v.contains("speaker") || v.contains("sonos")
                || v.contains("soundbar")) return SPEAKER;
        // Requires tv as a whole word, so "tv" inside a longer word does not match.
        if (v.matches(".*\\btv\\b.*") || v.contains("bravia")) return TV;
        return UNKNOWN;
    }

    /** Interprets Apple Continuity advertisement type prefixes. */
    public static String fromManufacturer(int manufacturerId, byte[] data) {
        // Only the first payload byte is inspected, and only two values map to a type; other
        // manufacturers and empty data give unknown.
        if (manufacturerId == APPLE && data != null && data.length > 0) {
            int tag = data[0] & 0xff;
            if (tag == 0x07) return HEADPHONES;
            if (tag == 0x12) return TRACKER;
        }
        return UNKNOWN;
    }

    /**
     * Null, empty and unknown candidates are skipped; no candidates at all gives unknown.
     */
    public static String firstKnown(String... candidates) {
        for (String candidate : candidates) {
            if (candidate != null && !UNKNOWN.equals(candidate) && !candidate.isEmpty()) return candidate;
        }
        return UNKNOWN;
    }

    /** Extract the Appearance value from raw advertisement bytes. */
    public static int appearance(byte[] scanRecord) {
        if (scanRecord == null) return -1;
        // Each structure is a length byte followed by that many bytes, a type byte and then data.
        // A zero length, or a structure running past the buffer, stops parsing with -1. The
        // appearance is read little-endian from the two bytes after the type. For example, 0x03,
        // type, 0xC1, 0x00 gives 0x00C1.
        for (int i = 0; i + 1 < scanRecord.length;) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + length >= scanRecord.length) return -1;
            if ((scanRecord[i + 1] & 0xff) == ScanRecord.DATA_TYPE_APPEARANCE && length >= 3) {
                return (scanRecord[i + 2] & 0xff) | ((scanRecord[i + 3] & 0xff) << 8);
            }
            i += length + 1;
        }
        return -1;
    }

    /**
     * Any string not in the vocabulary, null included, gets the unknown-device label.
     */
    public static String label(String rawType, boolean estonian) {
        String type = rawType == null ? UNKNOWN : rawType;
        return switch (type) {
            case PHONE -> estonian ? "telefon" : "phone";
            case WATCH -> estonian ? "kell" : "watch";
            case HEADPHONES -> estonian ? "kõrvaklapid" : "headphones";
            case TRACKER -> estonian ? "jälgija" : "tracker";
            case CAR -> estonian ? "auto" : "car";
            case COMPUTER -> estonian ? "arvuti" : "computer";
            case TV -> estonian ? "teler" : "TV";
            case SPEAKER -> estonian ? "kõlar" : "speaker";
            case WEARABLE -> estonian ? "kantav seade" : "wearable";
            default -> estonian ? "tundmatu seade" : "unknown device";
        };
    }

    /**
     * A blank name falls back to the address with the label appended. An unknown or null type
     * shows the trimmed name alone. For example, " Pixel 8 " with phone in English gives "Pixel 8
     * (phone)".
     */
    public static String display(String name, String address, String rawType, boolean estonian) {
        String label = label(rawType, estonian);
        if (name == null || name.isBlank()) return (address == null ? "" : address) + " (" + label + ")";
        return UNKNOWN.equals(rawType) || rawType == null ? name.trim() : name.trim() + " (" + label + ")";
    }
}
