package eu.jaldeza.security.sensor.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraCharacteristics;

import androidx.lifecycle.LifecycleService;

import eu.jaldeza.security.stubs.CameraStandIn;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Manager.class, CameraStandIn.Session.class, CameraStandIn.Image.class})
public class EvidenceCameraTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<EvidenceCamera.Frame> frames = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    private EvidenceCamera camera;

    @Before
    public void setUp() {
        // The back sensor is mounted turned by 90°, as on most phones.
        CameraStandIn.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90);
        CameraStandIn.show(scene(0, 0));
        camera = new EvidenceCamera(app, Robolectric.buildService(LifecycleService.class).create().get());
    }

    @After
    public void tearDown() {
        camera.shutdown();
    }

    /** Frames are upright, their luma follows a bright square across the view, and stop ends them. */
    @Test
    public void startStreamsFramesThatFollowTheSceneUntilStop() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera.start("back", "auto", listener(frames));
        assertEquals("true Camera monitoring active", states.poll(5, TimeUnit.SECONDS));
        assertTrue(camera.isAvailable());
        assertEquals("back", camera.boundFacing());
        assertEquals(15, camera.requestedMaxFps());

        EvidenceCamera.Frame topLeft = frame(frames, f -> luma(f, 1, 1) > 0.9);
        assertEquals(240, topLeft.bitmap().getWidth());
        assertEquals(320, topLeft.bitmap().getHeight());
        assertEquals(16 * 12, topLeft.luma().length);
        assertTrue(luma(topLeft, 14, 10) < 0.1);

        // The 60 s restart with the same camera keeps the stream: no reopen, no new state.
        BlockingQueue<EvidenceCamera.Frame> later = new LinkedBlockingQueue<>();
        int opens = CameraStandIn.opens();
        camera.start("back", "auto", listener(later));
        CameraStandIn.show(scene(160, 240));
        EvidenceCamera.Frame bottomRight = frame(later, f -> luma(f, 14, 10) > 0.9);
        assertTrue(luma(bottomRight, 1, 1) < 0.1);
        assertTrue(bottomRight.capturedAtMs() > topLeft.capturedAtMs());
        assertEquals(opens, CameraStandIn.opens());
        assertTrue(states.isEmpty());

        camera.stop();
        later.clear();
        Thread.sleep(400);
        assertTrue(later.isEmpty());
        assertFalse(camera.isAvailable());
    }

    /** A capture writes an upright JPEG and calls back exactly once; without a stream it fails once. */
    @Test
    public void captureCallsBackOnceWithAJpeg() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        List<Object[]> results = new CopyOnWriteArrayList<>();
        camera.capture("back", (photo, error) -> results.add(new Object[] {photo, error}));
        camera.start("back", "window", listener(frames));
        assertEquals("true Camera active · distant focus locked at 1×", states.poll(5, TimeUnit.SECONDS));
        camera.capture("back", (photo, error) -> results.add(new Object[] {photo, error}));
        for (int i = 0; i < 50 && results.size() < 2; i++) Thread.sleep(100);
        Thread.sleep(300);
        assertEquals(2, results.size());
        assertNull(results.get(0)[0]);
        assertNotNull(results.get(0)[1]);
        File photo = (File) results.get(1)[0];
        assertNull(results.get(1)[1]);
        Bitmap jpeg = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(480, jpeg.getWidth());
        assertEquals(640, jpeg.getHeight());
        assertTrue(photo.delete());
    }

    /** No permission opens nothing; a camera held elsewhere fails to open, and a later start retries. */
    @Test
    public void aCameraThatCannotBeOpenedReportsNotReady() throws Exception {
        camera.start("back", "auto", listener(frames));
        assertEquals("false Camera permission or hardware unavailable", states.poll(5, TimeUnit.SECONDS));
        assertEquals(0, CameraStandIn.opens());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraStandIn.hold(true);
        camera.start("back", "auto", listener(frames));
        assertEquals("false Camera could not start", states.poll(5, TimeUnit.SECONDS));
        assertFalse(camera.isAvailable());
        assertTrue(frames.isEmpty());

        CameraStandIn.hold(false);
        camera.start("back", "auto", listener(frames));
        assertEquals("true Camera monitoring active", states.poll(5, TimeUnit.SECONDS));
    }

    private EvidenceCamera.StreamListener listener(BlockingQueue<EvidenceCamera.Frame> into) {
        return new EvidenceCamera.StreamListener() {
            @Override public void onFrame(EvidenceCamera.Frame frame) { into.add(frame); }
            @Override public void onState(boolean ready, String state) { states.add(ready + " " + state); }
        };
    }

    private static EvidenceCamera.Frame frame(BlockingQueue<EvidenceCamera.Frame> from,
                                              Predicate<EvidenceCamera.Frame> wanted) throws Exception {
        for (int i = 0; i < 30; i++) {
            EvidenceCamera.Frame frame = from.poll(5, TimeUnit.SECONDS);
            assertNotNull("no frame", frame);
            if (wanted.test(frame)) return frame;
            frame.recycle();
        }
        throw new AssertionError("no frame showed the scene");
    }

    private static float luma(EvidenceCamera.Frame frame, int x, int y) {
        return frame.luma()[y * frame.gridWidth() + x];
    }

    /** A dark upright 240x320 view with a white 80x80 square at (left, top). */
    private static Bitmap scene(int left, int top) {
        int[] pixels = new int[240 * 320];
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                boolean square = x >= left && x < left + 80 && y >= top && y < top + 80;
                pixels[y * 240 + x] = square ? 0xFFFFFFFF : 0xFF101010;
            }
        }
        return Bitmap.createBitmap(pixels, 240, 320, Bitmap.Config.ARGB_8888);
    }
}
