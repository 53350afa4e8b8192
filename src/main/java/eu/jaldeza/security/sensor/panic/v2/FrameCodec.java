/*
 * Encodes and checks the 36-byte panic event frame. Byte 0 is version 2, and bytes 1–15 carry the
 * device ID, event type, sequence, battery, timestamp and profile. Bytes 16–19 hold a CRC-32 of
 * bytes 0–15, and bytes 20–35 hold the first 16 bytes of an HMAC-SHA-256 over a label, a zero byte
 * and bytes 0–19, keyed with a 32-byte device key. decode runs the size, version, field, CRC and
 * tag checks in that order, and encode fills the same layout. Both throw IllegalArgumentException
 * on invalid input and share one set of field rules.
 */
package eu.jaldeza.security.sensor.panic.v2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FrameCodec {
    public static final int FRAME_SIZE = 36;

    private static final int VERSION = 2;
    private static final int CRC_INPUT_SIZE = 16;
    private static final int BODY_AND_CRC_SIZE = 20;
    private static final int TAG_SIZE = 16;
    private static final int KEY_SIZE = 32;
    private static final int UNKNOWN_BATTERY = 255;
    private static final long MAX_UINT32 = 0xFFFF_FFFFL;
    private static final byte[] EVENT_LABEL = "VALVE-PANIC-EVENT-v2".getBytes(StandardCharsets.US_ASCII);

    private FrameCodec() {
    }

    public static PanicFrame decode(byte[] frame, byte[] deviceKey) {
        requireFrameAndKey(frame, deviceKey);
        if (frame.length != FRAME_SIZE) {
            throw new IllegalArgumentException("Event frame must be exactly " + FRAME_SIZE + " bytes");
        }
        if ((frame[0] & 0xFF) != VERSION) {
            throw new IllegalArgumentException("Unsupported event frame version");
        }

        // Offsets are device ID 1–4, event type 5, sequence 6–9, battery 10, timestamp 11–14 and
        // profile 15. The multi-byte fields are big-endian unsigned.
        long deviceId = readUint32(frame, 1);
        int eventType = frame[5] & 0xFF;
        long sequence = readUint32(frame, 6);
        int batteryByte = frame[10] & 0xFF;
        long timestampSeconds = readUint32(frame, 11);
        int profile = frame[15] & 0xFF;
        validateFields(deviceId, eventType, sequence, batteryByte, timestampSeconds, profile);

        // The CRC is checked before the tag, so a corrupted frame fails before any HMAC work.
        // CRC32.getValue returns an unsigned value in a long, just like readUint32, so a CRC above
        // 0x7FFFFFFF stays positive on both sides and the equality holds.
        long expectedCrc = crc32(frame, CRC_INPUT_SIZE);
        long actualCrc = readUint32(frame, CRC_INPUT_SIZE);
        if (expectedCrc != actualCrc) {
            throw new IllegalArgumentException("Invalid event frame CRC-32");
        }

        // The tag also covers the CRC, because its input is bytes 0–19.
        byte[] expectedTag = authenticate(deviceKey, EVENT_LABEL, frame, BODY_AND_CRC_SIZE);
        byte[] actualTag = new byte[TAG_SIZE];
        System.arraycopy(frame, BODY_AND_CRC_SIZE, actualTag, 0, actualTag.length);
        if (!MessageDigest.isEqual(expectedTag, actualTag)) {
            throw new IllegalArgumentException("Invalid event frame authentication tag");
        }

        return new PanicFrame(
                deviceId,
                eventType,
                sequence,
                batteryByte == UNKNOWN_BATTERY ? -1 : batteryByte,
                timestampSeconds,
                profile
        );
    }

    public static byte[] encode(PanicFrame panicFrame, byte[] deviceKey) {
        if (panicFrame == null) {
            throw new IllegalArgumentException("Event frame is required");
        }
        requireKey(deviceKey);
        // -1 is the unknown-battery marker and becomes byte 255, which reverses the mapping in
        // decode.
        int batteryByte = panicFrame.batteryPercent() == -1
                ? UNKNOWN_BATTERY
                : panicFrame.batteryPercent();
        validateFields(
                panicFrame.deviceId(),
                panicFrame.eventType(),
                panicFrame.sequence(),
                batteryByte,
                panicFrame.timestampSeconds(),
                panicFrame.profile()
        );
        byte[] encoded = new byte[FRAME_SIZE];
        encoded[0] = VERSION;
        writeUint32(encoded, 1, panicFrame.deviceId());
        encoded[5] = (byte) panicFrame.eventType();
        writeUint32(encoded, 6, panicFrame.sequence());
        encoded[10] = (byte) batteryByte;
        writeUint32(encoded, 11, panicFrame.timestampSeconds());
        encoded[15] = (byte) panicFrame.profile();
        // The CRC must be written before the tag is computed, because the tag's input includes
        // bytes 16–19.
        writeUint32(encoded, CRC_INPUT_SIZE, crc32(encoded, CRC_INPUT_SIZE));

        byte[] tag = authenticate(deviceKey, EVENT_LABEL, encoded, BODY_AND_CRC_SIZE);
        System.arraycopy(tag, 0, encoded, BODY_AND_CRC_SIZE, tag.length);
        return encoded;
    }

    private static void requireFrameAndKey(byte[] frame, byte[] deviceKey) {
        if (frame == null) {
            throw new IllegalArgumentException("Event frame is required");
        }
        requireKey(deviceKey);
    }

    private static void requireKey(byte[] deviceKey) {
        if (deviceKey == null || deviceKey.length != KEY_SIZE) {
            throw new IllegalArgumentException("Device key must be exactly " + KEY_SIZE + " bytes");
        }
    }

    private static void validateFields(
            long deviceId,
            int eventType,
            long sequence,
            int batteryByte,
            long timestampSeconds,
            int profile
    ) {
        // The device ID and sequence must be 1..4294967295, while the timestamp may be 0. The same
        // rules run before encoding and after reading, so any frame encode produces passes the
        // field check in decode.
        if (
                deviceId <= 0L
                        || deviceId > MAX_UINT32
                        || sequence <= 0L
                        || sequence > MAX_UINT32
        ) {
            throw new IllegalArgumentException("Device ID and sequence must be nonzero uint32 values");
        }
        // Only event types 1, 2 and 3 and profiles 1 and 2 are accepted.
        if (eventType < 1 || eventType > 3) {
            throw new IllegalArgumentException("Unsupported event type");
        }
        // Battery must be 0..100 or 255, so 150 or -1 fails here, which is why encode maps -1 to
        // 255 first.
        if ((batteryByte < 0 || batteryByte > 100) && batteryByte != UNKNOWN_BATTERY) {
            throw new IllegalArgumentException("Battery must be 0..100 or unknown");
        }
        if (timestampSeconds < 0L || timestampSeconds > MAX_UINT32) {
            throw new IllegalArgumentException("Timestamp must be a uint32 value");
        }
        if (profile != 1 && profile != 2) {
            throw new IllegalArgumentException("Unsupported transport profile");
        }
    }

    private static long crc32(byte[] bytes, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, 0, length);
        return crc32.getValue();
    }

    private static byte[] authenticate(byte[] deviceKey, byte[] label, byte[] authenticatedBytes, int authenticatedLength) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(deviceKey, "HmacSHA256"));
            // The construction matches the ack tag but uses the event label, so event tags and ack
            // tags cannot stand in for each other.
            mac.update(label);
            mac.update((byte) 0);
            mac.update(authenticatedBytes, 0, authenticatedLength);
            byte[] full = mac.doFinal();
            byte[] truncated = new byte[TAG_SIZE];
            System.arraycopy(full, 0, truncated, 0, truncated.length);
            return truncated;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HMAC-SHA-256 is unavailable", exception);
        }
    }

    private static long readUint32(byte[] buffer, int offset) {
        // The masks keep the bytes unsigned, so FF FF FF FF gives 4294967295.
        return ((buffer[offset] & 0xFFL) << 24)
                | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8)
                | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeUint32(byte[] buffer, int offset, long value) {
        // Writes the low 32 bits in big-endian order.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }
}
