package eu.jaldeza.security.sensor.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.ExifInterface;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.sensor.config.SensorConfig;
import eu.jaldeza.security.sensor.store.LocalEventStore;
import eu.jaldeza.security.sensor.store.LocalEvidenceArchive;
import eu.jaldeza.security.stubs.ValveStandIn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event outbox (LocalEventStore + EventUploader) against the Valve stand-in, behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class EventOutboxTest {
    private static final String DELIVERED = "true Delivered through valvehq.eu";
    private final Context context = RuntimeEnvironment.getApplication();

    /** M2: an alarm with its photo is queued, the caller deletes its capture, and the photo reaches Valve. */
    @Test
    public void alarmWithPhotoIsDeliveredWithThePhoto() throws Exception {
        try (ValveStandIn server = ValveStandIn.start()) {
            SensorConfig config = StandInPairing.licensedAndPaired(context, server).load();
            File photo = jpeg(64, 48);
            byte[] taken = Files.readAllBytes(photo.toPath());
            new LocalEventStore(context).enqueue("alarm-1", alarm(config, "alarm-1"), photo);
            photo.delete();
            assertEquals(DELIVERED, flush(new EventUploader(context)));
            assertArrayEquals(taken, sentImage(server.events().get(0)));
        }
    }

    /** M1: offline or refused, events stay queued on disk and go out once Valve is back, after a restart too. */
    @Test
    public void queuedEventsWaitForValveAndSurviveRestart() throws Exception {
        try (ValveStandIn server = ValveStandIn.start()) {
            SensorConfig config = StandInPairing.licensedAndPaired(context, server).load();
            LocalEventStore store = new LocalEventStore(context);
            EventUploader uploader = new EventUploader(context);
            server.setOffline(true);
            store.enqueueFast("alarm-2", alarm(config, "alarm-2"));
            assertEquals("false Could not reach valvehq.eu", flush(uploader));
            server.setOffline(false);
            server.setRefusing(true);
            store.enqueue("heartbeat-1", new JSONObject().put("event_type", "heartbeat")
                    .put("sensor_id", config.sensorId()), Collections.emptyList());
            assertEquals("false Valve server HTTP 503", flush(uploader));
            server.setRefusing(false);
            assertTrue(server.events().isEmpty());
            assertEquals(DELIVERED, flush(new EventUploader(context)));
            assertEquals(2, server.events().size());
            assertEquals("true Nothing pending", flush(new EventUploader(context)));
        }
    }

    /** M3: the evidence burst attached after the alarm went out reaches Valve with its frames. */
    @Test
    public void evidenceAttachedAfterDeliveryReachesValve() throws Exception {
        try (ValveStandIn server = ValveStandIn.start()) {
            SensorConfig config = StandInPairing.licensedAndPaired(context, server).load();
            LocalEventStore store = new LocalEventStore(context);
            EventUploader uploader = new EventUploader(context);
            store.enqueueFast("alarm-3", alarm(config, "alarm-3"));
            assertEquals(DELIVERED, flush(uploader));
            File frame = jpeg(48, 32);
            byte[] taken = Files.readAllBytes(frame.toPath());
            store.attachEvidence("alarm-3", new JSONObject().put("image_frames",
                    new JSONArray().put(new JSONObject().put("captured_at_ms", 7L))), List.of(frame));
            frame.delete();
            assertEquals(DELIVERED, flush(uploader));
            assertEquals(1, server.events().size());
            assertArrayEquals(taken, sentImage(server.events().get(0)));
            // Evidence attached again with the archive's own frames keeps them.
            store.attachEvidence("alarm-3", new JSONObject().put("image_frames", new JSONArray().put(new JSONObject()
                    .put("captured_at_ms", 8L))), new LocalEvidenceArchive(context).imageFiles("alarm-3"));
            assertEquals(DELIVERED, flush(uploader));
            assertArrayEquals(taken, sentImage(server.events().get(0)));
        }
    }

    /** A photo whose EXIF says "rotate 90" is sent upright. */
    @Test
    public void photoIsSentUpright() throws Exception {
        try (ValveStandIn server = ValveStandIn.start()) {
            SensorConfig config = StandInPairing.licensedAndPaired(context, server).load();
            File photo = jpeg(40, 20);
            ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
            new LocalEventStore(context).enqueue("alarm-4", alarm(config, "alarm-4"), photo);
            assertEquals(DELIVERED, flush(new EventUploader(context)));
            BufferedImage sent = ImageIO.read(new ByteArrayInputStream(sentImage(server.events().get(0))));
            assertEquals(20, sent.getWidth());
            assertEquals(40, sent.getHeight());
        }
    }

    private static JSONObject alarm(SensorConfig config, String id) throws Exception {
        return new JSONObject().put("event_type", "security_event").put("event_id", id)
                .put("sensor_id", config.sensorId()).put("property_id", config.propertyId())
                .put("event_class", "motion").put("evidence", new JSONObject().put("image_available", false));
    }

    private static byte[] sentImage(JSONObject event) throws Exception {
        JSONObject frame = event.getJSONObject("evidence").getJSONArray("image_frames").getJSONObject(0);
        return Base64.getDecoder().decode(frame.getString("jpeg_base64"));
    }

    private File jpeg(int width, int height) throws Exception {
        File file = File.createTempFile("capture", ".jpg", context.getCacheDir());
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static String flush(EventUploader uploader) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        uploader.flush((delivered, status) -> result.complete(delivered + " " + status));
        return result.get(30, TimeUnit.SECONDS);
    }
}
