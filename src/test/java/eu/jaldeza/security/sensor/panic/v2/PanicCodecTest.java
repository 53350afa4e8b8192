package eu.jaldeza.security.sensor.panic.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.Arrays;

public class PanicCodecTest {
    private static final byte[] KEY = new byte[32];

    static {
        Arrays.fill(KEY, (byte) 7);
    }

    @Test
    public void frameRoundTripsAndRefusesTamperingOrWrongKey() {
        PanicFrame frame = new PanicFrame(42, 1, 9, -1, 1_700_000_000L, 2);
        byte[] bytes = FrameCodec.encode(frame, KEY);
        assertEquals(FrameCodec.FRAME_SIZE, bytes.length);
        assertEquals(frame, FrameCodec.decode(bytes, KEY));

        byte[] tampered = bytes.clone();
        tampered[FrameCodec.FRAME_SIZE - 1] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> FrameCodec.decode(tampered, KEY));
        byte[] badCrc = bytes.clone();
        badCrc[16] ^= 1;
        assertEquals("Invalid event frame CRC-32",
                assertThrows(IllegalArgumentException.class, () -> FrameCodec.decode(badCrc, KEY)).getMessage());
        byte[] otherKey = KEY.clone();
        otherKey[0] = 1;
        assertThrows(IllegalArgumentException.class, () -> FrameCodec.decode(bytes, otherKey));
        assertThrows(IllegalArgumentException.class, () -> FrameCodec.encode(new PanicFrame(42, 1, 9, 101, 1, 2), KEY));
    }

    @Test
    public void ackRoundTripsAndRefusesOtherSequenceOrTag() {
        byte[] ack = AckCodec.encode(new PanicAck(42, 9), KEY);
        assertEquals(AckCodec.ACK_SIZE, ack.length);
        assertEquals(new PanicAck(42, 9), AckCodec.decode(ack, KEY, 42, 9));
        assertThrows(IllegalArgumentException.class, () -> AckCodec.decode(ack, KEY, 42, 10));
        byte[] tampered = ack.clone();
        tampered[AckCodec.ACK_SIZE - 1] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> AckCodec.decode(tampered, KEY, 42, 9));
        assertArrayEquals(ack, AckCodec.encode(AckCodec.decode(ack, KEY, 42, 9), KEY));
    }
}
