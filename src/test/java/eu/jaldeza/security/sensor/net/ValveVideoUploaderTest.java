package eu.jaldeza.security.sensor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.jaldeza.security.sensor.StandInPairing;
import eu.jaldeza.security.stubs.ValveStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ValveVideoUploaderTest {
    private ValveStandIn server;

    @Before public void start() throws Exception {
        server = ValveStandIn.start();
        StandInPairing.licensedAndPaired(RuntimeEnvironment.getApplication(), server);
    }

    @After public void stop() { server.stop(); }

    /** M6: a queued clip goes up in 4 MiB parts; after a refused part the next pass resends only that part and completes. */
    @Test public void uploadsInPartsAndResumesAfterRefusedPart() throws Exception {
        ValveVideoUploader uploader = new ValveVideoUploader(RuntimeEnvironment.getApplication());
        File clip = uploader.recordingFile("rec-1");
        byte[] video = new byte[ValveVideoUploader.MAX_PART_BYTES + 1_000];
        new Random(1).nextBytes(video);
        Files.write(clip.toPath(), video);
        long start = System.currentTimeMillis() - 5_000;
        uploader.enqueue(clip, "evt-1", "rec-1", new JSONObject().put("width", 1280).put("height", 720).put("fps_milli", 30_000)
                .put("duration_ms", 5_000).put("started_at_ms", start).put("ended_at_ms", start + 5_000).put("provenance", "andur-live"));

        server.refusePartOnce(1);
        ValveVideoUploader.UploadResult first = uploader.uploadPending().get(0);
        assertFalse(first.completed);
        assertTrue(first.detail, first.detail.startsWith("Gateway video upload returned HTTP 503"));

        assertTrue(uploader.uploadPending().get(0).completed);
        List<ValveStandIn.Part> parts = server.parts();
        assertEquals(3, parts.size());
        assertEquals(List.of(0, 1, 1), parts.stream().map(ValveStandIn.Part::partNumber).toList());
        assertEquals(List.of(200, 503, 200), parts.stream().map(ValveStandIn.Part::status).toList());
        assertEquals("rec-1", server.completedUploads().get(0).getString("recording_id"));
        assertFalse("the uploaded clip leaves the phone", clip.exists());
        assertTrue(uploader.uploadPending().isEmpty());
    }
}
