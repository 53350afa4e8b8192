/*
 * Encodes and checks the 24-byte acknowledgement for a panic event. Bytes 0–3 hold the device ID
 * and bytes 4–7 the sequence, both big-endian unsigned 32-bit. Bytes 8–23 hold the first 16 bytes
 * of an HMAC-SHA-256 over a fixed label, a zero byte and those eight bytes, keyed with a 32-byte
 * device key. encode builds this layout from a PanicAck, and decode accepts an ack only when its
 * IDs equal the caller's expected values and its tag matches. Both throw IllegalArgumentException
 * on bad input.
 */
package eu.jaldeza.security.sensor.panic.v2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class AckCodec {
    public static final int ACK_SIZE = 24;

    private static final int BODY_SIZE = 8;
    private static final int TAG_SIZE = 16;
    private static final int KEY_SIZE = 32;
    private static final long MAX_UINT32 = 0xFFFF_FFFFL;
    private static final byte[] ACK_LABEL = "VALVE-PANIC-ACK-v2".getBytes(StandardCharsets.US_ASCII);

    private AckCodec() {
    }

    public static PanicAck decode(byte[] ack, byte[] deviceKey, long expectedDeviceId, long expectedSequence) {
        requireKey(deviceKey);

        if (ack == null || ack.length != ACK_SIZE) {
            throw new IllegalArgumentException("ACK must be exactly " + ACK_SIZE + " bytes");
        }
        requireUint32Identity(expectedDeviceId, expectedSequence);
        // The IDs are read and compared before the tag, so an ack for another device or sequence
        // is rejected without computing the HMAC.
        long deviceId = readUint32(ack, 0);
        long sequence = readUint32(ack, 4);
        if (
                deviceId == 0L
                        || sequence == 0L
                        || deviceId != expectedDeviceId
                        || sequence != expectedSequence
        ) {
            throw new IllegalArgumentException("ACK device ID or sequence does not match");
        }

        byte[] expectedTag = authenticate(deviceKey, ack, BODY_SIZE);
        byte[] actualTag = new byte[TAG_SIZE];
        System.arraycopy(ack, BODY_SIZE, actualTag, 0, actualTag.length);
        // MessageDigest.isEqual compares all 16 bytes without stopping at the first differing
        // byte.
        if (!MessageDigest.isEqual(expectedTag, actualTag)) {
            throw new IllegalArgumentException("Invalid ACK authentication tag");
        }

        return new PanicAck(deviceId, sequence);
    }

    public static byte[] encode(PanicAck ack, byte[] deviceKey) {
        requireKey(deviceKey);
        if (ack == null) {
            throw new IllegalArgumentException("ACK is required");
        }
        requireUint32Identity(ack.deviceId(), ack.sequence());
        byte[] encoded = new byte[ACK_SIZE];
        writeUint32(encoded, 0, ack.deviceId());
        writeUint32(encoded, 4, ack.sequence());
        byte[] tag = authenticate(deviceKey, encoded, BODY_SIZE);
        // The tag is computed over bytes 0–7 only after they are written, and is then placed at
        // offset 8 to fill the 24-byte buffer.
        System.arraycopy(tag, 0, encoded, BODY_SIZE, tag.length);
        return encoded;
    }

    private static void requireUint32Identity(long deviceId, long sequence) {
        if (
                deviceId <= 0L
                        || deviceId > MAX_UINT32
                        || sequence <= 0L
                        || sequence > MAX_UINT32
        ) {
            throw new IllegalArgumentException("Device ID and sequence must be nonzero uint32 values");
        }
    }

    private static void requireKey(byte[] deviceKey) {
        if (deviceKey == null || deviceKey.length != KEY_SIZE) {
            throw new IllegalArgumentException("Device key must be exactly " + KEY_SIZE + " bytes");
        }
    }

    /**
     * The zero byte separates the label from the data. The ack label differs from the event-frame
     * label, so a tag made for one message kind does not verify as the other under the same key.
     * The 32-byte MAC is cut to its first 16 bytes.
     */
    private static byte[] authenticate(byte[] deviceKey, byte[] authenticatedBytes, int authenticatedLength) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(deviceKey, "HmacSHA256"));
            mac.update(ACK_LABEL);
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
        // Masking each byte with 0xFFL keeps it unsigned, so the bytes FF FF FF FF read as
        // 4294967295 rather than -1.
        return ((buffer[offset] & 0xFFL) << 24)
                | ((buffer[offset + 1] & 0xFFL) << 16)
                | ((buffer[offset + 2] & 0xFFL) << 8)
                | (buffer[offset + 3] & 0xFFL);
    }

    private static void writeUint32(byte[] buffer, int offset, long value) {
        // Only the low 32 bits are written, most significant byte first, so 258 becomes 00 00 01
        // 02.
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }
}
