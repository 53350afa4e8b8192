package eu.jaldeza.security.sensor.panic.v2.ble;

/** Forwards one received panic frame notification upstream. */
public interface PanicUplink {
    interface Callback {
        void onAccepted(byte[] signedAck);
        void onFailure(Throwable failure);
    }

    /**
     * signedFrame is the 36-byte signed event frame; on acceptance the callback receives the
     * 24-byte signed ACK for it (AckCodec).
     */
    void forward(byte[] signedFrame, Callback callback);
}
